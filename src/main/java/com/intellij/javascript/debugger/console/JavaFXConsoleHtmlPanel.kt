/*
 * Hosts the web console page in a JavaFX WebView inside a Swing JFXPanel. The constructor builds
 * the view on the FX thread. After the first successful page load, queued init tasks run, then
 * queued page tasks; tasks submitted later run at once. Script calls are built as JSON-encoded
 * function calls and run in the page, and the bridge object is exposed as window.bridge.
 * ConsoleHtmlPanelProvider only creates a new panel.
 */
package com.intellij.javascript.debugger.console

import com.google.gson.Gson
import com.intellij.openapi.Disposable
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.web.WebEngine
import javafx.scene.web.WebView
import netscape.javascript.JSObject
import java.awt.Color
import java.awt.Component
import java.awt.event.KeyListener

class ConsoleHtmlPanelProvider {
  fun createHtmlPanel() = JavaFXConsoleHtmlPanel()
}

/**
 * The console page in a browser view embedded in Swing. All page work runs on the FX thread: calls
 * made there run at once, calls from other threads are posted to it (and then return null).
 */
class JavaFXConsoleHtmlPanel : Disposable {
  private val panel = JFXPanel()
  private lateinit var view: WebView
  private lateinit var engine: WebEngine
  /**
   * Set by the first successful load and never cleared, so later loads do not rerun the queues.
   */
  private var ready = false
  /**
   * Both queues are touched only inside onFx, so only the FX thread reads or writes them.
   */
  private val initTasks = ArrayList<() -> Unit>()
  private val pageTasks = ArrayList<() -> Unit>()
  // the page holds the bridge weakly: this reference keeps it alive
  private var bridge: Any? = null

  val component: Component
    get() = panel

  init {
    // Without this, closing the last FX window would shut down the FX platform, and later runLater
    // calls would never run.
    Platform.setImplicitExit(false)
    onFx {
      view = WebView()
      engine = view.engine
      // Every successful load calls pageLoaded; only the first has an effect.
      engine.loadWorker.stateProperty().addListener { _, _, state -> if (state == Worker.State.SUCCEEDED) pageLoaded() }
      panel.scene = Scene(view)
    }
  }

  private fun onFx(task: () -> Unit) = if (Platform.isFxApplicationThread()) task() else Platform.runLater(task)

  private fun pageLoaded() {
    if (ready) return
    // Init tasks run while ready is still false, so page tasks they submit are queued and run
    // right after them.
    initTasks.forEach { it() }
    ready = true
    pageTasks.forEach { it() }
    pageTasks.clear()
  }

  fun load(url: String) = onFx { engine.load(url) }

  fun setBackground(color: Color) {
    panel.background = color
    onFx { view.pageFill = javafx.scene.paint.Color.rgb(color.red, color.green, color.blue) }
  }

  fun onInit(task: () -> Unit) = onFx { if (ready) task() else initTasks.add(task) }

  fun runWhenPageReady(task: () -> Unit) = onFx { if (ready) task() else pageTasks.add(task) }

  fun setBridge(bridge: Any) {
    this.bridge = bridge
    onFx { (engine.executeScript("window") as JSObject).setMember("bridge", bridge) }
  }

  fun executeScript(script: String): Any? {
    // Off the FX thread, the script is posted and its result is lost.
    if (Platform.isFxApplicationThread()) return engine.executeScript(script)
    Platform.runLater { engine.executeScript(script) }
    return null
  }

  fun callJS(method: String, vararg args: Any?): Any? = executeScript(toCall(method, args))

  fun runRequestsBatch(requests: List<Pair<String, Array<out Any?>>>) {
    // One executeScript covers the whole batch, e.g. [("f",[1]),("g",["a"])] runs f(1);g("a").
    if (requests.isNotEmpty()) executeScript(requests.joinToString(";") { toCall(it.first, it.second) })
  }

  /**
   * Each argument is JSON-encoded, so strings are quoted and escaped, e.g. callJS("add", "x", 2)
   * runs add("x",2).
   */
  private fun toCall(method: String, args: Array<out Any?>) = args.joinToString(",", "$method(", ")") { gson.toJson(it) }

  fun addKeyListener(listener: KeyListener) = panel.addKeyListener(listener)

  override fun dispose() = onFx {
    // Dropping the reference and loading a blank page lets the old page and the bridge be
    // collected.
    bridge = null
    engine.load("about:blank")
  }

  companion object {
    val gson = Gson()
  }
}
