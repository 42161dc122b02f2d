/*
 * Locates and decodes source maps for debugged JavaScript scripts. A local lookup tries an entry
 * inside an asar archive first, then a file on disk (found directly or resolved against the
 * project), reading the sourceMappingURL reference from the script's last line. A reference may be
 * an inline data URI, an absolute path or a path relative to the script; when a disk script has no
 * reference, a sibling ".map" file is used instead. A separate lookup loads a map URL from the
 * IDE's files, the local disk or over http(s). The tail reader scans bytes backwards in chunks
 * from the end of a file or archive region, so large bundles are never read whole.
 */
package com.intellij.javascript.debugger.sourcemap

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.findByRelativePath
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtilRt
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.AsarFileSystem
import com.intellij.util.io.FileItem
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.HttpRequests.HttpStatusException
import com.intellij.util.io.URLUtil
import com.intellij.util.io.readCharSequence
import com.intellij.util.io.readChars

import io.netty.util.CharsetUtil

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.text.Charsets

import org.jetbrains.builtInWebServer.acquireToken
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.sourcemap.doCanonicalize
import org.jetbrains.ide.BuiltInServerManager
import org.jetbrains.rpc.LOG

/**
 * Its index splits a script path into the archive path and the entry path, and its length (6) is
 * skipped to reach the entry.
 */
internal const val ASAR: String = ".asar/"

/**
 * Only the entry's region of the archive channel (its offset and size) is scanned, and just its
 * last line is matched; a missing entry or missing reference gives null.
 */
internal fun AsarFileSystem.getSourceMapUrlFromAsar(path: String): String? {
  val file = getFile(path) ?: return null
  openFileChannel().use { return getSourceMapUrl(tail(it, file.size, file.offset), REFERENCE_PATTERN_LINE) }
}

/**
 * Scripts with a relative path count as internal, except "evalmachine.<anonymous>", which is not
 * absolute but is still handled as an ordinary script.
 */
internal fun Url.isInternalNodeJsScript(): Boolean = !FileUtil.isAbsolutePlatformIndependent(path) && path != "evalmachine.<anonymous>"

internal fun findSourceMapLocally(script: Script, debugProcess: JavaScriptDebugProcess<*>): SourceMap? {
  if (script.url.isInternalNodeJsScript()) {
    return null
  }

  val scriptPath = script.url.path
  val asarIndex = scriptPath.indexOf(ASAR)
  // Requires a non-empty archive path before the marker.
  if (asarIndex > 0) {
    // archive path up to ".asar", without the trailing slash
    val asarFs = debugProcess.getAsarFs(scriptPath.substring(0, asarIndex + 5))
    if (asarFs != null) {
      // For example, "/app/res.asar/lib/a.js" gives asarIndex 8, archive "/app/res.asar" and entry
      // "lib/a.js".
      val scriptRelativePath = scriptPath.substring(asarIndex + ASAR.length)
      val sourceMapUrl = asarFs.getSourceMapUrlFromAsar(scriptRelativePath)
      if (sourceMapUrl != null) {
        // An empty reference ends the whole lookup with null, skipping the disk and ".map"
        // fallbacks.
        if (sourceMapUrl.isEmpty()) return null
        else if (URLUtil.isDataUri(sourceMapUrl)) return loadFromDataUri(debugProcess, script, sourceMapUrl)
        else if (FileUtil.isAbsolutePlatformIndependent(sourceMapUrl)) return decodeLocalSourceMap(sourceMapUrl, debugProcess)

        // A relative reference is looked up in the entry's directory inside the archive; anything
        // that is not a FileItem gives null.
        val sourceMapFile =
          asarFs.getDir(PathUtilRt.getParentPath(scriptRelativePath))?.findChild(sourceMapUrl) as? FileItem ?: return null
        return debugProcess.decodeSourceMap(asarFs.loadText(sourceMapFile), script.url, allowUnmappedRawEntries = true)
      }
    }
  }

  // Also reached when the archive cannot be opened or its entry has no reference.
  val file = regularFile(scriptPath) ?:
             findByRelativePath(scriptPath, debugProcess.session.project)
               ?.let { regularFile(it.path) } ?: return null

  // The returns inside let leave findSourceMapLocally, so the run block only runs when the script
  // has no reference at all.
  return getSourceMapUrl(file)?.let {
    if (it.isEmpty()) return null
    else if (URLUtil.isDataUri(it)) return loadFromDataUri(debugProcess, script, it)
    else return file.parent.resolve(it).decodeSourceMap(debugProcess)
  } ?: run {
    // For example, "app.js" gives "app.js.map" in the same directory.
    val sourceMapFile = file.parent.resolve(file.fileName.toString() + ".map")
    // The map may be up to 100 ms older than the script; a map older than that is ignored.
    if (Files.isRegularFile(sourceMapFile) &&
        Files.getLastModifiedTime(sourceMapFile).toMillis() + 100 >= Files.getLastModifiedTime(file).toMillis())
    {
      return debugProcess.decodeSourceMap(sourceMapFile.readChars(), script.url, allowUnmappedRawEntries = true)
    }
    return null
  }
}

