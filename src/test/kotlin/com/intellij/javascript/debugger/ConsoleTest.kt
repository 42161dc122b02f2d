/*
 * UI tests for the debugger's web console, run against the example app. The console history is an
 * HTML page in a JavaFX view. The helpers therefore run JavaScript in that page on the JavaFX
 * thread to query and click elements. Swing parts are driven through onEdt, and typed input goes
 * through the console editor and its Enter binding. Output reaches the page asynchronously, so
 * assertions about the page come after a poll with waitFor or eventually.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.ui.ConsoleViewContentType.Companion.ERROR_OUTPUT
import com.intellij.execution.ui.ConsoleViewContentType.Companion.NORMAL_OUTPUT
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.console.WebConsoleView.MessageType
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.PsiFileImpl
import example.Started
import javafx.application.Platform
import org.jetbrains.wip.protocol.runtime.CallFrameValue
import org.jetbrains.wip.protocol.runtime.StackTraceValue
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.*

class ConsoleTest {
  // Non-null is asserted, because every test depends on the process already having a console view.
  private val Started.console get() = process.getJSConsoleView(false)!!

  // a script run in the console page, on its thread
  private fun Started.page(js: String): Any? {
    // executeScript has to run on the JavaFX thread, so the result comes back through a future. A
    // script error yields null, and waiting longer than 10 seconds throws TimeoutException.
    val f = CompletableFuture<Any?>()
    Platform.runLater { f.complete(runCatching { console.historyView.htmlPanel.executeScript(js) }.getOrNull()) }
    return f.get(10, TimeUnit.SECONDS)
  }

  // Joins each match's value with '|', so two .log entries give a|b. of is a JavaScript expression
  // over e. The selector is embedded in a double-quoted string, so it must not contain double
  // quotes.
  private fun Started.all(selector: String, of: String = "e.textContent") =
    page("Array.prototype.map.call(document.querySelectorAll(\"$selector\"), function (e) { return $of }).join('|')") as String

  // Page numbers arrive as some Number subtype, hence the toInt conversion.
  private fun Started.count(selector: String) = (page("document.querySelectorAll(\"$selector\").length") as Number).toInt()

  private fun <T> eventually(expected: T, actual: () -> T) {
    // A timeout in the wait is swallowed, so the final assertEquals reports the expected value and
    // the last actual value.
    runCatching { waitFor(10000) { actual().takeIf { it == expected } } }
    assertEquals(expected, actual())
  }

  // Waits until the app's output includes Hello, bundle, so the initial messages are on the page.
  private fun Started.loaded() = waitFor { all(".log").takeIf { it.contains("Hello, bundle") } }

  // Runs the action bound to the key stroke in the chosen input map directly, without sending a
  // key event. The key must be bound in that map.
  private fun JComponent.press(key: String, condition: Int = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) =
    actionMap[getInputMap(condition)[KeyStroke.getKeyStroke(key)]].actionPerformed(ActionEvent(this, 0, key))

  // typed into the input, then Enter as the process bound it
  private fun Started.enter(text: String) = onEdt {
    console.setInputText(text)
    console.consoleEditor.component.press("ENTER")
  }

  private fun Started.eval(text: String): String {
    // Counts the non-empty outputs, waits for one more to appear, then returns the last output's
    // class followed by its HTML.
    val n = count(".eval-out:not(:empty)")
    enter(text)
    waitFor { (count(".eval-out:not(:empty)") > n).takeIf { it } }
    return page("var m = document.querySelectorAll('.eval-out'); m[m.length - 1].className + ' ' + m[m.length - 1].innerHTML") as String
  }

  // Searches depth-first: direct children that match come first, then the matches inside each
  // child container.
  private fun <T : Component> Container.find(type: Class<T>, test: (T) -> Boolean = { true }): List<T> =
    components.filterIsInstance(type).filter(test) + components.filterIsInstance<Container>().flatMap { it.find(type, test) }

  @Test
  fun `input is echoed, evaluated and printed in the style of its type, blank input is not run`() = withApp {
    loaded()
    // 1 + 2 prints 3 as a number token. The input is echoed as .eval-in, and the editor is emptied
    // afterwards.
    assertTrue(eval("1 + 2").endsWith("eval-out <span class=\"token ct-JS_DEBUG_NUMBER\"><span>3</span></span>"))
    assertEquals("1 + 2", all(".eval-in"))
    assertEquals("", onEdt { console.editorDocument.text })
    for ((input, style) in listOf("'s'" to "ct-JS_DEBUG_STRING", "true" to "ct-JS_DEBUG_KEYWORD", "undefined" to "ct-JS_DEBUG_KEYWORD", "({a: 1})" to "class=\"tree\"")) {
      assertTrue(eval(input).contains(style), input)
    }
    // An evaluation error is wrapped as an error-level message that contains ReferenceError.
    assertTrue(eval("x.y").let { it.startsWith("message-wrapper level-error") && it.contains("ct-ERROR_OUTPUT") && it.contains("ReferenceError") })
    enter("  ")
    Thread.sleep(500)
    // Six echoes remain: 1 + 2, the four typed values, and x.y. The blank input was not run, and
    // the editor keeps its spaces.
    assertEquals(6, count(".eval-in"))
    assertEquals("  ", onEdt { console.editorDocument.text })
  }

  @Test
  fun `paused, input runs in the frame and the console's context file is the paused file`() = withApp("app.js:3") {
    val position = pausedAt()
    // The console file's originalFile field is read by reflection. It is polled until it equals
    // the PSI of the paused file.
    val original = PsiFileImpl::class.java.getDeclaredField("originalFile").apply { isAccessible = true }
    eventually(PsiManager.getInstance(project).findFile(position.file)) { original.get(console.file) }
    // items and doubled resolve in the paused frame, and their lengths add up to 5.
    assertTrue(eval("items.length + doubled.length").contains("<span>5</span>"))
  }

  @Test
  fun `page console calls print at their level with a link to the call, URLs become browser links`() = withApp {
    loaded()
    // The app prints log, warn, info and info. The second class word of each message names its
    // level.
    assertEquals("level-log|level-warning|level-info|level-info", all(".log", "e.className.split(' ')[1]"))
    assertEquals("app.js:12|app.js:13|greet.js:3|greet.js:3", all(".log .message-link"))
    assertEquals("http://localhost:63342/app/index.html", all(".level-warning .browser-link"))
    // The third link is greet.js:3, and clicking it opens src/greet.js in an editor.
    page("document.querySelectorAll('.message-link')[2].click()")
    val greet = project.baseDir.findFileByRelativePath("src/greet.js")!!
    eventually(true) { FileEditorManager.getInstance(project).isFileOpen(greet) }
  }

  @Test
  fun `the message builder nests groups, applies ANSI colours and aligns an error's stack`() = withApp {
    loaded()
    // A builder for the page's VM. What it builds reaches the page only once print is called.
    val b = console.getMessageBuilder(vm)
    val app = "http://localhost:63342/app/app.js"
    b.groupStart("g", false)
    b.startMessage(ERROR_OUTPUT, null)
    // ESC[31m colours the text red until ESC[0m, and the rest keeps the error output colour.
    b.append("\u001b[31mred\u001b[0m plain", ERROR_OUTPUT)
    // Frame lines are zero-based, so 1 prints as app.js:2 and 10 as app.js:11. An empty function
    // name prints as (anonymous), and names are padded to one width.
    b.printStackTrace(ERROR_OUTPUT, StackTraceValue(listOf(CallFrameValue("total", "", app, 1, 0), CallFrameValue("", "", app, 10, 0))))
    // A frame whose URL is undefined adds no line, as the two-line expected trace shows.
    b.printStackTrace(ERROR_OUTPUT, StackTraceValue(listOf(CallFrameValue("f", "", "undefined", 1, 0))))
    b.endMessage()
    b.groupEnd()
    b.startMessage(NORMAL_OUTPUT, null)
    b.append("after")
    b.print(ConsolePrinter(console))
    // after is the last top-level message, so the group and its error must come before it.
    eventually("after") { all("#console > .message-wrapper:last-child") }
    assertEquals("g", all(".group-header"))
    assertEquals("total      \tapp.js:2\n(anonymous)\tapp.js:11\n", all(".group-body > .level-error > .trace"))
    assertEquals("red|rgb(205, 49, 49)| plain|rgb(204, 0, 0)", all(".group-body > .level-error > .token", "e.textContent + '|' + getComputedStyle(e).color"))
  }

  @Test
  fun `a printed object expands through the bridge, collapses, and its ellipsis asks for more`() = withApp {
    loaded()
    // Expands the first logged object's tree. Its children arrive through the bridge.
    page("document.querySelector('.log .tree-head').click()")
    eventually("name = \"order\"|items = Array(3)") { all(".log .children > .child") }
    // A 150-element array shows 100 elements plus an ellipsis row: 101 children, the last reading
    // 50 more.
    eval("(function () { var a = []; for (var i = 0; i < 150; i++) a.push(i); return a })()")
    val last = "var t = document.querySelectorAll('.eval-out .tree'); t = t[t.length - 1];"
    page("$last t.firstChild.click()")
    eventually("101 ... (50 more)") { page("$last t.lastChild.children.length + ' ' + t.lastChild.lastChild.textContent") }
    // Clicking the ellipsis loads the remaining 50, giving 150 children, the last being 149 = 149.
    page("$last t.lastChild.lastChild.firstChild.click()")
    eventually("150 149 = 149") { page("$last t.lastChild.children.length + ' ' + t.lastChild.lastChild.textContent") }
    // Collapsing the tree removes its children element entirely.
    page("$last t.firstChild.click()")
    assertEquals(0, count(".eval-out .children"))
  }

  @Test
  fun `the console tab's toolbar scrolls to the end, filters levels, clears, and soft wraps reach both views`() = withApp {
    loaded()
    // The toolbar's toggle buttons come in the order scroll to end, clear, filter. This
    // destructuring depends on that order.
    val (scroll, clear, filter) = onEdt { console.component.parent.let { it as Container }.find(JToolBar::class.java).single().find(JToggleButton::class.java) }
    // Scroll to end starts selected. Turning it off also clears the page's stick flag.
    eventually(true) { onEdt { scroll.isSelected } }
    onEdt { scroll.doClick() }
    assertFalse(console.historyView.isStickToEnd())
    eventually(false) { page("stick") }
    onEdt { filter.doClick() }
    // The filter popup is found as whichever showing window holds a checkbox labelled Log.
    val box = waitFor { onEdt { Window.getWindows().filter { it.isShowing }.flatMap { it.find(JCheckBox::class.java) { b -> b.text == "Log" } }.lastOrNull() } }
    onEdt { box.doClick() }
    eventually("none") { page("getComputedStyle(document.querySelector('.level-log')).display") }
    eventually(true) { onEdt { filter.isSelected } }
    val reset = onEdt { box.parent.let { it as Container }.find(JLabel::class.java).single() }
    // The reset label reacts only to mouse listeners, so a click event is delivered to them
    // directly. Afterwards log messages show again, Log is checked, and the filter button is
    // deselected.
    onEdt { reset.mouseListeners.forEach { it.mouseClicked(MouseEvent(reset, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) } }
    eventually("block") { page("getComputedStyle(document.querySelector('.level-log')).display") }
    assertTrue(onEdt { box.isSelected })
    eventually(false) { onEdt { filter.isSelected } }
    onEdt { clear.doClick() }
    eventually(0) { count(".message-wrapper") }
    // Turning soft wraps off reaches both the page, whose body gets class nowrap, and the input
    // editor.
    onEdt { console.SoftWrapsAction().let { it.setSelected(it.createEvent(console, "test"), false) } }
    eventually("nowrap") { page("document.body.className") }
    assertFalse(console.consoleEditor.settings.isUseSoftWraps())
  }

  @Test
  fun `find by its shortcut opens a search bar, matches are highlighted, Enter and Shift+Enter move`() = withApp {
    loaded()
    // ctrl F is looked up in the input map for when the console is an ancestor of the focused
    // component.
    onEdt { console.press("ctrl F") }
    val field = onEdt { (console.headerComponent as Container).find(JTextField::class.java).single() }
    // The search field reacts to key releases, so its listeners are called with KEY_RELEASED
    // events.
    fun key(code: Int, modifiers: Int = 0) = onEdt {
      field.keyListeners.forEach { it.keyReleased(KeyEvent(field, KeyEvent.KEY_RELEASED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)) }
    }
    onEdt { field.text = "hello" }
    // The release after setting the text runs the search, and both Hello messages match hello.
    key(KeyEvent.VK_O)
    eventually("Hello|Hello") { all(".find-hit") }
    // hit is the page's index of the current match. Enter moves it forward and Shift+Enter moves
    // it back.
    assertEquals(0, page("hit"))
    key(KeyEvent.VK_ENTER)
    eventually(1) { page("hit") }
    key(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK)
    eventually(0) { page("hit") }
    // The header's only checkbox. Clicking it leaves no hits for the lowercase query.
    onEdt { (console.headerComponent as Container).find(JCheckBox::class.java).single().doClick() }
    eventually(0) { count(".find-hit") }
    // Escape closes the search bar, and the console then has no header.
    key(KeyEvent.VK_ESCAPE)
    assertNull(console.headerComponent)
  }

  // The flush delay is set to one second through a system property. The outer finally clears it so
  // other tests keep the default.
  @Test
  fun `consoles load side by side, output waits for one flush and keeps its order, clear drops what is queued`() = try {
    System.setProperty("console.flush.delay.ms", "1000")
    withApp(run = false) {
      // A second session loads alongside this one. Both pages must define startMessage before
      // output is printed, and then the other session is stopped.
      val other = startApp(run = false)
      try {
        for (s in listOf(this, other)) waitFor { (s.page("typeof startMessage") == "function").takeIf { it } }
      }
      finally {
        other.session.stop()
      }
      console.print("a", NORMAL_OUTPUT)
      console.startMessage(MessageType.LOG, NORMAL_OUTPUT)
      console.print("b", NORMAL_OUTPUT)
      // Output is deferred, so the page stays empty right after printing. After the flush, a and b
      // appear in print order.
      assertTrue(console.hasDeferredOutput())
      assertEquals("", all(".message-wrapper"))
      eventually("a|b") { all(".message-wrapper") }
      assertFalse(console.hasDeferredOutput())
      console.print("lost", NORMAL_OUTPUT)
      // clear drops the queued line. After 1.5 seconds, past the one-second delay, the page is
      // still empty.
      console.clear()
      Thread.sleep(1500)
      assertEquals("", all(".message-wrapper"))
      // Output printed after a clear is flushed as usual.
      console.print("next", NORMAL_OUTPUT)
      eventually("next") { all(".message-wrapper") }
    }
  }
  finally {
    System.clearProperty("console.flush.delay.ms")
  }
}
