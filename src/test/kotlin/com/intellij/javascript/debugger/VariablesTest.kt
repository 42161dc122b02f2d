/*
 * Checks what the variables view builds from a paused frame: locals and their text, object
 * presentation, navigation and inline data for declarations, script files, return values and step
 * filters. The IDE's callback interfaces become blocking calls: await hands a new AsyncPromise to
 * the callback, which completes it, and get waits up to 20 seconds. Tests pause either the sample
 * app through withApp or a four-file page written to a temporary folder through withPage. Settings
 * and registry values they change are put back in finally blocks.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.javascript.debugger.settings.CustomObjectPresentationState
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.javascript.debugger.settings.SteppingFilter
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ThreeState
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.*
import example.Started
import example.start
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.PrimitiveValue
import org.jetbrains.debugger.values.ValueType
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.swing.Icon

/**
 * Waits at most 20 seconds; the !! fails the test when the promise resolves to null.
 */
private fun <T> Promise<T>.get() = blockingGet(20, TimeUnit.SECONDS)!!

private fun <T> await(block: (AsyncPromise<T>) -> Unit) = AsyncPromise<T>().also(block).get()

// what the variables tree would show: a container's children, a value's text
private fun children(container: XValueContainer): List<XNamedValue> = await { result ->
  val list = ArrayList<XNamedValue>()
  // Children may arrive over several addChildren calls. They accumulate until the call marked last
  // resolves the promise, and an error message rejects it.
  container.computeChildren(object : XCompositeNode {
    override fun addChildren(children: XValueChildrenList, last: Boolean) {
      list.addAll(children.values)
      if (last) result.setResult(list)
    }
    override fun tooManyChildren(remaining: Int) {}
    override fun setErrorMessage(errorMessage: String) = result.setError(errorMessage)
    override fun isObsolete() = false
  })
}

private fun text(value: XValue): String = await { result ->
  value.computePresentation(object : XValueNode {
    // Either overload resolves with the value's text: the rendered presentation or the plain value
    // string.
    override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) =
      presentation.renderValue { result.setResult(it) }
    override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) = result.setResult(value)
    override fun isObsolete() = false
  }, XValuePlace.TREE)
}

/**
 * Throws when no child has the name, which fails the test.
 */
private fun List<XNamedValue>.named(name: String) = first { it.name == name }

private fun position(value: XValue): XSourcePosition = await { result ->
  value.computeSourcePosition(object : XNavigatable {
    // A null position resolves the promise with null, which then fails at the !! in get.
    override fun setSourcePosition(sourcePosition: XSourcePosition?) = result.setResult(sourcePosition)
  })
}

// the inline data answer and the lines it offered
private fun inline(value: XValue, lines: Int = 0): Pair<ThreeState, List<Int>> {
  // Positions may be offered from other threads, hence the concurrent list and the sorting. The
  // wait ends once the given count is reached, which happens at once for 0.
  val offered = CopyOnWriteArrayList<Int>()
  val answer = value.computeInlineDebuggerData(object : XInlineDebuggerDataCallback() {
    override fun computed(position: XSourcePosition?) { offered.add(position!!.line) }
  })
  waitFor { offered.takeIf { it.size >= lines } }
  return answer to offered.sorted()
}

/**
 * A bare value for building variables by hand; properties and getProperties throw, so any path
 * that reads them fails the test.
 */
private fun objectValue(type: ValueType, className: String?, valueString: String) = object : ObjectValue {
  override val type = type
  override val valueString = valueString
  override val className = className
  override val properties get() = error("unused")
  override fun hasProperties() = ThreeState.NO
  override fun getProperties(names: List<String>, evaluateContext: org.jetbrains.debugger.EvaluateContext, obsolescent: Obsolescent) = error("unused")
}

private val settings get() = JavaScriptDebuggerSettings.getInstance()

private const val PAGE = """function Point(x) {
  this.x = x;
  this[".hidden"] = 0;
}
Point.prototype.move = function (d) {
  var moved = this.x + d;
  try { moved += twice(0); } catch (err) {
    moved = err;
  }
  return moved;
};
function nothing() {
}
var p = new Point(1);
var m = p.move(2);
nothing();
var t = twice(m) + thrice(m);
twice(t);
"""

