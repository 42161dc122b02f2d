/*
 * Runs one lazily started HTTP server for the console pages and their icons. getMainUrl hands out
 * a new page path each time. cacheIconId gives each history view a numeric id and builds icon URLs
 * under that id. serve parses each request: icon paths look up the view by id and render the named
 * icon to PNG once, and page paths read a resource file. Until clearConsoleCaches is called for a
 * view, its id, the view and its PNGs stay in the maps.
 */
package com.intellij.javascript.debugger.console

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.JLabel

/**
 * Serves the console page from the resources and each view's token icons as PNG, on the loopback
 * address at a free port. Icons are rendered once per icon and view.
 */
object ResourcesStaticServer {
  private const val RESOURCES = "/com/intellij/javascript/debugger/console/"
  private val pageFiles = setOf("console.html", "console.js", "light.css", "darcula.css")
  private val viewIds = AtomicInteger()
  private val pages = AtomicInteger()
  /**
   * Views and ids are mapped both ways; both maps are filled in cacheIconId and cleared together
   * in clearConsoleCaches.
   */
  private val views = ConcurrentHashMap<WebConsoleHistoryView, Int>()
  private val idToView = ConcurrentHashMap<Int, WebConsoleHistoryView>()
  private val iconCaches = ConcurrentHashMap<Int, MutableMap<Icon, ByteArray>>()

  private val server: HttpServer by lazy {
    // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { serve(it) }
      start()
    }
  }

  private val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

  // a path of its own for each page: the browser view lets pages share a pending load of one URL, and one of them may miss its script
  fun getMainUrl() = baseUrl + "page${pages.incrementAndGet()}/console.html"

  fun cacheIconId(view: WebConsoleHistoryView, name: String): String {
    // The first call for a view assigns its id and later calls reuse it; e.g. two views get ids 1
    // and 2.
    val id = views.computeIfAbsent(view) { viewIds.incrementAndGet().also { idToView[it] = view } }
    return "${baseUrl}icons/$id/$name"
  }

  fun clearConsoleCaches(view: WebConsoleHistoryView) {
    views.remove(view)?.let {
      idToView.remove(it)
      iconCaches.remove(it)
    }
  }

  private fun serve(exchange: HttpExchange) {
    val name = exchange.requestURI.path.substring(1)
    // E.g. "icons/3/a.png" splits into three parts and "page2/console.js" into two; the page
    // number itself is ignored.
    val parts = name.split('/')
    val bytes = try {
      when {
        parts.size == 3 && parts[0] == "icons" -> icon(parts[1].toInt(), parts[2])
        parts.size == 2 && parts[1] in pageFiles -> javaClass.getResourceAsStream(RESOURCES + parts[1])?.use { it.readBytes() }
        else -> null
      }
    }
    catch (e: Exception) {
      // A view id that is not a number, or any read or render error, becomes a 404.
      null
    }
    // The type comes from the extension; anything other than html, js or css, icons included, is
    // sent as PNG.
    exchange.responseHeaders.add("Content-Type", when (name.substringAfterLast('.')) {
      "html" -> "text/html; charset=utf-8"; "js" -> "text/javascript"; "css" -> "text/css"; else -> "image/png"
    })
    exchange.responseHeaders.add("Cache-Control", "no-store")
    if (bytes == null) {
      // A length of -1 sends headers only, with no body.
      exchange.sendResponseHeaders(404, -1)
    }
    else {
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.write(bytes)
    }
    exchange.close()
  }

  private fun icon(viewId: Int, fileName: String): ByteArray? {
    val icon = idToView[viewId]?.getCachedIcon(fileName) ?: return null
    // A zero-sized icon cannot back a BufferedImage, so it gets a 404 instead.
    if (icon.iconWidth <= 0 || icon.iconHeight <= 0) return null
    return iconCaches.computeIfAbsent(viewId) { ConcurrentHashMap() }.computeIfAbsent(icon) {
      val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
      val g = image.createGraphics()
      // A throwaway JLabel fills the component argument that paintIcon requires.
      icon.paintIcon(JLabel(), g, 0, 0)
      g.dispose()
      ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
  }
}
