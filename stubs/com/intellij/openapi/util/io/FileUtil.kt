// Stand-in for the IDE's file path helpers.
package com.intellij.openapi.util.io

object FileUtil {
  fun isAbsolutePlatformIndependent(path: String) = path.startsWith('/') || path.startsWith("\\\\") || path.matches(Regex("[a-zA-Z]:[/\\\\].*"))
}

// true when this path ends with name at a segment boundary
fun String.endsWithName(name: String) = endsWith(name) && (length == name.length || this[length - name.length - 1] in "/\\")

class ByteSequence(bytes: ByteArray)
