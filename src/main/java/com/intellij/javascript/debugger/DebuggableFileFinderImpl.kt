/*
 * Resolves debugger URLs to project files or navigation targets, and files back to remote URLs.
 * Each lookup tries a local path first, then each FileUrlMapper in turn, then the built-in web
 * server's path mapping when the URL's authority matches the requestor's. A local or absent
 * requestor leaves scheme and authority null, which disables the web-server steps.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.Urls
import com.jetbrains.javascript.debugger.FileUrlMapper
import org.jetbrains.builtInWebServer.WebServerPathToFileManager
import org.jetbrains.io.LocalFileFinder

open class DebuggableFileFinderImpl(private val project: Project, private val requestor: Url?) : DebuggableFileFinder {
  private val scheme: String?
  internal val authority: String?

  private val lazyFileUrlMappers = lazy { computeFileUrlMappers() }

  init {
    if (this.requestor != null && this.requestor.isInLocalFileSystem) {
      authority = null
      scheme = null
    }
    else if (this.requestor == null) {
      authority = null
      scheme = null
    }
    else {
      authority = this.requestor.authority
      scheme = this.requestor.scheme
    }
  }

  private val fileUrlMappers: Array<FileUrlMapper>?
    get() = lazyFileUrlMappers.value

  protected open fun computeFileUrlMappers(): Array<FileUrlMapper>? {
    if (requestor != null && requestor.isInLocalFileSystem) {
      return null
    }
    val mappers = FileUrlMapper.EP_NAME.extensions
    // An empty extension list becomes null, so callers skip the loop with one null check.
    return if (mappers.size == 0) null else mappers
  }

  fun isDebuggable(file: VirtualFile, project: Project): Boolean {
    // Without a remote authority, every file counts as debuggable.
    if (authority == null) {
      return true
    }

    return WebServerPathToFileManager.getInstance(project).getPath(file) != null ||
           !findRemoteUrlByExtensionMappers(file).isEmpty()
  }

  /**
   * Gathers URLs from all mappers in order, allocating a list only when a mapper returns some; two
   * mappers returning one URL each give two URLs.
   */
  private fun findRemoteUrlByExtensionMappers(file: VirtualFile): List<Url> {
    var result: MutableList<Url>? = null
    if (fileUrlMappers != null) {
      for (extension in fileUrlMappers!!) {
        val urls = extension.getUrls(file, project, authority)
        if (!urls.isEmpty()) {
          if (result == null) {
            result = SmartList<Url>()
          }
          result.addAll(urls)
        }
      }
    }
    return result ?: emptyList()
  }

  override
  fun findNavigatable(url: Url, project: Project): Navigatable? {
    if (url.isInLocalFileSystem) {
      return JsFileUtil.createNavigatable(project, LocalFileFinder.findFile(url.path))
    }

    if (fileUrlMappers != null) {
      for (mapper in fileUrlMappers!!) {
        // The first mapper that returns a target wins; later mappers are not asked.
        val navigatable = mapper.getNavigatable(url, project, requestor)
        if (navigatable != null) {
          return navigatable
        }
      }
    }

    return JsFileUtil.createNavigatable(project, findFileByAuthority(url, project))
  }

  override
  fun findFile(url: Url, project: Project): VirtualFile? {
    if (url.isInLocalFileSystem) {
      val path = url.path
      // When the drive is reported missing, returns null without querying the file system;
      // otherwise the cached file is preferred and a refresh happens only if it is unknown.
      if (LocalFileFinder.windowsDriveExists(path)) {
        val fs = LocalFileSystem.getInstance()
        return fs.findFileByPath(path) ?: fs.refreshAndFindFileByPath(path)
      }
      else {
        return null
      }
    }

    if (fileUrlMappers != null) {
      for (mapper in fileUrlMappers!!) {
        val file = mapper.getFile(url, project, requestor)
        if (file != null) {
          return file
        }
      }
    }

    return findFileByAuthority(url, project)
  }

  private fun findFileByAuthority(url: Url, project: Project): VirtualFile? {
    // Case is ignored, so LOCALHOST:63342 matches localhost:63342; any other host yields null.
    if (authority != null && authority.equals(url.authority, ignoreCase = true)) {
      return WebServerPathToFileManager.getInstance(project).findVirtualFile(url.path)
    }
    return null
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    val urls = findRemoteUrlByExtensionMappers(file)
    if (!urls.isEmpty()) {
      return urls
    }

    if (authority != null) {
      return WebServerPathToFileManager.getInstance(project).getPath(file)?.let {
        listOf(Urls.newUrl(scheme!!, authority, '/' + it))
      } ?: listOf(Urls.newFromVirtualFile(file))
    }

    return listOf(Urls.newFromVirtualFile(file))
  }

  override
  fun toString(): String {
    return "DefaultFileFinder"
  }
}
