/*
 * Maps a debugger script URL, and optionally its source text, to a project file. findFileIfAsar
 * and resolveFileBySourceUrl gather candidates from an archive, node_modules directories or the
 * file name index. Both then hand the candidates to selectMostSimilarFile, which filters them by
 * length ratio and ranks them by byte similarity. A candidate wins only if its scaled score is
 * above RENAME_SCORE, so a URL can resolve to null even when files with the right name exist.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager
import com.intellij.lang.javascript.JSMinifiedFileUtil
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.endsWithName
import com.intellij.openapi.util.text.SimilarityIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.ProjectScope
import com.intellij.util.PathUtil
import com.intellij.util.PathUtilRt
import com.intellij.util.SmartList
import com.intellij.util.Url
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * Group 1 is the rest of the path after the first node_modules segment, and either slash style is
 * accepted.
 */
private val MODULE_NAME_PATTERN = Pattern.compile("[\\\\/]node_modules[\\\\/](.+)$")

fun JavaScriptDebugProcess<*>.findFileIfAsar(url: Url): VirtualFile? {
  if (!url.isInLocalFileSystem) {
    return null
  }

  val path = url.path
  // The check i <= 0 rejects both a missing marker and a path that begins with it.
  val i = path.indexOf(".asar/")
  if (i <= 0) {
    return null
  }

  // Adding 5 keeps the ".asar" suffix, so the archive path is everything before the slash.
  val fs = getAsarFs(path.substring(0, i + 5)) ?: return null
  val relativeName = path.substring(i + ".asar/".length)
  // The entry must exist in the archive even when the unpacked root answers first, because its
  // bytes are the reference for the similarity match below.
  val fileItem = fs.getFile(relativeName) ?: return null
  fs.vfsRoot?.findFileByRelativePath(relativeName)?.let {
    return it
  }

  // Otherwise, project files with the same name whose path ends with the archive-relative path are
  // compared against the entry's bytes.
  val session = session
  val matchingFiles = ProjectScope.getContentScope(session.project).let { scope ->
    runReadAction { FilenameIndex.getVirtualFilesByName(session.project, PathUtilRt.getFileName(relativeName), scope) }
  }.filterTo(SmartList()) { it.path.endsWithName(relativeName) }
  if (matchingFiles.isNotEmpty()) {
    return selectMostSimilarFile(matchingFiles, fs.loadBytes(fileItem))
  }
  return null
}

fun resolveFileBySourceUrl(project: Project, url: Url, sourceContent: String?): VirtualFile? {
  var content = sourceContent
  if (hasWebpackScheme(url) && content != null) {
    content = cutOffWebpackFooter(content)
  }
  // Remote URLs are resolved only when there is content to compare against.
  if ((content.isNullOrEmpty()) && (url.scheme == "http" || url.scheme == "https")) {
    return null
  }

  val fileName = PathUtilRt.getFileName(url.path)
  if (!fileName.isEmpty()) {
    val scope = ProjectScope.getContentScope(project)
    var files: Collection<VirtualFile> = emptyList()
    val matcher = MODULE_NAME_PATTERN.matcher(url.path)
    // For example, /app/node_modules/lib/index.js is looked up as lib/index.js under every known
    // node_modules directory before the name index is searched.
    if (matcher.find() && matcher.groupCount() >= 1) {
      matcher.group(1)?.let { pathInNodeModules ->
        files = NodeModulesDirectoryManager.getInstance(project).nodeModulesDirectories.mapNotNull { it.nodeModulesDir.findFileByRelativePath(pathInNodeModules) }
      }
    }

    if (files.isEmpty()) {
      files = runReadAction { FilenameIndex.getVirtualFilesByName(project, fileName, scope) }
    }

    // A name without an extension, such as main, is retried as main.js.
    if (files.isEmpty() && PathUtil.getFileExtension(fileName) == null) {
      files = runReadAction { FilenameIndex.getVirtualFilesByName(project, "$fileName.js", scope) }
    }

    if (!files.isEmpty()) {
      // With content, files are ranked by similarity and minified ones are skipped; without
      // content, a name is trusted only when it is unique.
      if (!content.isNullOrEmpty()) {
        selectMostSimilarFile(files, content, project)?.let {
          return it
        }
      }
      else if (files.size == 1) {
        return files.first()
      }
    }
  }

  return null
}

private const val RENAME_SCORE = 60

private fun cutOffWebpackFooter(sourceContent: String): String {
  val webpackFooterIndex = sourceContent.indexOf("WEBPACK FOOTER")
  // The marker must lie within the last 300 characters and not at index 0.
  if (webpackFooterIndex > 0 && sourceContent.length - webpackFooterIndex < 300) {
    var cutOffIndex = -1
    for (i in webpackFooterIndex - 1 downTo 1) {
      val c = sourceContent[i]
      when (c) {
        '/', '*' -> cutOffIndex = i
        else -> if (!c.isWhitespace()) break
      }
    }

    return if (cutOffIndex > 0) sourceContent.substring(0, cutOffIndex) else sourceContent
  }
  return sourceContent
}

fun selectMostSimilarFile(files: Collection<VirtualFile>, sourceContent: String, project: Project? = null): VirtualFile? {
  return selectMostSimilarFile(files, sourceContent.toByteArray(), project)
}

fun selectMostSimilarFile(files: Collection<VirtualFile>, sourceBytes: ByteArray, project: Project? = null): VirtualFile? {
  var fileSimilarityIndex: SimilarityIndex? = null
  var theMostSimilarFile: VirtualFile? = null
  // The best score starts at the threshold, so a file must score strictly above 60 to be chosen,
  // and on a tie the earlier file is kept.
  var theMostSimilarFileScore = RENAME_SCORE
  for (file in files) {
    if (file.isDirectory) {
      continue
    }

    val fileLength = file.length.toInt()
    val maxLength = max(sourceBytes.size, fileLength)
    val minLength = min(sourceBytes.size, fileLength)
    // Cheap length filter before any contents are read: 100 against 150 bytes gives 66 and is
    // kept, while 100 against 200 gives 50 and is skipped.
    if (minLength * 100 / maxLength < RENAME_SCORE) {
      continue
    }

    if (project != null && runReadAction { JSMinifiedFileUtil.isFileMinified(file, project) }) {
      continue
    }

    val destinationBytes = file.contentsToByteArray()
    var score = if (sourceBytes.contentEquals(destinationBytes)) {
      10000
    }
    else {
      (fileSimilarityIndex ?: SimilarityIndex(sourceBytes).also { fileSimilarityIndex = it }).score(SimilarityIndex(destinationBytes))
    }
    // Rescales the raw score; an exact match's 10000 becomes (990000 + 100) / 10000 = 99.
    score = (score * 99 + 100) / 10000
    if (score > theMostSimilarFileScore) {
      theMostSimilarFile = file
      theMostSimilarFileScore = score
    }
  }
  return theMostSimilarFile
}
