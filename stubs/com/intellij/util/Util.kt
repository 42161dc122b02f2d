// Stand-in for the IDE's util package helpers.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.net.URLDecoder
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities

fun interface Function<Param, Result> { fun `fun`(param: Param): Result }

enum class ThreeState { YES, NO, UNSURE }

class SmartList<E>() : ArrayList<E>() { constructor(element: E) : this() { add(element) } }

object Urls {
  private val URI_REGEX = Regex("([a-zA-Z][a-zA-Z0-9+.-]+):(//([^/?#]*))?([^?#]*)(.*)", RegexOption.DOT_MATCHES_ALL)
  fun parse(url: String, asLocalIfNoScheme: Boolean) = parse(url, asLocalIfNoScheme, false)
  fun parseEncoded(url: String) = parse(url, false, true)
  fun newFromEncoded(url: String) = parseEncoded(url) ?: newUnparsable(url)
  fun newFromIdea(url: CharSequence) = parse("$url", true) ?: newUnparsable("$url")
  fun newUrl(scheme: String, authority: String, path: String) = Url(scheme, authority, path, null, false)
  fun newUnparsable(url: String) = Url(null, null, url, null, false)
  fun newLocalFileUrl(path: String) = Url(null, null, path, null, true)
  fun newLocalFileUrl(file: VirtualFile) = newLocalFileUrl(file.path)
  fun newFromVirtualFile(file: VirtualFile) = if (file.isInLocalFileSystem) newLocalFileUrl(file.path) else newFromIdea(file.url)
  private fun parse(url: String, asLocal: Boolean, encoded: Boolean): Url? {
    val s = url.trim().ifEmpty { return null }
    fun dec(p: String) = if (encoded) runCatching { URLDecoder.decode(p.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(p) else p
    val g = URI_REGEX.matchEntire(s)?.groupValues ?: return Url(null, null, dec(s), null, asLocal)
    return if (g[1].equals("file", true)) newLocalFileUrl(dec(g[4])) else Url(g[1], g[3].takeIf { g[2].isNotEmpty() }, dec(g[4]), g[5], false)
  }
  @JvmStatic fun encodePath(path: String) = path.toByteArray().joinToString("") { val c = it.toInt() and 255; if (c in 33..126 && c.toChar() !in "\"<>\\^`{|}#?") "${c.toChar()}" else "%%%02X".format(c) }
}

open class Alarm(private val thread: ThreadToUse, parent: Disposable?) : Disposable {
  enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }
  @Volatile private var generation = 0
  @Volatile private var disposed = false
  init { parent?.let { Disposer.register(it, this) } }
  fun addRequest(request: Runnable, delayMillis: Int) {
    val g = generation
    val run = Runnable { if (!disposed && g == generation) request.run() }
    if (!disposed) TIMER.schedule(Runnable { if (thread == ThreadToUse.SWING_THREAD) SwingUtilities.invokeLater(run) else run.run() }, delayMillis.toLong(), TimeUnit.MILLISECONDS)
  }
  fun cancelAllRequests() { generation++ }
  fun isDisposed() = disposed
  override fun dispose() { disposed = true; generation++ }
  private companion object {
    val TIMER = Executors.newScheduledThreadPool(4) { Thread(it).apply { isDaemon = true } }
  }
}

class SingleAlarm(private val task: Runnable, private val delay: Int, parent: Disposable?, threadToUse: ThreadToUse) : Alarm(threadToUse, parent) {
  fun cancelAndRequest() { cancelAllRequests(); addRequest(task, delay) }
}

fun pooledThreadSingleAlarm(delay: Int, parentDisposable: Disposable, task: () -> Unit) = SingleAlarm(Runnable(task), delay, parentDisposable, Alarm.ThreadToUse.POOLED_THREAD)

object PlatformUtils {
  // This is always false here, whereas the IDE's check answers true when running inside WebStorm.
  @JvmStatic fun isWebStorm() = false
}

object SystemProperties {
  fun getIntProperty(key: String, defaultValue: Int) = Integer.getInteger(key, defaultValue)
}

object LocalTimeCounter {
  private val counter = AtomicLong(System.currentTimeMillis())
  fun currentTime() = counter.incrementAndGet()
}

object PathUtilRt {
  fun getFileName(path: String) = path.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
  fun getParentPath(path: String) = path.trimEnd('/', '\\').let { it.substring(0, maxOf(0, it.lastIndexOfAny(charArrayOf('/', '\\')))) }
}

object PathUtil {
  fun getFileExtension(name: String) = name.substringAfterLast('.', "").ifEmpty { null }
}

object DocumentUtil {
  fun getLineStartOffset(offset: Int, document: Document) = document.getLineStartOffset(document.getLineNumber(offset))
  /**
   * This only runs the action, whereas the IDE's helper runs it as an undo-transparent write
   * action.
   */
  fun writeInRunUndoTransparentAction(runnable: Runnable) = runnable.run()
}
