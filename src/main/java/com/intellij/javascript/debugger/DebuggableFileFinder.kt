/*
 * Defines how the debugger maps URLs to project files and navigation targets, and files back to
 * remote URLs. Every lookup defaults to null or false, so implementers override only what they
 * support.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.Url
import com.jetbrains.javascript.debugger.JavaScriptDebugAware

interface DebuggableFileFinder {
  fun findFile(url: Url, project: Project): VirtualFile? = null

  fun guessFile(url: Url, project: Project): VirtualFile? = null

  fun searchesByName(): Boolean = false

  fun findNavigatable(url: Url, project: Project): Navigatable? = null

  fun canSetRemoteUrl(file: VirtualFile, project: Project): Boolean = false

  /**
   * The only member without a default, so every implementation must supply it.
   */
  fun getRemoteUrls(file: VirtualFile): List<Url>

  /**
   * False when no breakpoint support is registered for the file's type.
   */
  fun isOnlySourceMappedBreakpoints(file: VirtualFile): Boolean =
    JavaScriptDebugAware.getBreakpointAware(file.getFileType())?.isOnlySourceMappedBreakpoints() == true
}
