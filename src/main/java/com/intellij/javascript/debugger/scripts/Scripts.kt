/*
 * Maps debugger script URLs to virtual files. createVmFile keeps one in-memory SourceContentFile
 * per source index in the script's user data. getFileType picks the file type used when those
 * files are built. findRemoteFile resolves a URL to a local file, to the script's own VM file, or
 * to a file found through the virtual file manager.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.lang.javascript.index.JavaScriptIndex
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.Url
import com.jetbrains.javascript.debugger.FileUrlMapper

import gnu.trove.TIntObjectHashMap

import org.jetbrains.debugger.Script
import org.jetbrains.debugger.isSpecial

/**
 * Keyed by source index, so a script holds at most one file per index.
 */
private val SOURCE_CONTENT_KEY = Key.create<TIntObjectHashMap<VirtualFile>>("actual source content")

fun createVmFile(url: Url, script: UserDataHolder, normalizedSource: String, sourceIndex: Int): VirtualFile {
  // When the map is missing, putUserDataIfAbsent returns the map that was actually stored, so
  // concurrent callers all lock the same instance; the cast throws if the script is not a
  // UserDataHolderEx.
  val files = SOURCE_CONTENT_KEY.get(script) ?: (script as UserDataHolderEx).putUserDataIfAbsent(SOURCE_CONTENT_KEY, TIntObjectHashMap())

  // Locking makes the check-then-put atomic, so two callers with the same index get the same file;
  // a later call with different normalizedSource still returns the cached file.
  synchronized (files) {
    var file = files.get(sourceIndex)
    if (file == null) {
      file = SourceContentFile(url, normalizedSource)
      // in-memory source content is not indexed
      file.putUserData(JavaScriptIndex.SKIP_STUB_CREATION, true)
      files.put(sourceIndex, file)
    }
    return file
  }
}

fun getFileType(url: Url): FileType {
  val byName = FileTypeRegistry.getInstance().getFileTypeByFileName(url.path)
  if (byName !== FileTypes.UNKNOWN) {
    return byName
  }

  // Mappers are asked in extension order and the first known type wins; JavaScript is the
  // fallback.
  for (mapper in FileUrlMapper.EP_NAME.getExtensions()) {
    val fileType = mapper.getFileType(url)
    if (fileType != null && fileType !== FileTypes.UNKNOWN) {
      return fileType
    }
  }
  return JavaScriptFileType.INSTANCE
}

fun findRemoteFile(script: Script, url: Url): VirtualFile? {
  var file: VirtualFile? = null
  if (url.isInLocalFileSystem) {
    file = LocalFileSystem.getInstance().findFileByPath(url.path)
  }

  if (file != null) {
    return file
  }
  else if (url === script.url) {
    file = getVmFile(script)
  }
  else if (!isSpecial(url)) {
    file = VirtualFileManager.getInstance().findFileByUrl(url.toExternalForm())
  }
  return file
}
