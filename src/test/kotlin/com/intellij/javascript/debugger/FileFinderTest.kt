/*
 * Checks how the debugger maps script URLs to project files and back, using the process's caching
 * finder, its delegate and a finder whose requestor is a local file. Most tests run inside
 * withProject, which writes a temporary tree of scripts, an asar archive and a style sheet, starts
 * a session without running it, and stops the session even when the test fails. The text constants
 * overlap on purpose: A2 extends A by one call, and the node_modules copy extends B, so content
 * matching has near-duplicates to choose between. The Messages and FileChooser hooks are global,
 * so they are cleared in a finally block.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.configurations.RunProfile
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.ui.Messages
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebuggerManager
import example.Started
import example.start
import org.jetbrains.wip.WipScript
import org.jetbrains.wip.WipVm
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/**
 * A is written to js/app.js and packed into app.asar as lib/app.js, while the project's own
 * lib/app.js gets A2, which is similar to A but not equal.
 */
private const val A = "function total(items) {\n  var sum = 0;\n  for (var i = 0; i < items.length; i++) {\n    sum += items[i];\n  }\n  return sum;\n}\n"
private const val A2 = A + "total([1, 2]);\n"
private const val B = "module.exports = function greet(name) {\n  return 'Hello, ' + name + '!';\n};\n"
private const val S = "var small = 1;\nconsole.log(small);\n"

/**
 * The `!!` throws if parsing gives null, so a malformed literal fails the test at once.
 */
private fun url(s: String): Url = Urls.parse(s, false)!!

// an archive as the packer writes it: size pickle, header pickle (JSON index), then the files' bytes
private fun asar(text: String): ByteArray {
  // The five bytes before the text form pad.js, so app.js starts at offset 5 and its size,
  // data.size - 5, is the byte length of text.
  val data = "12345$text".toByteArray()
  val json = """{"files":{"lib":{"files":{"pad.js":{"size":5,"offset":"0"},"app.js":{"size":${data.size - 5},"offset":"5"}}}}}""".toByteArray()
  // Rounds the JSON up to a multiple of four: a 150-byte index gets (4 - 150 % 4) % 4 = 2 zero
  // bytes, and the outer % 4 turns an exact multiple into 0 rather than 4.
  val pad = (4 - json.size % 4) % 4
  // Four little-endian ints form the 16-byte prefix: the size pickle's payload length 4, its
  // payload 8 + json + pad, the header pickle's payload length 4 + json + pad, and the JSON string
  // length. The JSON, its padding and the file bytes follow.
  return ByteBuffer.allocate(16 + json.size + pad + data.size).order(ByteOrder.LITTLE_ENDIAN)
    .putInt(4).putInt(8 + json.size + pad).putInt(4 + json.size + pad).putInt(json.size).put(json).put(ByteArray(pad)).put(data).array()
}

/**
 * The test receives the temporary directory so it can add files, such as an unpacked archive copy,
 * after the session has started.
 */
private fun withProject(test: Started.(Path) -> Unit) {
  val dir = Files.createTempDirectory("finder")
  mapOf("js/app.js" to A, "lib/app.js" to A2, "util.js" to "var u = 1;\n", "small.js" to S, "node_modules/lib/index.js" to B + "module.exports.version = 2;\n",
        "other/index.js" to B, "x.css" to "a {}\n").forEach { (path, text) -> Files.createDirectories(dir.resolve(path).parent); Files.writeString(dir.resolve(path), text) }
  // The archive is written next to the loose files, so its entries compete with project files of
  // the same name and content.
  Files.write(dir.resolve("app.asar"), asar(A))
  val started = start(dir.toString(), "index.html", run = false)
  try {
    started.test(dir)
  }
  finally {
    started.session.stop()
  }
}

/**
 * Resolves against the project's base directory, and `!!` makes a missing file an immediate
 * failure.
 */
private fun Started.file(path: String) = project.baseDir.findFileByRelativePath(path)!!