class VariablesTest {
  @TempDir lateinit var dir: Path

  // a page with a method, a library script (under node_modules) and another script
  private fun withPage(breakpoint: String, test: Started.() -> Unit) {
    // node_modules must exist before lib.js is written, as writeString creates no folders. The
    // script tags list lib, other and page in that order.
    Files.createDirectories(dir.resolve("node_modules"))
    mapOf("index.html" to "<script src='node_modules/lib.js'></script><script src='other.js'></script><script src='page.js'></script>",
          "node_modules/lib.js" to "function twice(n) {\n  return n * 2;\n}\n", "other.js" to "function thrice(n) {\n  return n * 3;\n}\n",
          "page.js" to PAGE).forEach { (path, text) -> Files.writeString(dir.resolve(path), text) }
    val started = start(dir.toString(), "index.html", listOf(breakpoint))
    try {
      started.test()
    }
    finally {
      started.session.stop()
    }
  }

  /**
   * Throws when no frame is current or the frame is not a CallFrameView.
   */
  private val Started.frame get() = session.currentStackFrame as CallFrameView

  @Test
  fun `the frame shows its locals through a member filter from the function's source, cached until resumed`() = withApp("app.js:3") {
    pausedAt()
    val variables = children(frame)
    assertEquals(listOf("this", "items", "doubled", "sum", "i", "Global"), variables.map { it.name })
    assertEquals(listOf("Array(3)", "Array(2)", "undefined"), variables.subList(1, 4).map(::text))
    val support = process.debuggerViewSupport
    val local = (variables.named("sum") as VariableView).parent
    val filter = support.getMemberFilter(local)
    assertTrue(filter.get() is MemberFilterVisitor)
    // The same filter object is returned while paused; after a step and a new pause, a fresh one
    // is expected.
    assertSame(filter, support.getMemberFilter(local))
    session.stepOver(false)
    pausedAt()
    assertNotSame(filter, support.getMemberFilter(local))
  }

  @Test
  fun `objects are presented by class, chosen properties or node text, and errors of used references read as undefined`() = withApp("app.js:3") {
    pausedAt()
    val global = children(children(frame).named("Global"))
    assertEquals("function total()", text(global.named("total")))
    val order = global.named("order")
    assertEquals("Object", text(order))
    settings.objectPresentation = CustomObjectPresentationState(true, listOf("name"))
    try {
      assertEquals("{name: \"order\"}", text(order))
    }
    finally {
      settings.objectPresentation = CustomObjectPresentationState()
    }
    // A NODE value built by hand is shown by its value string "body", not by its class name.
    val node = VariableView(VariableImpl("node", objectValue(ValueType.NODE, "HTMLBodyElement", "body")), order as VariableView)
    assertEquals("body", text(node))
    val support = process.debuggerViewSupport
    fun thrown(expression: String) = frame.evaluateContext.evaluate(expression).get().also { assertTrue(it.wasThrown) }.value
    // A ReferenceError from an unknown name and a TypeError from reading a property of null become
    // undefined. The syntax error of "(" is returned unchanged.
    assertSame(PrimitiveValue.UNDEFINED, support.transformErrorOnGetUsedReferenceValue(thrown("missing"), null))
    assertSame(PrimitiveValue.UNDEFINED, support.transformErrorOnGetUsedReferenceValue(thrown("null.x"), null))
    val syntaxError = thrown("(")
    assertSame(syntaxError, support.transformErrorOnGetUsedReferenceValue(syntaxError, null))
  }

