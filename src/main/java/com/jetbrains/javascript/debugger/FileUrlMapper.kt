/*
 * Two extension points for the JavaScript debugger. FileUrlMapper implementations translate
 * between project files and the URLs a VM uses, and their navigation, file type and source
 * resolver hooks default to null. JavaScriptDebugAware implementations register a file type whose
 * files take JavaScript line breakpoints.
 */
package com.jetbrains.javascript.debugger

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.Url
import org.jetbrains.debugger.sourcemap.SourceFileResolver

// maps project files to the URLs a VM knows them by, and back
abstract class FileUrlMapper {
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<FileUrlMapper>("JavaScriptDebugger.fileUrlMapper")
  }

  abstract fun getUrls(file: VirtualFile, project: Project, currentAuthority: String?): List<Url>

  abstract fun getFile(url: Url, project: Project, requestor: Url?): VirtualFile?

  open fun getNavigatable(url: Url, project: Project, requestor: Url?): Navigatable? = null

  open fun getFileType(url: Url): FileType? = null

  open fun createSourceResolver(file: VirtualFile, project: Project): SourceFileResolver? = null
}

// lets files compiled to JavaScript take JavaScript line breakpoints
abstract class JavaScriptDebugAware {
  abstract val fileType: FileType?

  open fun isOnlySourceMappedBreakpoints() = false

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<JavaScriptDebugAware>("JavaScriptDebugger.debugAware")

    /**
     * Returns the first registered extension whose fileType equals the argument, or null if there
     * is none. An extension whose fileType is null never matches a real type.
     */
    @JvmStatic
    fun getBreakpointAware(fileType: FileType): JavaScriptDebugAware? = EP_NAME.extensions.firstOrNull { it.fileType == fileType }

    @JvmStatic
    fun isBreakpointAware(fileType: FileType) = getBreakpointAware(fileType) != null
  }
}