private fun decodeLocalSourceMap(path: String, debugProcess: JavaScriptDebugProcess<*>) =
  Paths.get(path).decodeSourceMap(debugProcess)

/**
 * Returns null when the path is not a regular file. The map is read through the normalized path
 * but labelled with the URL of the path as given.
 */
private fun Path.decodeSourceMap(debugProcess: JavaScriptDebugProcess<*>): SourceMap? {
  if (!Files.isRegularFile(this)) {
    return null
  }

  val normalizedFile = normalize()
  return debugProcess.decodeSourceMap(normalizedFile.readChars(), Urls.newLocalFileUrl(toString()), allowUnmappedRawEntries = true)
}

/**
 * Yields null without decoding when the data URI cannot be parsed, holds no data, or the script is
 * excluded.
 */
private fun loadFromDataUri(debugProcess: JavaScriptDebugProcess<*>, script: Script, sourceMapUrl: String) =
  loadFromDataUri(sourceMapUrl, script.url)?.let { debugProcess.decodeSourceMap(it, script.url, allowUnmappedRawEntries = true) }

internal fun regularFile(path: String): Path? {
  val file = Paths.get(path)
  return if (Files.isRegularFile(file)) file else null
}

/**
 * Tries a file the debug process already knows first, refreshing it synchronously before reading.
 * After that it tries a local path, then http or https; any other scheme is logged and gives null.
 */
internal fun findSourceMap(parsedUrl: Url, debugProcess: JavaScriptDebugProcess<*>): SourceMap? {
  val virtualFile = debugProcess.findFile(parsedUrl, false, null)
  if (virtualFile != null) {
    virtualFile.refresh(false, false)
    return debugProcess.decodeSourceMap(VfsUtil.loadText(virtualFile), Urls.newLocalFileUrl(virtualFile), allowUnmappedRawEntries = true)
  }

  if (parsedUrl.isInLocalFileSystem()) {
    return decodeLocalSourceMap(parsedUrl.path, debugProcess)
  }

  if (parsedUrl.scheme != "http" && parsedUrl.scheme != "https") {
    LOG.warn("Cannot load source map from '$parsedUrl': scheme ${parsedUrl.scheme} is not supported")
    return null
  }

  return loadRemoteSourceMapData(parsedUrl)?.let { debugProcess.decodeSourceMap(it, parsedUrl, allowUnmappedRawEntries = true) }
}

/**
 * HTTP status errors are logged at debug level and other exceptions as warnings, both giving null.
 * An empty body also gives null, and the finally block logs the elapsed time on every exit when
 * debug logging is on.
 */
