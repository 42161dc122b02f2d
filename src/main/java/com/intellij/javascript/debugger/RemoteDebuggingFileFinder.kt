/*
 * Maps between remote URLs and local files. It tries the configuration's mappings first and falls
 * back to the default finder. tail strips a prefix only at a path boundary, and the remainder is
 * appended to the other side of the mapping.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls

// the configuration's URL mappings first (a mapped directory covers its files), then the default
class RemoteDebuggingFileFinder(private val configuration: JavaScriptDebugConfiguration, project: Project, requestor: Url?) : DebuggableFileFinderImpl(project, requestor) {
  override fun findFile(url: Url, project: Project): VirtualFile? {
    // Query parameters are dropped and escapes decoded before matching.
    val s = url.trimParameters().toDecodedForm()
    for (mapping in configuration.mappings) {
      val rest = tail(s, mapping.remoteUrl) ?: continue
      // A mapped file that is missing locally does not end the search; the next mapping is tried.
      LocalFileSystem.getInstance().findFileByPath(mapping.localFilePath.trimEnd('/') + rest)?.let { return it }
    }
    return super.findFile(url, project)
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    for (mapping in configuration.mappings) {
      val rest = tail(file.path, mapping.localFilePath) ?: continue
      Urls.parse(mapping.remoteUrl.trimEnd('/') + rest, false)?.let { return listOf(it) }
    }
    return super.getRemoteUrls(file)
  }

  /**
   * Only files that no mapping covers may get a remote URL set.
   */
  override fun canSetRemoteUrl(file: VirtualFile, project: Project) = configuration.mappings.none { tail(file.path, it.localFilePath) != null }

  private fun tail(path: String, prefix: String): String? {
    val p = prefix.trimEnd('/')
    // E.g. with prefix "/a/b/", p is "/a/b": "/a/b/c.js" gives "/c.js", "/a/b" gives "", and
    // "/a/bc.js" gives null.
    return if (path == p) "" else if (path.startsWith("$p/")) path.substring(p.length) else null
  }
}