class FileFinderTest {
  @Test
  fun `page scripts resolve to project files and files to page URLs`() = withApp {
    // waitFor retries until the block gives non-null, which here means until both page scripts are
    // known.
    val scripts = waitFor { vm.scriptManager.scripts.takeIf { it.size == 2 } }
    assertEquals(listOf(file("app.js"), file("dist/bundle.js")), scripts.map { process.findFile(it) })
    val pageUrl = url("http://localhost:63342/app/app.js")
    // The host is compared without case, so LOCALHOST finds the same file.
    assertEquals(file("app.js"), process.findFile(url("http://LOCALHOST:63342/app/app.js")))
    assertEquals(listOf(pageUrl), process.finder.getRemoteUrls(file("app.js")))
    // The same port and path on another host finds nothing through the delegate.
    assertNull(process.finder.delegate.findFile(url("http://example.com:63342/app/app.js"), project))
    assertEquals(file("app.js"), process.findFile(Urls.newLocalFileUrl(file("app.js").path)))
    // a requestor in the local file system counts as none: no web server URLs either way
    val local = DebuggableFileFinderImpl(project, Urls.newLocalFileUrl(file("index.html").path))
    assertNull(local.findFile(pageUrl, project))
    assertEquals(listOf(Urls.newLocalFileUrl(file("app.js").path)), local.getRemoteUrls(file("app.js")))
  }

  @Test
  fun `the caching finder tries the delegate, content, the URL, then the name, and checks scripts`() = withProject {
    val finder = process.finder
    val p = project
    val pageUrl = url("http://localhost:63342/${p.name}/js/app.js")
    // The delegate resolves the page URL before content is consulted, so content A2 does not steer
    // the lookup to lib/app.js.
    assertEquals(file("js/app.js"), finder.findFile(pageUrl, p, sourceContent = A2))
    val cdn = url("http://cdn.example/v1/app.js")
    // The false argument disallows the name search, and without content nothing else matches this
    // foreign URL.
    assertNull(finder.findFile(cdn, p, false))
    assertEquals(file("lib/app.js"), finder.findFile(cdn, p, false, A2))
    // The same URL is found without content because the earlier content match is cached.
    assertEquals(file("lib/app.js"), finder.findFile(cdn, p, false))
    assertEquals(file("util.js"), finder.findFile(url("webpack:///./util.js"), p))
    // the name search: last, and only when the delegate searches by name and the caller allows it
    val byName = JSCachingFileFinder(object : DebuggableFileFinderImpl(p, vm.pageUrl) {
      override fun searchesByName() = true
    })
    val deep = url("http://cdn.example/v2/lib/app.js")
    // The name search is skipped when the caller passes false. With the default it finds
    // lib/app.js for a URL ending in lib/app.js.
    assertNull(byName.findFile(deep, p, false))
    assertEquals(file("lib/app.js"), byName.findFile(deep, p))
    // a found file must fit its script: line count, then length with the wrapper and sourceURL allowances
    fun script(source: String, at: Url = pageUrl) = WipScript("1", at, source, vm)
    // A itself fits. Three extra newlines add lines and fail. Thirty extra characters go past the
    // length allowance, while 66 spaces stay within it. A trailing sourceURL comment is allowed.
    for ((source, fits) in listOf(A to true, "$A\n\n\n" to false, A + "x".repeat(30) to false, A + " ".repeat(66) to true, "$A\n//# sourceURL=$pageUrl" to true)) {
      assertEquals(fits, finder.findFile(pageUrl, p, script = script(source)) != null, source)
    }
    val localUrl = Urls.newLocalFileUrl(file("js/app.js").path)
    // At a local file URL the same 30-character excess is accepted, so the fit check does not
    // reject this script.
    assertNotNull(finder.findFile(localUrl, p, script = script(A + "x".repeat(30), localUrl)))
  }

  @Test
  fun `content picks the most similar file, without webpack footers, node_modules first`() = withProject {
    // Content of A's length that resembles no file matches nothing, so content matching requires
    // similarity, not just the closest candidate.
    assertNull(process.findFile(url("http://cdn.example/app.js"), false, "x".repeat(A.length)))
    val footer = "\n\n\n/*****************\n ** WEBPACK FOOTER\n ** ./small.js\n ** module id = 0\n ** module chunks = 0\n **/"
    // Content matching ignores the footer, so small.js matches even though the footer is longer
    // than the file itself.
    assertEquals(file("small.js"), process.findFile(url("webpack:///./small.js"), false, S + footer))
    // B equals other/index.js exactly. The node_modules copy still wins when the URL path contains
    // node_modules, and the identical file wins when it does not.
    assertEquals(file("node_modules/lib/index.js"), process.findFile(url("http://cdn.example/node_modules/lib/index.js"), false, B))
    assertEquals(file("other/index.js"), process.findFile(url("http://cdn.example/index.js"), false, B))
  }

