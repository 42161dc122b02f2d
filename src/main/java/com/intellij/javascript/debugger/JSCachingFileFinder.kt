/*
 * Resolves debugger URLs to project files through a DebuggableFileFinder. Each lookup goes through
 * a replaceable JSFileUrlMappings, which also answers reverse file-to-URL queries. The lookup
 * lambda tries progressively weaker strategies and tags the result with how the file was found.
 * isFileMatchingScript and checkByLength let callers reject a found file whose line count or
 * length does not fit the loaded script.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.locationResolving.JSFileUrlMappings
import com.intellij.javascript.debugger.locationResolving.SearchAccuracy
import com.intellij.javascript.debugger.locationResolving.SearchResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import org.jetbrains.debugger.Script
import org.jetbrains.wip.WipScript
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Used for debuggers which are able to find file by URL and/or knows how to store mappings (file/url)
 */
class JSCachingFileFinder(val delegate: DebuggableFileFinder) {
  /**
   * Replaced as a whole by setFileMappings; it is volatile so that lookups on other threads see
   * the new instance.
   */
  @Volatile
  private var fileMappings = JSFileUrlMappings()

  /**
   * Looks the file up through the delegate, by content and by URL; when [findByName] is set, a search by file name is the last resort.
   */
  fun findFile(url: Url, project: Project, findByName: Boolean = true, sourceContent: String? = null, script: Script? = null) =
    fileMappings.findFile(url, sourceContent, findByName = findByName, script) {
      var file = delegate.findFile(url, project)
      // Hits from the direct lookup or content matching keep BY_CONTENT, and the later fallbacks
      // overwrite it.
      var accuracy = SearchAccuracy.BY_CONTENT
      if (file == null && sourceContent != null) {
        file = resolveFileBySourceUrl(project, url, sourceContent)
      }

      if (file == null) {
        file = delegate.guessFile(url, project)
        accuracy = SearchAccuracy.BY_URL
      }

      // When content was given, resolveFileBySourceUrl has already run with it, so this URL-only
      // call happens only in the no-content case.
      if (file == null && sourceContent == null) {
        file = resolveFileBySourceUrl(project, url, null)
        accuracy = SearchAccuracy.BY_URL
      }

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

  /**
   * The delegate's own navigatable takes precedence; otherwise one is built from findFile with
   * default arguments.
   */
  fun findNavigatable(url: Url, project: Project) =
    delegate.findNavigatable(url, project) ?: JsFileUtil.createNavigatable(project, findFile(url, project))
}

fun isFileMatchingScript(file: VirtualFile, script: Script): Boolean {
  if (file.isDirectory) return false

  if (script.line == 0) {
    var fileLength = 0
    var fileEndLine = 0

    // Counts characters and newlines decoded in the file's charset, so the length is in chars, not
    // bytes.
    BufferedReader(InputStreamReader(file.inputStream, file.charset)).use {
      var c = it.read()
      while (c != -1) {
        fileLength++
        if (c == '\n'.toInt()) {
          fileEndLine++
        }
        c = it.read()
      }
    }

    // The script may end up to two lines past the file, so a file with 10 newlines accepts an
    // endLine from 10 to 12.
    if (script.endLine < fileEndLine || script.endLine > fileEndLine + 2) {
      LOG.debug("Incorrect file ${file.canonicalPath} found by url ${script.url}: " +
                  "script.endLine = ${script.endLine}, " +
                  "file.endLine = ${fileEndLine}")
      return false
    }
    if (!checkByLength(script, fileLength, file)) {
      return false
    }
  }

  return true
}

private fun checkByLength(script: Script, fileLength: Int, file: VirtualFile): Boolean {
  // Local-file URLs pass, and so do scripts that are not WipScript; only remote WIP scripts are
  // compared by length.
  if (script.url.isInLocalFileSystem) {
    return true
  }

  val possibleWrapperLengths = arrayOf(0, 66, 65, 67, 63, 222)
  // Length of the sourceURL comment line. When the script reports one, the file may equal the
  // script length minus this or be one char longer.
  val sourceParam = "\n//# sourceURL=${script.url}".length
  if (script is WipScript
      && script.length - fileLength !in possibleWrapperLengths // sources wrapped in node may differ by the file length
      && !(script.hasSourceURL
            && (script.length - sourceParam == fileLength
                || script.length - sourceParam + 1 == fileLength)) /* the script may carry an appended sourceURL comment */ ) {
    LOG.debug("Incorrect file ${file.canonicalPath} found by url ${script.url}: " +
              "script.length = ${script.length}, " +
              "file.length = ${file.length}")
    return false
  }
  return true
}
