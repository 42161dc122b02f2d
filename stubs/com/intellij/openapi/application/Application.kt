// Stand-in for the IDE's application and its boot from plugin.xml files.
package com.intellij.openapi.application

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.registry.Registry
import org.w3c.dom.Element
import java.util.concurrent.*
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory

object ApplicationManager {
  private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
  @JvmStatic fun getApplication() = this
  /**
   * Runs the computation at once without taking a read lock, unlike the IDE.
   */
  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  fun assertIsDispatchThread() { if (!SwingUtilities.isEventDispatchThread()) Logger.getInstance("EDT").error("not on EDT") }
  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
}

object ApplicationNamesInfo {
  @JvmStatic fun getInstance() = this
  /**
   * A fixed name here, where the IDE reports its own product name.
   */
  fun getFullProductName() = "IDE Stand-in"
}

/**
 * Calls the action directly with no read lock, where the IDE's takes one first.
 */
fun <T> runReadAction(action: () -> T): T = action()

object IdeStandIn {
  private var started = false
  private val points = ConcurrentHashMap<String, MutableList<Lazy<Any>>>()
  private val types = ConcurrentHashMap<String, String>()
  val fileTypeExtensions = ConcurrentHashMap<String, Lazy<Any>>()
  @Synchronized fun start() {
    if (started) return
    started = true
    for (url in javaClass.classLoader.getResources("META-INF/plugin.xml")) load(url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement)
  }
  private fun Element.all(tag: String) = getElementsByTagName(tag).let { l -> List(l.length) { l.item(it) as Element } }
  private fun load(root: Element) {
    val id = root.all("id").firstOrNull()?.textContent?.trim()
    for (ep in root.all("extensionPoint")) types[ep.getAttribute("qualifiedName").ifEmpty { "$id." + ep.getAttribute("name") }] = ep.getAttribute("interface")
    for (group in root.all("extensions")) for (i in 0 until group.childNodes.length) {
      val e = group.childNodes.item(i) as? Element ?: continue
      if (e.tagName == "registryKey") Registry.values[e.getAttribute("key")] = e.getAttribute("defaultValue")
      val cls = listOf("implementation", "implementationClass").map(e::getAttribute).firstOrNull { it.isNotEmpty() } ?: continue
      val instance = lazy<Any> {
        val c = Class.forName(cls, true, javaClass.classLoader)
        e.getAttribute("fieldName").ifEmpty { null }?.let { c.getDeclaredField(it).apply { isAccessible = true }.get(null) } ?: c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
      }
      points.getOrPut(group.getAttribute("defaultExtensionNs") + "." + e.tagName) { CopyOnWriteArrayList() }.add(instance)
      if (e.tagName == "fileType") e.getAttribute("extensions").split(';').filter { it.isNotBlank() }.forEach { fileTypeExtensions[it.trim()] = instance }
    }
  }
  fun extensions(name: String): List<Any> = points[name]?.map { it.value }.orEmpty()
  fun extensionType(name: String): Class<*> = types[name]?.ifEmpty { null }?.let { Class.forName(it, false, javaClass.classLoader) } ?: Any::class.java
}
