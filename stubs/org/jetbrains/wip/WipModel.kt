// Stand-in for the browser's debugger model: scripts, breakpoints, pauses, frames, values and the event map of the page.
package org.jetbrains.wip

import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import com.intellij.util.Url
import org.jetbrains.concurrency.Obsolescent
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.*
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.ValueType
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import java.util.TreeSet
import java.util.function.Consumer

class WipScript(id: String, url: Url, val source: String, vm: WipVm) : ScriptBase(id, url, 0, 0, source.count { it == '\n' }, vm) {
  override val length get() = source.length
  override val hasSourceURL = source.contains("//# sourceURL=")
  val sourceMappingURL = MAP_URL.findAll(source).lastOrNull()?.groupValues?.get(1)
  // 0-based lines that have code, filled when the script is compiled
  val lines = TreeSet<Int>()
  private val lineTexts = source.lines()

  fun lineOf(text: String, from: Int) = (from.coerceAtLeast(0) until lineTexts.size).firstOrNull { text in lineTexts[it] } ?: from

  fun columnAt(line: Int) = lineTexts.getOrNull(line)?.indexOfFirst { !it.isWhitespace() }?.coerceAtLeast(0) ?: 0
}

class WipScriptManager(vm: WipVm) : ScriptManagerBase<WipScript>(vm) {
  override fun getSource(script: Script): Promise<String> = resolvedPromise((script as WipScript).source)
}

class WipBreakpointManager(private val scriptManager: WipScriptManager) : BreakpointManagerBase<BreakpointBase>() {
  override fun createBreakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?, ignoreCount: Int) = BreakpointBase(target, line, column, condition, ignoreCount)

  override fun doSetBreakpoint(target: BreakpointTarget, url: Url?, breakpoint: BreakpointBase): Promise<Breakpoint> {
    scriptManager.scripts.forEach { resolve(breakpoint, it) }
    return resolvedPromise(breakpoint)
  }

  override fun doClearBreakpoint(breakpoint: BreakpointBase): Promise<*> = resolvedPromise(null)

  private fun matches(target: BreakpointTarget, script: WipScript) = when (target) {
    is BreakpointTarget.ScriptId -> target.script === script
    is BreakpointTarget.ScriptName -> target.name == script.url.toExternalForm() || target.name == script.url.toDecodedForm()
    is ScriptRegExpBreakpointTarget -> Regex(target.regExp).containsMatchIn(script.url.toExternalForm())
  }

  // a breakpoint on a line without code stands on the next line that has some
  private fun actualLine(breakpoint: Breakpoint, script: WipScript) = if (matches(breakpoint.target, script)) script.lines.ceiling(breakpoint.line) else null

  /**
   * Only lines are compared, so a breakpoint's column is ignored, while a browser can break at a
   * given column.
   */
  internal fun hits(breakpoint: Breakpoint, frame: WipVm.PageFrame) = actualLine(breakpoint, frame.script) == frame.line

  internal fun resolve(breakpoint: BreakpointBase, script: WipScript) {
    val line = actualLine(breakpoint, script) ?: return
    val location = Location(script, line, script.columnAt(line))
    breakpoint.actualLocations.add(location)
  }
}

class EventType<T>

class WipCommandProcessor(private val vm: WipVm) {
  private val eventMap = EventMap()

  fun send(request: Any) {
    // Only the CSS enable command has any effect; every other request is dropped, while a browser
    // answers each command.
    if (request is org.jetbrains.wip.protocol.css.Enable) vm.enableCss()
  }

  fun getEventMap() = eventMap

  internal fun deliver(type: EventType<*>, event: Any) = eventMap.deliver(type, event)

  // handlers run on the page's events thread, in the order the page sent the events; events nobody listens to are dropped
  inner class EventMap {
    private val handlers = HashMap<EventType<*>, MutableList<Consumer<Any>>>()

    fun addMulti(vararg types: EventType<*>, handler: Consumer<Any>) = vm.events.execute {
      for (type in types) {
        handlers.getOrPut(type) { ArrayList() }.add(handler)
      }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> add(type: EventType<T>, handler: Consumer<T>) = addMulti(type, handler = handler as Consumer<Any>)

    internal fun deliver(type: EventType<*>, event: Any) {
      handlers[type]?.forEach { it.accept(event) }
    }
  }
}

class WipSuspendContext(override val vm: WipVm, private val callFrames: List<WipCallFrame>, override val breakpointsHit: List<Breakpoint>) : SuspendContext<WipCallFrame> {
  override val topFrame get() = callFrames.firstOrNull()
  override val script get() = topFrame?.script
  override val frames: Promise<Array<CallFrame>> = resolvedPromise(callFrames.toTypedArray())
  override var methodReturnValue: Variable? = null
}

class WipCallFrame internal constructor(private val vm: WipVm, private val frame: WipVm.PageFrame, override val line: Int, override val column: Int) : CallFrame {
  val script: Script get() = frame.script
  override val functionName: String = frame.fn.functionName ?: ""
  override val evaluateContext = WipEvaluateContext(vm, frame)
  override var returnValue: Variable? = null
  override val variableScopes = vm.scopes(frame)
  override val receiverVariable get() = vm.onPage<Variable?> { VariableImpl("this", vm.value(frame.thisObj)) }
}

class WipScope(override val type: ScopeType, override val variablesHost: VariablesHost) : Scope {
  override val description: String? get() = null
}

class WipEvaluateContext internal constructor(private val vm: WipVm, private val frame: WipVm.PageFrame?) : EvaluateContext {
  override fun evaluate(expression: String, additionalContext: Map<String, Any>?, enableBreak: Boolean, project: Project?) = vm.evaluate(frame, expression)
}

// made on the page thread, where its properties are read too
class WipObjectValue(private val vm: WipVm, val obj: Scriptable) : ObjectValue {
  override val type = when (obj) {
    is BaseFunction -> ValueType.FUNCTION
    is NativeArray -> ValueType.ARRAY
    else -> ValueType.OBJECT
  }
  override val className: String = when (obj) {
    is BaseFunction -> "Function"
    else -> ((ScriptableObject.getProperty(obj, "constructor") as? BaseFunction)?.functionName)?.ifEmpty { null } ?: obj.className
  }
  override val valueString = when {
    obj is BaseFunction -> "function ${obj.functionName}()"
    obj is NativeArray -> "Array(${obj.length})"
    obj.className in setOf("Error", "Date", "RegExp") -> Context.toString(obj)
    else -> className
  }
  /**
   * Counted from Rhino's enumerable own ids, so an object with only non-enumerable properties
   * reports none, while a browser would still list them.
   */
  private val hasProperties = if (obj.ids.isEmpty()) ThreeState.NO else ThreeState.YES

  override fun hasProperties() = hasProperties

  override val properties get() = vm.onPage<List<Variable>> { vm.variables(obj) }

  override fun getProperties(names: List<String>, evaluateContext: EvaluateContext, obsolescent: Obsolescent) = vm.onPage<List<Variable>> { vm.variables(obj, names) }

  override fun toString() = valueString
}