private fun loadRemoteSourceMapData(parsedUrl: Url): CharSequence? {
  var t = System.nanoTime()
  val url = parsedUrl.toExternalForm()
  try {
    return HttpRequests.request(parsedUrl).productNameAsUserAgent()
      .tuner {
        if (BuiltInServerManager.getInstance().isOnBuiltInWebServer(parsedUrl)) {
          // Only requests to the IDE's built-in web server get the token header.
          it.setRequestProperty("x-ijt", acquireToken())
        }
      }
      .readChars()
      .ifEmpty { null }
  }
  catch (e: HttpStatusException) {
    LOG.debug(e)
    return null
  }
  catch (e: Exception) {
    LOG.warn(e)
    return null
  }
  finally {
    if (LOG.isDebugEnabled) {
      t = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t)
      LOG.debug(String.format("Loading of %s took %d ms", url, t))
    }
  }
}

/**
 * Surrounding quotes are stripped first. When the encoding group equals ";base64" in any case, the
 * body is Base64-decoded as UTF-8; otherwise it is returned as is. Invalid Base64 is logged and
 * yields null.
 */
internal fun getStringFromDataUri(dataUrl: String): String? {
  val m = URLUtil.DATA_URI_PATTERN.matcher(StringUtil.unquoteString(dataUrl))
  if (m.matches()) {
    try {
      val body = m.group(4)
      return if (";base64".equals(m.group(3), ignoreCase = true))
        String(Base64.getDecoder().decode(body), Charsets.UTF_8)
      else
        body
    }
    catch (e: IllegalArgumentException) {
      LOG.warn(e)
    }
  }
  return null
}

internal fun loadFromDataUri(sourceMapUrl: String, baseFileUrl: Url): CharSequence? {
  // Scripts whose path ends with "nodent.min.js" never use an inline map.
  if (baseFileUrl.path.endsWith("nodent.min.js")) {
    return null
  }

  val sourceMapData = getStringFromDataUri(sourceMapUrl)
  if (sourceMapData == null) {
    // A malformed URI is logged as an error, while empty data just gives null.
    LOG.error("Cannot decode sourcemap data URI $baseFileUrl")
    return null
  }
  else {
    return sourceMapData.ifEmpty { null }
  }
}

fun canonicalizeUrl(url: String, baseUrl: Url?): Url {
  // A URL containing "://", or any URL without a base, is parsed as is; otherwise it is resolved
  // against the base.
  return if (baseUrl == null || url.contains("://")) Urls.newFromEncoded(url) else doCanonicalize(url, baseUrl, true, false)
}

/**
 * Decodes the whole content with the file's own charset; the length only sizes the read.
 */
internal fun VirtualFile.loadFile(): CharSequence = inputStream.reader(charset).readCharSequence(length.toInt())

/**
 * Local files are read backwards and only their last line is matched. Other files are loaded whole
 * and matched with the file pattern. An IOException is logged as an error and gives null.
 */
internal fun getSourceMapUrl(file: VirtualFile): String? {
  try {
    if (file.isInLocalFileSystem) {
      return getSourceMapUrl(Paths.get(file.path))
    }
    else {
      return getSourceMapUrl(file.loadFile(), REFERENCE_PATTERN_FILE)
    }
  }
  catch (e: IOException) {
    LOG.error(e)
    return null
  }
}

internal fun getSourceMapUrl(file: Path): String? {
  return getSourceMapUrl(tail(file), REFERENCE_PATTERN_LINE)
}

private const val REFERENCE_LINE = """//(?:@|#)[ \t]sourceMappingURL=[ \t]*(?:file://)?([^\r\n]*)\s*(?:\*/\s*)?$"""
/**
 * Needs a line break before the reference, and since the pattern has no MULTILINE flag, "$" only
 * matches at the end of input, so only a reference on the last line is found.
 */
private val REFERENCE_PATTERN_FILE = Pattern.compile("[\\r\\n]$REFERENCE_LINE")
private val REFERENCE_PATTERN_LINE = Pattern.compile(REFERENCE_LINE)
/**
 * A null tail, meaning nothing could be read, gives null; otherwise the first match's URL is
 * returned.
 */
private fun getSourceMapUrl(string: CharSequence?, pattern: Pattern): String? {
  if (string == null) {
    return null
  }

  val matcher = pattern.matcher(string)
  return if (matcher.find()) matcher.group(1) else null
}

