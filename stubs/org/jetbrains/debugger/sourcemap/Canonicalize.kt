// Stand-in for the IDE's source map helpers: mapping entries, the mapping list, URL canonicalisation.
package org.jetbrains.debugger.sourcemap

import com.intellij.util.Url
import com.intellij.util.Urls
import java.nio.file.Files
import java.nio.file.Paths

// all positions are 0-based; source is the index in SourceMap.sources
class MappingEntry(val generatedLine: Int, val generatedColumn: Int, val source: Int, val sourceLine: Int, val sourceColumn: Int, val name: String?)

class MappingList(private val mappings: List<MappingEntry>) : Iterable<MappingEntry> by mappings {
  // the entry at or before the column on that line
  fun get(line: Int, column: Int): MappingEntry? {
    var low = 0
    var high = mappings.size - 1
    while (low <= high) {
      val mid = (low + high) ushr 1
      val entry = mappings[mid]
      if (entry.generatedLine < line || entry.generatedLine == line && entry.generatedColumn <= column) low = mid + 1 else high = mid - 1
    }
    return mappings.getOrNull(high)?.takeIf { it.generatedLine == line }
  }
}

interface SourceFileResolver {
  // index of the source that is the file this resolver was made for, or -1
  fun resolve(sources: List<Url>): Int
}

// resolves url (relative, or an absolute path) against baseUrl (a file's URL when baseUrlIsFile, else a directory's)
fun doCanonicalize(url: String, baseUrl: Url, baseUrlIsFile: Boolean, asLocalFileIfAbsoluteAndExists: Boolean): Url {
  if (url.contains("://") || url.startsWith("data:")) return Urls.parseEncoded(url) ?: Urls.newUnparsable(url)
  var path = url
  if (!url.startsWith('/')) {
    path = (if (baseUrlIsFile) baseUrl.path.substringBeforeLast('/', "") else baseUrl.path) + "/" + url
  }
  else if (asLocalFileIfAbsoluteAndExists && !baseUrl.isInLocalFileSystem && Files.exists(Paths.get(url))) {
    return Urls.newLocalFileUrl(url)
  }
  val parts = ArrayList<String>()
  for (part in path.split('/')) {
    when (part) {
      "", "." -> {}
      ".." -> parts.removeLastOrNull()
      else -> parts.add(part)
    }
  }
  path = parts.joinToString("/", "/")
  return if (baseUrl.isInLocalFileSystem) Urls.newLocalFileUrl(path) else Urls.newUrl(baseUrl.scheme!!, baseUrl.authority, path)
}
