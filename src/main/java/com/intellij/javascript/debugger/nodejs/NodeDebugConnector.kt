package com.intellij.javascript.debugger.nodejs

import com.intellij.util.PathUtilRt
import com.intellij.util.Url

/**
 * Matches by the file name alone, whatever directory the URL has.
 */
object NodeDebugConnector {
  // the script the IDE preloads into node to connect its debugger; it is no user script
  fun isDebugConnectorFile(url: Url) = PathUtilRt.getFileName(url.path) == "debugConnector.js"
}
