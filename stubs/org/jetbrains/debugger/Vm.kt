// Stand-in for the IDE's debugger VM model: the VM, its scripts, frames, scopes, variables and evaluation.
package org.jetbrains.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.util.Url
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.debugger.values.Value
import java.util.Collections

interface Vm {
  val debugListener: DebugEventListener
  val scriptManager: ScriptManager
  val breakpointManager: BreakpointManager
  val suspendContextManager: SuspendContextManager<out CallFrame>
  val evaluateContext: EvaluateContext?
}

interface Script : UserDataHolderEx {
  val url: Url
  val line: Int
  val column: Int
  val endLine: Int
  val length: Int
  var sourceMap: SourceMap?
  val hasSourceURL: Boolean
  val vm: Vm
}

abstract class ScriptBase(val id: String, override val url: Url, override val line: Int, override val column: Int, override val endLine: Int, override val vm: Vm) : UserDataHolderBase(), Script {
  override val length: Int get() = -1
  override val hasSourceURL: Boolean get() = false
  @Volatile override var sourceMap: SourceMap? = null
}

fun isSpecial(url: Url): Boolean = !url.isInLocalFileSystem && url.scheme !in setOf("http", "https", "file", "webpack")

interface ScriptManager {
  fun forEachScript(scriptProcessor: (Script) -> Boolean)
  fun findScriptByUrl(rawUrl: String): Script?
  fun findScriptByUrl(url: Url): Script?
  fun findScriptById(id: String): Script?
  fun getSource(script: Script): Promise<String>
}

abstract class ScriptManagerBase<S : ScriptBase>(private val vm: Vm) : ScriptManager {
  private val idToScript = Collections.synchronizedMap(LinkedHashMap<String, S>())
  val scripts: List<S> get() = synchronized(idToScript) { idToScript.values.toList() }

  fun addScript(script: S, sourceMapUrl: String?) {
    idToScript[script.id] = script
    vm.debugListener.scriptAdded(vm, script, sourceMapUrl)
  }

  fun clearScripts() {
    idToScript.clear()
    vm.debugListener.scriptsCleared()
  }

  override fun forEachScript(scriptProcessor: (Script) -> Boolean) {
    for (script in scripts) if (!scriptProcessor(script)) break
  }

  override fun findScriptByUrl(rawUrl: String) = scripts.firstOrNull { it.url.toExternalForm() == rawUrl || it.url.toDecodedForm() == rawUrl }

  override fun findScriptByUrl(url: Url) = scripts.firstOrNull { it.url == url }

  override fun findScriptById(id: String) = idToScript[id]
}

enum class StepAction { CONTINUE, IN, OUT, OVER }

interface SuspendContextManager<C : CallFrame> {
  val context: SuspendContext<C>?
  fun suspend(): Promise<*>
  fun continueVm(stepAction: StepAction, stepCount: Int): Promise<*>
}

interface SuspendContext<C : CallFrame> {
  val vm: Vm
  val script: Script?
  val topFrame: C?
  val frames: Promise<Array<CallFrame>>
  var methodReturnValue: Variable?
  val breakpointsHit: List<Breakpoint>
}

interface CallFrame {
  val variableScopes: List<Scope>
  val evaluateContext: EvaluateContext
  val line: Int
  val column: Int
  val functionName: String?
  val returnValue: Variable?
  val receiverVariable: Promise<Variable?>
}

enum class ScopeType { GLOBAL, LOCAL, CLOSURE, CATCH }

interface VariablesHost {
  fun getVariables(): Promise<List<Variable>>
}

interface Scope {
  val type: ScopeType
  val description: String?
  val variablesHost: VariablesHost
}

interface Variable {
  val name: String
  val value: Value?
}

open class VariableImpl(override val name: String, override val value: Value?) : Variable

interface EvaluateContext {
  fun evaluate(expression: String, additionalContext: Map<String, Any>? = null, enableBreak: Boolean = false, project: Project? = null): Promise<EvaluateResult>
}

class EvaluateResult(val value: Value, val wasThrown: Boolean = false)

data class Location(val url: Url, val line: Int, val column: Int, val script: Script? = null) {
  constructor(script: Script, line: Int, column: Int) : this(script.url, line, column, script)
}
