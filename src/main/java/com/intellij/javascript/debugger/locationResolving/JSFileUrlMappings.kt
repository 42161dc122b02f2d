package com.intellij.javascript.debugger.locationResolving

import com.intellij.javascript.debugger.isFileMatchingScript
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import org.jetbrains.debugger.Script
import java.util.concurrent.ConcurrentHashMap

// caches the files of URLs and the URLs of files; a result is replaced only by a better one
class JSFileUrlMappings {
  private val urlToFile = ConcurrentHashMap<Url, Pair<SearchResult, SearchResultNode>>()
  private val fileToUrls = ConcurrentHashMap<VirtualFile, List<Url>>()

  internal fun findFile(url: Url, content: String?, findByName: Boolean, script: Script?, search: () -> SearchResult): VirtualFile? {
    var entry = urlToFile[url]
    // a miss is searched again when the caller allows more than the search that missed
    if (entry == null || entry.first.file == null && (content != null || findByName && entry.first.accuracy != SearchAccuracy.BY_NAME)) {
      val result = search()
      val node = SearchResultNode(result.file != null, result.accuracy)
      // the caller gets what its own search found; the cache keeps it only where it dominates
      urlToFile.compute(url) { _, old -> if (old == null || node.dominates(old.second)) result to node else old }
      entry = result to node
    }
    // A cached miss returns null without another search unless the condition above lets the caller
    // search again.
    val file = entry.first.file ?: return null
    // A found file is still rejected when a script is given and the file does not match it.
    return if (script == null || isFileMatchingScript(file, script)) file else null
  }

  /**
   * getOrPut may run compute even when another thread has already stored a list; the stored list
   * is the one returned.
   */
  fun findUrls(file: VirtualFile, compute: () -> List<Url>): List<Url> = fileToUrls.getOrPut(file, compute)
}

// how a file was found for a URL, best first
enum class SearchAccuracy {
  BY_CONTENT, BY_URL, BY_NAME
}