/**
 * Scans the whole file from offset 0; the size is narrowed to Int.
 */
internal fun tail(file: Path): CharSequence? = Files.newByteChannel(file).use { tail(it, Files.size(file).toInt()) }

// reads the last line of the given region, going backwards chunk by chunk
private fun tail(channel: SeekableByteChannel, size: Int, offset: Int = 0): CharSequence? {
  // Chunks are at most 4096 bytes, or the whole region when it is smaller; the byte buffer is
  // allocated once at that size.
  var maxChunkSize = Math.min(4096, size)
  // While true, trailing '\n', '\r', ';', ')' and '}' are cut off by lowering the limit. For
  // example, "a\n//# sourceMappingURL=x.map\n" loses its final '\n' and yields "//#
  // sourceMappingURL=x.map".
  var protectMinify = true
  var builder: StringBuilder? = null
  var charBuffer: CharBuffer? = null
  val buffer = ByteBuffer.allocate(maxChunkSize)
  // Starts at the region's last chunk: offset 100 and size 10000 give 100 + 5904 = 6004.
  var readPosition = offset + (size - maxChunkSize)
  while (readPosition >= offset) {
    channel.position(readPosition.toLong())
    var count = 0
    // Keeps reading until the chunk is full or the channel returns no more bytes.
    while (count < maxChunkSize) {
      val n = channel.read(buffer)
      if (n <= 0) {
        break
      }
      count += n
    }
    val startIndex = buffer.position() - 1
    var i = startIndex
    while (i >= 0) {
      val c = buffer[i].toChar()

      // the last line may be empty, so trailing line endings and statement terminators are skipped
      if (protectMinify) {
        if (c == '\n' || c == '\r' || c == ';' || c == ')' || c == '}') {
          buffer.limit(i)
          i--
          continue
        }
        protectMinify = false
      }

      // The line starts after this newline: those bytes up to the limit are decoded and prepended
      // to the later chunks already collected.
      if (c == '\n') {
        buffer.position(i + 1)
        if (charBuffer == null) {
          // Sized exactly only when the line fits in the first chunk; later chunks reuse the
          // chunk-sized buffer.
          charBuffer = CharBuffer.allocate(buffer.remaining())
        }
        decodeString(buffer, charBuffer)
        return if (builder == null) charBuffer else builder.insert(0, charBuffer)
      }
      i--
    }
    // No newline in this chunk, so the whole chunk up to its limit is prepended and the scan moves
    // one chunk back.
    builder = builder ?: StringBuilder(maxChunkSize * 2)
    charBuffer = charBuffer ?: CharBuffer.allocate(maxChunkSize)
    buffer.position(0)
    decodeString(buffer, charBuffer)
    builder.insert(0, charBuffer)
    buffer.clear()
    charBuffer.clear()
    // Reaching the region's start without a newline means the whole region is one line.
    if (readPosition == offset) {
      return builder
    }

    // Trace from 6004 with offset 100: 5904 is at least 4096, so it steps to 1908; then 1808 is
    // less than 4096, so the final chunk is 1808 bytes read from 100.
    if (readPosition - offset < maxChunkSize) {
      maxChunkSize = readPosition - offset
      buffer.limit(maxChunkSize)
      readPosition = offset
    }
    else {
      readPosition -= maxChunkSize
    }
  }
  return null
}

/**
 * Decodes strictly as UTF-8, throwing on malformed input, then flips the char buffer so it can be
 * read.
 */
private fun decodeString(byteBuffer: ByteBuffer, charBuffer: CharBuffer) {
  val decoder = CharsetUtil.decoder(Charsets.UTF_8)
  var coderResult = decoder.decode(byteBuffer, charBuffer, true)
  if (!coderResult.isUnderflow) {
    coderResult.throwException()
  }
  coderResult = decoder.flush(charBuffer)
  if (!coderResult.isUnderflow) {
    coderResult.throwException()
  }
  charBuffer.flip()
}
