/*
 * Wraps a script's source text as an in-memory UTF-8 file named after the URL's last path segment,
 * typed by getFileType, whose path comes from toVirtualFilePath rather than its name.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.LocalTimeCounter
import com.intellij.util.PathUtilRt
import com.intellij.util.Url

import kotlin.text.Charsets

open class SourceContentFile(url: Url, source: String) : LightVirtualFile(PathUtilRt.getFileName(url.path), getFileType(url), source, Charsets.UTF_8, LocalTimeCounter.currentTime()) {
  private val _path = toVirtualFilePath(url)

  override fun getPath() = _path

  /**
   * True if the file has non-empty content.
   */
  val isLoaded: Boolean
    get() = content.isNotEmpty()
}
