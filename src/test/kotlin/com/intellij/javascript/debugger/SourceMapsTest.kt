/*
 * Tests where the debugger finds source maps and what it does with them: locating a script's map,
 * loading a map by URL, turning a source line into generated locations, listing mapped sources in
 * the Scripts tab, loading style sheet maps in the CSS manager, and detecting the map file type.
 * Fixtures go into a temporary folder that clean deletes after each test. Among the helpers, map
 * builds minimal map JSON, asar packs files into an archive and stderr captures what is logged.
 * Most tests run inside withApp on the sample app, and two reach private fields by reflection.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.DirectoryInfo
import com.intellij.javascript.debugger.scripts.FileInfo
import com.intellij.javascript.debugger.sourcemap.*
import com.intellij.openapi.application.IdeStandIn
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.Url
import com.intellij.util.Urls
import com.sun.net.httpserver.HttpServer
import example.Started
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.wip.WipCssManager
import org.jetbrains.wip.WipScript
import org.jetbrains.wip.WipStyleSheet
import org.jetbrains.wip.protocol.css.*
import org.jetbrains.wip.protocol.page.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.Base64

class SourceMapsTest {
  /**
   * Under JUnit 5's default lifecycle each test gets a new instance and so a new folder, which
   * clean deletes afterwards.
   */
  private val tmp: Path = Files.createTempDirectory("maps")

  @AfterEach
  fun clean() {
    tmp.toFile().deleteRecursively()
  }

  /**
   * Builds a version 3 map whose sources and content are inserted unescaped; sourcesContent,
   * holding the one given text, appears only when content is passed. For example, map("s.ts")
   * gives sources ["s.ts"] and no sourcesContent.
   */
  private fun map(vararg sources: String, content: String? = null) =
    """{"version":3,"file":"g.js","sources":[${sources.joinToString { "\"$it\"" }}],${content?.let { "\"sourcesContent\":[\"$it\"]," } ?: ""}"names":[],"mappings":"AAAA"}"""

  /**
   * Creates any missing parent folders first and returns the written path.
   */
  private fun write(name: String, text: String): Path = tmp.resolve(name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

  private fun Started.script(url: Url) = WipScript("t", url, "", vm)

  private fun Started.locally(path: Path) = findSourceMapLocally(script(Urls.newLocalFileUrl(path.toString())), process)

  private fun SourceMap.paths() = sources.map { it.path }

  /**
   * Resolves against the working directory; the !! fails the test at once if the file is missing.
   */
  private fun appFile(path: String) = LocalFileSystem.findFileByPath(Path.of("example/app", path).toAbsolutePath().normalize().toString())!!

  // data after a 16-byte header and the JSON index of one folder "lib"
  private fun asar(files: Map<String, String>): Path {
    // Running sum of the earlier files' lengths, so "a" to "xy" then "b" to "z" get offsets 0 and
    // 2. Character lengths equal byte lengths only for ASCII text, and the bodies are appended in
    // the same map order.
    var offset = 0
    val index = files.entries.joinToString(",") { (name, text) -> "\"$name\":{\"size\":${text.length},\"offset\":\"$offset\"}".also { offset += text.length } }
    val json = """{"files":{"lib":{"files":{$index}}}}"""
    // Four little-endian ints; for a 20-character index they are 4, 28, 24, 20.
    val header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(4).putInt(json.length + 8).putInt(json.length + 4).putInt(json.length).array()
    return tmp.resolve("app.asar").also { Files.write(it, header + json.toByteArray() + files.values.joinToString("").toByteArray()) }
  }

  private fun stderr(block: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val old = System.err
    // The finally restores the old stream even when the block throws; anything other threads print
    // meanwhile is captured too.
    System.setErr(PrintStream(out, true))
    try {
      block()
    }
    finally {
      System.setErr(old)
    }
    return out.toString()
  }

  @Test
  fun `a script's map is found from its last line, a data URI, a map beside it or an asar archive`() = withApp(run = false) {
    val bundle = findSourceMapLocally(script(Urls.newFromEncoded("http://localhost:63342/app/dist/bundle.js")), process)!!
    assertEquals(listOf(appFile("src/greet.js").path, appFile("src/main.js").path), bundle.paths())

    write("m/s.json", map("s.ts"))
    // A further line follows the directive and the map is still expected; s.json and then s.ts
    // both resolve against tmp/m.
    assertEquals(listOf("$tmp/m/s.ts"), locally(write("m/s.js", "f();\n//# sourceMappingURL=s.json\n;\n"))!!.paths())
    assertEquals(listOf("$tmp/m/s.ts"), locally(write("m/one.js", "f();//# sourceMappingURL=s.json"))!!.paths())

    // a last line longer than one chunk
    val long = "x".repeat(5000)
    // Base64 of a map holding 5000 characters of content makes this single line over 6600
    // characters long.
    val data = Base64.getEncoder().encodeToString(map("d.ts", content = long).toByteArray())
    val fromData = locally(write("w/d.js", "f();\n//# sourceMappingURL=data:application/json;base64,$data"))!!
    assertEquals(listOf("$tmp/w/d.ts"), fromData.paths())
    assertEquals(long, fromData.getSourceContent(0))

    val js = write("b.js", "y();\n")
    val beside = write("b.js.map", map("b.ts"))
    val time = Files.getLastModifiedTime(js).toMillis()
    // A map found beside the script, without any directive, is expected to be ignored when it is
    // an hour (3600000 ms) older than the script, and used when both times are equal.
    Files.setLastModifiedTime(beside, FileTime.fromMillis(time - 3600000))
    assertNull(locally(js))
    Files.setLastModifiedTime(beside, FileTime.fromMillis(time))
    assertEquals(listOf("$tmp/b.ts"), locally(js)!!.paths())

    // Each script in the archive is then addressed as a path through app.asar, as though the
    // archive were a folder.
    asar(mapOf("a.js" to "x();\n//# sourceMappingURL=a.js.map\n", "a.js.map" to map("a.ts"), "d.js" to "f();\n//# sourceMappingURL=data:application/json;base64,$data"))
    assertEquals(listOf("$tmp/app.asar/lib/a.ts"), locally(tmp.resolve("app.asar/lib/a.js"))!!.paths())
    assertEquals(listOf("$tmp/app.asar/lib/d.ts"), locally(tmp.resolve("app.asar/lib/d.js"))!!.paths())

    // An empty unparsable URL and a node: URL are both expected to give no map.
    assertNull(findSourceMapLocally(script(Urls.newUnparsable("")), process))
    assertNull(findSourceMapLocally(script(Urls.newFromEncoded("node:internal/fs")), process))
  }

  @Test
  fun `a map URL is loaded from the project, a local path or over http`() = withApp(run = false) {
    val css = findSourceMap(Urls.newFromEncoded("http://localhost:63342/app/css/style.css.map"), process)!!
    assertEquals(listOf(appFile("scss/style.scss").path), css.paths())
    assertEquals(listOf("$tmp/l.ts"), findSourceMap(Urls.newLocalFileUrl(write("l.map", map("l.ts")).toString()), process)!!.paths())

    // Port 0 picks a free port. Contexts match by path prefix, so /m/missing.map finds no handler
    // and gets a 404.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/m/x.js.map") { exchange ->
      val bytes = map("x.ts").toByteArray()
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    try {
      val base = "http://127.0.0.1:${server.address.port}/m/"
      // Over http, the sources stay http URLs resolved against the map's URL.
      assertEquals(listOf(Urls.newFromEncoded(base + "x.ts")), findSourceMap(Urls.newFromEncoded(base + "x.js.map"), process)!!.sources.toList())
      assertNull(findSourceMap(Urls.newFromEncoded(base + "missing.map"), process))
    }
    finally {
      server.stop(0)
    }
    val log = stderr { assertNull(findSourceMap(Urls.newFromEncoded("ftp://host/x.map"), process)) }
    assertTrue("scheme ftp is not supported" in log, log)
  }

  @Test
  fun `a source line maps to the generated locations of the maps that list it`() = withApp {
    val bundle = waitFor { vm.scriptManager.scripts.firstOrNull { it.url.path.endsWith("bundle.js") && it.sourceMap != null } }
    val greet = appFile("src/greet.js")
    val inBundle = listOf(Location(bundle, 2, 4))
    assertEquals(inBundle, getRawLocations(process, vm, greet, 1))

    // entries at source columns 2, 5, 5, 9 of main.js, line 0
    val main = appFile("src/main.js")
    val entries = listOf(10 to 2, 20 to 5, 30 to 5, 40 to 9).map { (generated, source) -> MappingEntry(0, generated, 0, 0, source, null) }
    val map = SourceMap(arrayOf(Urls.newLocalFileUrl(main.path)), arrayOf(), entries.toMutableList())
    val url = Urls.newFromEncoded("http://localhost:63342/app/g.js")
    fun columns(column: Int) = getRawLocations(process, vm, main, 0, map, scriptUrl = url, sourceColumn = column).map { it.url to it.column }
    // Traced: column -1 gives the first entry, generated column 10. Column 6 gives both entries at
    // source column 5, the last column not past 6, so 20 and 30. Column 100 gives the entry at 9,
    // generated column 40.
    assertEquals(listOf(url to 10), columns(-1))
    assertEquals(listOf(url to 20, url to 30), columns(6))
    assertEquals(listOf(url to 40), columns(100))
    // a map without a script to tie it to: every map of the VM instead
    assertEquals(inBundle, getRawLocations(process, vm, greet, 1, map))

    val http = listOf(Urls.newFromEncoded("http://localhost:63342/app/src/greet.js"))
    val webpack = listOf("webpack:///./src/greet.js", "webpack:///lib/src/greet.js", "webpack:///src/greet.js?x").map { Urls.newFromEncoded(it) }
    // Of the three webpack forms, only ./src/greet.js is expected to replace the http URL; the
    // lib/ form and the one with a query are not.
    assertEquals(webpack.take(1), replaceWebpackUrls(http, webpack, greet, project))
    assertEquals(webpack, replaceWebpackUrls(webpack, webpack, greet, project))
    assertEquals(http, replaceWebpackUrls(http, http, greet, project))
  }

  /**
   * Depth-first: a direct child wins; otherwise subfolders are searched in map order. Gives null
   * when no folder holds the name.
   */
  private fun DirectoryInfo.find(name: String): FileInfo? =
    childNameToInfo[name] ?: childNameToInfo.values.firstNotNullOfOrNull { (it as? DirectoryInfo)?.find(name) }

  @Test
  fun `the process hands each script's map to the breakpoints and the Scripts tab`() = withApp("src/greet.js:3") {
    waitFor { vm.breakpointManager.breakpoints.firstOrNull { it.line == 3 } }
    val root = process.sourceTabManager.root
    val bundle = waitFor { root.find("greet.js") }.firstScript
    assertTrue(bundle.url.path.endsWith("dist/bundle.js"))
    assertSame(bundle, waitFor { root.find("main.js") }.firstScript)
    assertNull(root.find("bundle.js"))
    assertNotNull(root.find("app.js"))
  }

  @Test
  fun `the source map file type is detected by name and first characters`() {
    IdeStandIn.start()
    fun type(name: String, text: String) = LocalFileSystem.findFileByPath(write(name, text).toString())!!.fileType.name
    // A numeric version 3 is detected whatever key comes first, as in b.map. A string "3", a
    // leading "file" key, the .mapx extension or a NUL character is expected to prevent detection.
    assertEquals("SourceMap", type("a.map", """{"version":3,"sources":[]}"""))
    assertEquals("SourceMap", type("b.map", """{"names":["a"],"version":3}"""))
    assertNotEquals("SourceMap", type("c.map", """{"version":"3"}"""))
    assertNotEquals("SourceMap", type("d.map", """{"file":"x.js","version":3}"""))
    assertNotEquals("SourceMap", type("e.mapx", """{"version":3}"""))
    assertNotEquals("SourceMap", type("f.map", "{\"version\":3,\u0000}"))
  }

  private val Started.css: WipCssManager
    get() {
      // Private fields are read by reflection, so renaming listeners or cssManager breaks this
      // getter. single() fails unless exactly one JavaScriptDebugEventListener is registered.
      val listeners = VmConnection::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(vm.connection) as List<*>
      val listener = listeners.filterIsInstance<JavaScriptDebugEventListener>().single()
      return JavaScriptDebugEventListener::class.java.getDeclaredField("cssManager").apply { isAccessible = true }.get(listener) as WipCssManager
    }

  /**
   * Blocks on get until the VM's event queue has run the delivery, so the next assertion sees its
   * effect.
   */
  private fun Started.deliver(type: org.jetbrains.wip.EventType<*>, event: Any) = vm.events.submit { vm.commandProcessor.deliver(type, event) }.get()

  @Test
  fun `the process's CSS manager loads each style sheet's map and drops sheets with their frames`() = withApp {
    val sheets = css.idToStyleSheet
    val sheet = waitFor { sheets.values.firstOrNull() }
    assertEquals("http://localhost:63342/app/css/style.css", sheet.url.toExternalForm())
    val field = WipStyleSheet::class.java.getDeclaredField("sourceMap").apply { isAccessible = true }
    val map = waitFor { field.get(sheet) as SourceMap? }
    assertEquals(listOf(appFile("scss/style.scss").path), map.paths())

    fun add(id: String, url: String, frame: String) = deliver(StyleSheetAddedEventData.TYPE, StyleSheetAddedEventData(CSSStyleSheetHeader(id, url, null, frame)))
    val log = stderr { add("x", "", "1") }
    assertTrue("CSS x has empty source URL" in log, log)
    add("a", "http://localhost:63342/app/a.css", "2")
    add("b", "http://localhost:63342/app/b.css", "2")
    add("c", "http://localhost:63342/app/c.css", "3")
    // Key 1 is the page's own sheet, present before these adds; the empty-URL sheet x was not
    // added.
    assertEquals(setOf("1", "a", "b", "c"), sheets.keys)
    deliver(StyleSheetRemovedEventData.TYPE, StyleSheetRemovedEventData("a"))
    // Detaching frame 3 drops c, its only sheet. Navigating frame 2 next drops b, while sheet 1
    // belongs to neither frame.
    deliver(FrameDetachedEventData.TYPE, FrameDetachedEventData("3"))
    assertEquals(setOf("1", "b"), sheets.keys)
    deliver(FrameNavigatedEventData.TYPE, FrameNavigatedEventData(Frame("2")))
    assertEquals(setOf("1"), sheets.keys)
    // enabled on a page that has its sheets already, a manager gets them at once
    val late = WipCssManager(process).apply { enable() }
    assertEquals(sheet.url, waitFor { late.idToStyleSheet.values.singleOrNull() }.url)
  }
}
