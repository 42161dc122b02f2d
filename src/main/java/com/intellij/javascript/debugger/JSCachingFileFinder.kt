package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.locationResolving.JSFileUrlMappings
import com.intellij.javascript.debugger.locationResolving.SearchAccuracy
import com.intellij.javascript.debugger.locationResolving.SearchResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.Url
import org.jetbrains.debugger.Script

/**
 * Used for debuggers which are able to find file by URL and/or knows how to store mappings (file/url)
 */
class JSCachingFileFinder(val delegate: DebuggableFileFinder) {
  /**
   * Volatile so a map set by setFileMappings is seen by threads that call findFile.
   */
  @Volatile
  private var fileMappings = JSFileUrlMappings()

  /**
   * Looks the file up through the delegate, by content and by URL; when [findByName] is set, a search by file name is the last resort.
   */
  fun findFile(url: Url, project: Project, findByName: Boolean = true, sourceContent: String? = null, script: Script? = null) =
    fileMappings.findFile(url, sourceContent, findByName = findByName, script) {
      var file = delegate.findFile(url, project)
      // A file found by the delegate or by content counts as a content match.
      var accuracy = SearchAccuracy.BY_CONTENT
      if (file == null && sourceContent != null) {
        file = resolveFileBySourceUrl(project, url, sourceContent)
      }

      if (file == null) {
        file = delegate.guessFile(url, project)
        accuracy = SearchAccuracy.BY_URL
      }

      // Without content, a URL-only resolve is tried; with content it already ran above, so it is
      // not repeated.
      if (file == null && sourceContent == null) {
        file = resolveFileBySourceUrl(project, url, null)
        accuracy = SearchAccuracy.BY_URL
      }

      // A name search needs both the delegate's support and the caller's consent.
      if (file == null && delegate.searchesByName() && findByName) {
        file = findByName(url, project)
        accuracy = SearchAccuracy.BY_NAME
      }
      SearchResult(file, accuracy)
    }

  fun getRemoteUrls(file: VirtualFile) = fileMappings.findUrls(file) { delegate.getRemoteUrls(file) }

  fun setFileMappings(map: JSFileUrlMappings) {
    fileMappings = map
  }

  fun findNavigatable(url: Url, project: Project) =
    delegate.findNavigatable(url, project) ?: JsFileUtil.createNavigatable(project, findFile(url, project)) as Navigatable?
}
