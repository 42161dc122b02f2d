package com.intellij.javascript.debugger

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.debugger.Script
import org.jetbrains.wip.WipScript
import java.io.BufferedReader
import java.io.InputStreamReader

fun isFileMatchingScript(file: VirtualFile, script: Script): Boolean {
  if (file.isDirectory) return false

  // Only scripts starting at line 0 are checked against the file; scripts with a line offset are
  // accepted without reading the file.
  if (script.line == 0) {
    var fileLength = 0
    var fileEndLine = 0

    // Counts characters and newline characters in one pass over the file, decoded with its own
    // charset.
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

    // The script may end on the file's last newline or up to two lines past it, for example a file
    // with 10 newlines matches endLine 10 to 12.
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
  // Local file URLs are trusted to point at the right file, so only remote scripts are compared by
  // length.
  if (script.url.isInLocalFileSystem) {
    return true
  }

  val possibleWrapperLengths = arrayOf(0, 66, 65, 67, 63, 222)
  // Length of a sourceURL comment appended to the script, so a script of fileLength plus this
  // length still matches.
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
