// Stand-in for the IDE's JSON reader and file finder.
package org.jetbrains.io

import com.google.gson.stream.JsonReader
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.io.StringReader

class JsonReaderEx(text: CharSequence) : JsonReader(StringReader(text.toString()))

object LocalFileFinder {
  fun findFile(path: String) = if (windowsDriveExists(path)) LocalFileSystem.getInstance().findFileByPath(path) else null
  /**
   * Checks drives on every OS, unlike the IDE, which does so on Windows only.
   */
  fun windowsDriveExists(path: String) = !(path.length > 1 && path[1] == ':') || File(path.take(2) + "/").exists()
}
