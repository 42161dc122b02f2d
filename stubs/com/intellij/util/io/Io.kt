// Stand-in for the IDE's I/O helpers: asar, HTTP, data URIs.
package com.intellij.util.io

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.Url
import java.io.*
import java.net.*
import java.nio.*
import java.nio.channels.*
import java.nio.file.*
import java.util.regex.Pattern

fun Path.readChars(): CharSequence = String(Files.readAllBytes(this), Charsets.UTF_8)

/**
 * The length argument is ignored here and the whole reader is read, whereas the IDE's version
 * reads that many characters.
 */
fun Reader.readCharSequence(length: Int): CharSequence = use { it.readText() }

object URLUtil {
  val DATA_URI_PATTERN = Pattern.compile("data:([^,;]+/[^,;]+)?(;charset[=:][^,;]+)?(;base64)?,(.*)", Pattern.DOTALL)
  fun isDataUri(value: String) = value.startsWith("data:", true)
}

object HttpRequests {
  fun request(url: Url) = RequestBuilder(url.toExternalForm())
  class RequestBuilder(private val url: String) {
    private var userAgent = false
    private var tuner: (URLConnection) -> Unit = {}
    fun productNameAsUserAgent() = apply { userAgent = true }
    fun tuner(tuner: (URLConnection) -> Unit) = apply { this.tuner = tuner }
    fun readChars(): CharSequence {
      val c = URL(url).openConnection()
      if (userAgent) c.setRequestProperty("User-Agent", ApplicationNamesInfo.getFullProductName())
      tuner(c)
      if (c is HttpURLConnection && c.responseCode >= 400) throw HttpStatusException("Status ${c.responseCode} of $url")
      // The body is always decoded as UTF-8 here, whatever charset the response names, unlike the
      // IDE's reader.
      return c.getInputStream().use { String(it.readBytes(), Charsets.UTF_8) }
    }
  }
  class HttpStatusException(message: String) : IOException(message)
}

class FileItem(val offset: Int, val size: Int)

class DirectoryItem(private val node: JsonObject, private val start: Int) {
  fun findChild(name: String) = node.getAsJsonObject("files")[name]?.asJsonObject?.let {
    if (it.has("files")) DirectoryItem(it, start) else FileItem(start + (it["offset"]?.asString?.toInt() ?: 0), it["size"].asInt)
  }
}

// 16-byte pickle header, JSON index, then the data
class AsarFileSystem(val file: Path) {
  private val root = ByteBuffer.wrap(read(0, 16)).order(ByteOrder.LITTLE_ENDIAN).let {
    DirectoryItem(JsonParser.parseString(String(read(16, it.getInt(12)), Charsets.UTF_8)).asJsonObject, 8 + it.getInt(4))
  }
  private fun read(offset: Int, size: Int) = openFileChannel().use { ch ->
    ByteBuffer.allocate(size).also { ch.position(offset.toLong()); while (it.hasRemaining() && ch.read(it) > 0) {} }.array()
  }
  private fun find(path: String) = path.split('/').filter { it.isNotEmpty() && it != "." }.fold<String, Any?>(root) { d, s -> (d as? DirectoryItem)?.findChild(s) }
  fun getFile(path: String) = find(path) as? FileItem
  fun getDir(path: String) = find(path) as? DirectoryItem
  fun openFileChannel(): SeekableByteChannel = FileChannel.open(file)
  fun loadBytes(item: FileItem) = read(item.offset, item.size)
  fun loadText(item: FileItem): CharSequence = String(loadBytes(item), Charsets.UTF_8)
  val vfsRoot get() = LocalFileSystem.findFileByPath("$file.unpacked")
}