  @Test
  fun `a local variable navigates to its declaration and offers it as inline data`() = withApp("app.js:3") {
    pausedAt()
    val variables = children(frame)
    val sum = variables.named("sum")
    assertTrue(sum.canNavigateToSource())
    assertEquals(2, position(sum).line)
    assertEquals(ThreeState.YES to listOf(2), inline(sum, 1))
    assertEquals(ThreeState.NO to emptyList<Int>(), inline(children(variables.named("Global")).named("total")))
    // A variable with the same name and parent but an empty object value is expected to offer
    // nothing.
    val empty = VariableView(VariableImpl("sum", objectValue(ValueType.OBJECT, null, "")), (sum as VariableView).parent)
    assertEquals(ThreeState.NO to emptyList<Int>(), inline(empty))
  }

  @Test
  fun `a method frame shows this and the declared variables the VM does not report`() = withPage("page.js:6") {
    pausedAt()
    val variables = children(frame)
    assertEquals(listOf("this", "d", "moved", "err", "Global"), variables.map { it.name })
    assertEquals("Point", text(variables[0]))
    assertEquals(listOf("x"), children(variables[0]).map { it.name })
    val err = variables.named("err")
    assertTrue(err.canNavigateToSource())
    assertEquals(6, position(err).line)
    assertEquals(ThreeState.YES to listOf(6, 7), inline(err, 2))
    // The receiver is expected to show as Point with this registry key on as well as off.
    Registry.values["js.debugger.use.vm.receiver"] = "true"
    try {
      assertEquals("Point", text(children(frame).named("this")))
    }
    finally {
      Registry.values["js.debugger.use.vm.receiver"] = "false"
    }
  }

  @Test
  fun `a script's file is its project file, else its VM content recorded as resolved`() = withPage("page.js:6") {
    pausedAt()
    val scripts = ArrayList<Script>()
    process.vm!!.scriptManager.forEachScript { scripts.add(it) }
    val support = process.debuggerViewSupport
    // scripts.last() is taken as page.js and scripts[1] as other.js, relying on scripts being
    // visited in the page's tag order.
    assertEquals(dir.resolve("page.js").toString(), support.getFileByUrlOrVmSource(scripts.last(), true).get().path)
    // the other script's file no longer matches it
    Files.writeString(dir.resolve("other.js"), "\n".repeat(9))
    val other = scripts[1]
    val file = support.getFileByUrlOrVmSource(other, true).get()
    assertTrue(file is VmScriptFile)
    // Once the file no longer matches, a VmScriptFile is made and recorded, so findFile returns
    // that same object.
    assertSame(file, process.findFile(other))
  }

  @Test
  fun `stepping over a call shows its return value when watched`() {
    settings.isWatchReturnValues = true
    try {
      withPage("page.js:15") {
        pausedAt()
        session.stepOver(false)
        assertEquals(15, pausedAt().line)
        assertEquals("3", text(children(frame).named("Return value")))
        session.stepOver(false)
        pausedAt()
        assertTrue(children(frame).none { it.name == "Return value" })
        process.returnValueManager.enable(false)
        session.stepOver(false)
        pausedAt()
        assertTrue(children(frame).none { it.name == "Return value" })
      }
    }
    finally {
      settings.isWatchReturnValues = false
    }
  }

  @Test
  fun `step into does not stop in a library script or a filtered one`() = withPage("page.js:17") {
    // The pattern covers other.js, which holds thrice. lib.js sits under node_modules and is
    // skipped as library code while that setting stays on.
    settings.steppingFilters = mutableListOf(SteppingFilter(true, "*/other.js"))
    JavaScriptDebuggerSettings.onSettingsChanged(false, true)
    try {
      pausedAt()
      val lines = (1..3).map { session.stepInto(); pausedAt().let { it.file.name + ":" + it.line } }
      assertEquals(listOf("page.js:16", "page.js:16", "page.js:17"), lines)
      settings.isDoNotStepIntoLibraryCode = false
      session.stepInto()
      assertEquals("lib.js", pausedAt().file.name)
      session.stepOut()
      assertEquals("page.js:17", pausedAt().let { it.file.name + ":" + it.line })
    }
    finally {
      settings.isDoNotStepIntoLibraryCode = true
      settings.steppingFilters = mutableListOf()
      JavaScriptDebuggerSettings.onSettingsChanged(false, true)
    }
  }
}