  @Test
  fun `a file in an asar archive resolves to its unpacked file or the most similar project file`() = withProject { dir ->
    val script = WipScript("2", Urls.newLocalFileUrl("$dir/app.asar/lib/app.js"), A, vm)
    // With nothing unpacked, the script inside the archive resolves to the project's lib/app.js.
    assertEquals(file("lib/app.js"), process.findFile(script))
    Files.createDirectories(dir.resolve("app.asar.unpacked/lib"))
    Files.writeString(dir.resolve("app.asar.unpacked/lib/app.js"), A)
    // Once app.asar.unpacked holds the same path, that copy is preferred.
    assertEquals(file("app.asar.unpacked/lib/app.js"), process.findFile(script))
    // A path that is missing from the archive index resolves to nothing, even with matching
    // content.
    assertNull(process.findFile(WipScript("3", Urls.newLocalFileUrl("$dir/app.asar/lib/none.js"), A, vm)))
  }

  @Test
  fun `remote URL dialogs map files and URLs both ways in the run configuration`() = withProject {
    // The mappings live in the run configuration, so the dialogs' results can be read back from
    // it.
    val mappings = (session.runProfile as JavaScriptDebugConfiguration).mappings
    val f = file("lib/app.js")
    val cdn = url("http://cdn.example/v1/app.js")
    assertTrue(process.finder.delegate.canSetRemoteUrl(f, project))
    try {
      // Three dialogs in turn: the second answer replaces the first, and the null answer, a
      // cancelled dialog, changes nothing, so only the v1 mapping remains.
      for (answer in listOf("http://cdn.example/v0/app.js", cdn.toExternalForm(), null)) {
        Messages.testInputDialog = { answer }
        RemoteUrlMappingHelper.showSetRemoteUrlDialog(process, f)
      }
      assertEquals(listOf(f.path to cdn.toExternalForm()), mappings.map { it.localFilePath to it.remoteUrl })
      assertEquals(f, process.findFile(cdn))
      assertNull(process.findFile(url("http://cdn.example/v0/app.js")))
      assertEquals(listOf(cdn), process.finder.getRemoteUrls(f))
      // Once a mapping exists, the delegate no longer offers to set one for this file.
      assertFalse(process.finder.delegate.canSetRemoteUrl(f, project))
      // a directory chosen for a script URL covers the files under it; the chooser shows no style sheets
      FileChooser.testChoice = { assertFalse(it.isFileVisible(file("x.css"), false)); file("node_modules") }
      RemoteUrlMappingHelper.showSetLocalPathDialog(process, url("http://cdn.example/mods/?v=1"), false)
      val index = url("http://cdn.example/mods/lib/index.js")
      // The folder URL is mapped to node_modules, so mods/lib/index.js resolves to
      // node_modules/lib/index.js and back.
      assertEquals(file("node_modules/lib/index.js"), process.findFile(index))
      assertEquals(listOf(index), process.finder.getRemoteUrls(file("node_modules/lib/index.js")))
      FileChooser.testChoice = { file("util.js") }
      RemoteUrlMappingHelper.showSetLocalPathDialog(process, url("http://cdn.example/u.js"), false)
      assertEquals(2, mappings.size)
      // another run profile keeps no mappings: the dialog's answer is dropped
      val otherVm = WipVm(project, "index.html")
      val other = XDebuggerManager.getInstance(project).startSession(RunProfile { "other" }) {
        JavaScriptDebugProcess(it, DebuggableFileFinderImpl(project, otherVm.pageUrl), otherVm.connection)
      }
      try {
        Messages.testInputDialog = { cdn.toExternalForm() }
        RemoteUrlMappingHelper.showSetRemoteUrlDialog(other.debugProcess as JavaScriptDebugProcess<*>, file("util.js"))
        assertNull((other.debugProcess as JavaScriptDebugProcess<*>).findFile(cdn))
      }
      finally {
        other.stop()
      }
    }
    finally {
      // Cleared even when an assertion fails, so later tests see no preset answers.
      Messages.testInputDialog = null
      FileChooser.testChoice = null
    }
  }
}
