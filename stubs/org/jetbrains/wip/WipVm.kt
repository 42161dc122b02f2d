// Stand-in for the browser: one page of the project, its scripts run in-process by Rhino under a debugger.
package org.jetbrains.wip

import com.intellij.openapi.project.Project
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.socketConnection.ConnectionStatus
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.*
import org.jetbrains.debugger.connection.ConnectionState
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.values.PrimitiveValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.wip.protocol.css.CSSStyleSheetHeader
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.page.Frame
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData
import org.jetbrains.wip.protocol.runtime.CallFrameValue
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.StackTraceValue
import org.mozilla.javascript.*
import org.mozilla.javascript.debug.DebugFrame
import org.mozilla.javascript.debug.DebuggableScript
import org.mozilla.javascript.debug.Debugger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.IdentityHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Every event names this one frame; iframes, which a browser loads and reports, are never read.
 */
private const val FRAME_ID = "1"
/**
 * Only scripts with a src are run; a browser also runs inline script bodies, which are ignored
 * here.
 */
private val SCRIPT_SRC = Regex("""<script\b[^>]*\bsrc\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
private val LINK = Regex("""<link\b[^>]*>""", RegexOption.IGNORE_CASE)
private val HREF = Regex("""\bhref\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
internal val MAP_URL = Regex("""[#@]\s*sourceMappingURL=([^\s*]+)""")

// on entry a function reports its declaration line (1-based) before a first statement on a later line; a browser stops at
// that statement, so the declaration line is neither a pause nor a line with code of the function
private val DebuggableScript.declarationLine get() = lineNumbers.takeIf { isFunction && it.size > 1 }?.min()

// thrown through the running scripts when the page reloads or closes
private class Abort : Error()

class WipVm(val project: Project, pagePath: String) : Vm {
  private val root: Path = Paths.get(project.basePath)
  private val page: Path = root.resolve(pagePath).normalize()
  val pageUrl: Url = urlOf(page)
  val connection = object : VmConnection<WipVm>() {
    override val vm get() = this@WipVm
    override fun detachAndClose(): Promise<*> {
      alive = false
      reload()
      state = ConnectionState(ConnectionStatus.DISCONNECTED)
      return resolvedPromise(null)
    }
  }
  val commandProcessor = WipCommandProcessor(this)
  override val debugListener get() = connection.dispatcher
  override val scriptManager = WipScriptManager(this)
  override val breakpointManager = WipBreakpointManager(scriptManager)
  override val evaluateContext = WipEvaluateContext(this, null)
  override val suspendContextManager = object : SuspendContextManager<WipCallFrame> {
    override val context get() = paused
    override fun suspend(): Promise<*> = resolvedPromise(null).also { suspendRequested = true }
    // a request made in one pause resumes no later one: tasks left queued when the page reloads run in the next load
    override fun continueVm(stepAction: StepAction, stepCount: Int) = paused.let { context -> onPage { if (paused === context) resume(stepAction) } }
  }

  private val tasks = LinkedBlockingQueue<Runnable>()
  internal val events = Executors.newSingleThreadExecutor(daemons("page events"))
  // promises of page requests complete here, so their callbacks may wait for the page or its events
  private val callbacks = Executors.newCachedThreadPool(daemons("page callbacks"))
  @Volatile private var alive = true
  @Volatile private var abort = false
  @Volatile private var suspendRequested = false
  @Volatile private var paused: WipSuspendContext? = null
  private lateinit var cx: Context
  private lateinit var global: ScriptableObject
  private val stack = ArrayList<PageFrame>()
  private val compiled = IdentityHashMap<DebuggableScript, WipScript>()
  private var compiling: WipScript? = null
  private var scriptIds = 0
  private var sheetIds = 0
  // the step in progress: its kind, the frame and line it started from, and the stack depth then
  private var step: StepAction? = null
  private var stepFrame: PageFrame? = null
  private var stepLine = -1
  private var stepDepth = 0
  private var lastReturn: Variable? = null
  // touched on the events thread only
  private var sheets: List<Pair<String, String?>>? = null
  private var cssEnabled = false

  init {
    connection.state = ConnectionState(ConnectionStatus.CONNECTED)
  }

  fun start() {
    thread(name = "page", isDaemon = true) {
      cx = Context.enter()
      cx.optimizationLevel = -1
      // Rhino at ES6 level runs the scripts; syntax it lacks fails to compile and is reported as
      // uncaught, though a browser would run it.
      cx.languageVersion = Context.VERSION_ES6
      cx.isGeneratingDebug = true
      cx.setDebugger(debugger, null)
      var first = true
      while (alive) {
        try {
          if (!first) navigated()
          first = false
          load()
          while (true) runTask(tasks.take())
        }
        catch (e: Abort) {
          abort = false
        }
      }
      Context.exit()
    }
  }

  fun reload() {
    abort = true
    tasks.put(Runnable {})
  }

  private fun daemons(name: String) = ThreadFactory { Thread(it, name).apply { isDaemon = true } }

  // Files come from the project directory, not over HTTP as in a browser; a missing script is
  // skipped with no error.
  private fun read(file: Path) = if (Files.isRegularFile(file)) Files.readString(file) else null

  private fun urlOf(file: Path) = Urls.newFromEncoded("http://localhost:63342/${project.name}/" + root.relativize(file).joinToString("/"))

  private fun resolve(ref: String): Path =
    (if (ref.startsWith("/")) root.resolve(ref.removePrefix("/${project.name}/").removePrefix("/")) else page.parent.resolve(ref)).normalize()

  private fun navigated() {
    emit(FrameNavigatedEventData.TYPE, FrameNavigatedEventData(Frame(FRAME_ID)))
    fire { scriptManager.clearScripts(); debugListener.navigated(pageUrl.toExternalForm()) }
  }

  private fun load() {
    stack.clear()
    compiled.clear()
    step = null
    val html = read(page) ?: ""
    val links = LINK.findAll(html).map { it.value }.filter { it.contains("stylesheet", true) }.mapNotNull { HREF.find(it) }
      .map { resolve(it.groupValues[1]) }.map { urlOf(it).toExternalForm() to MAP_URL.findAll(read(it) ?: "").lastOrNull()?.groupValues?.get(1) }
      .toList()
    events.execute { sheets = links; if (cssEnabled) addSheets() }
    // Only the standard built-ins and console exist: no window, document, DOM or timers as in a
    // browser, so no value gets type NODE.
    global = cx.initStandardObjects()
    ScriptableObject.defineProperty(global, "console", console(), ScriptableObject.DONTENUM)
    for (src in SCRIPT_SRC.findAll(html)) {
      val file = resolve(src.groupValues[1])
      val script = WipScript("${++scriptIds}", urlOf(file), read(file) ?: continue, this)
      val code = try {
        compiling = script
        cx.compileString(script.source, script.url.toExternalForm(), 1, null)
      }
      catch (e: RhinoException) {
        uncaught(e)
        continue
      }
      finally {
        compiling = null
      }
      val known = breakpointManager.breakpoints.toList()
      await(fire { scriptManager.addScript(script, script.sourceMappingURL) })
      known.forEach { breakpointManager.resolve(it, script) }
      try {
        code.exec(cx, global)
      }
      catch (e: RhinoException) {
        uncaught(e)
      }
      stack.clear()
      step = null
    }
  }

  internal fun enableCss() = events.execute {
    cssEnabled = true
    if (sheets != null) addSheets()
  }

  // on the events thread: the sheets are announced at once
  private fun addSheets() = sheets!!.forEach { (url, map) ->
    commandProcessor.deliver(StyleSheetAddedEventData.TYPE, StyleSheetAddedEventData(CSSStyleSheetHeader("${++sheetIds}", url, map, FRAME_ID)))
  }

  private fun <T> emit(type: EventType<T>, event: T) = events.execute { commandProcessor.deliver(type, event as Any) }

  private fun fire(block: () -> Unit): Future<*> = events.submit(block)

  // the page thread waits for the listeners, serving requests meanwhile
  private fun await(future: Future<*>) {
    while (!future.isDone) tasks.poll(10, TimeUnit.MILLISECONDS)?.let { runTask(it) }
  }

  private fun runTask(task: Runnable) {
    cx.setDebugger(null, null)
    try {
      task.run()
    }
    finally {
      cx.setDebugger(debugger, null)
    }
    if (abort) throw Abort()
  }

  internal fun <T> onPage(block: () -> T): Promise<T> {
    val promise = AsyncPromise<T>()
    tasks.put(Runnable {
      val result = runCatching(block)
      callbacks.execute { result.fold({ promise.setResult(it) }, { promise.setError(it) }) }
    })
    return promise
  }

  private fun console(): Scriptable {
    // Only these console methods exist; others a browser has, like debug, table or assert, are
    // undefined.
    val console = cx.newObject(global)
    for ((name, type) in listOf("log" to "log", "info" to "info", "warn" to "warning", "error" to "error", "group" to "startGroup",
                                "groupCollapsed" to "startGroupCollapsed", "groupEnd" to "endGroup")) {
      ScriptableObject.putProperty(console, name, object : BaseFunction() {
        override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any {
          val trace = stack.asReversed().map { CallFrameValue(it.fn.functionName ?: "", it.script.id, it.script.url.toExternalForm(), it.line, it.script.columnAt(it.line)) }
          emit(ConsoleAPICalledEventData.TYPE, ConsoleAPICalledEventData(type, args.map { value(it) }, StackTraceValue(trace)))
          return Undefined.instance
        }
      })
    }
    return console
  }

  private fun uncaught(e: RhinoException) {
    val trace = e.scriptStack.map {
      CallFrameValue(it.functionName ?: "", scriptManager.findScriptByUrl(it.fileName)?.id ?: "", it.fileName, it.lineNumber - 1, 0)
    }
    val message = (e as? JavaScriptException)?.value?.let { Context.toString(it) } ?: e.message
    // An uncaught error arrives as a console error call prefixed with Uncaught, every frame at
    // column 0; a browser sends an exceptionThrown event instead.
    emit(ConsoleAPICalledEventData.TYPE, ConsoleAPICalledEventData("error", listOf(PrimitiveValue(ValueType.STRING, "Uncaught $message")), StackTraceValue(trace)))
  }

  internal fun value(o: Any?): Value = when (o) {
    null -> PrimitiveValue.NULL
    is Undefined -> PrimitiveValue.UNDEFINED
    is Boolean -> PrimitiveValue(ValueType.BOOLEAN, o.toString())
    is java.math.BigInteger -> PrimitiveValue(ValueType.BIGINT, "${o}n")
    is Number -> PrimitiveValue(ValueType.NUMBER, ScriptRuntime.toString(o))
    is CharSequence -> PrimitiveValue(ValueType.STRING, o.toString())
    is Symbol -> PrimitiveValue(ValueType.SYMBOL, o.toString())
    is Scriptable -> WipObjectValue(this, o)
    else -> PrimitiveValue(ValueType.STRING, o.toString())
  }

  // Only Rhino's enumerable own ids are listed and no prototype entry is added, while a browser
  // also lists non-enumerable own properties and the prototype.
  internal fun variables(o: Scriptable, names: List<Any> = o.ids.toList()) =
    names.filter { it != "arguments" && (if (it is Int) o.has(it, o) else o.has(it.toString(), o)) }
      .map { VariableImpl(it.toString(), value(if (it is Int) ScriptableObject.getProperty(o, it) else ScriptableObject.getProperty(o, it.toString()))) }

  internal fun scopes(frame: PageFrame): List<Scope> {
    val result = ArrayList<Scope>()
    var scope: Scriptable? = frame.scope
    while (scope != null) {
      val type = if (scope === global) ScopeType.GLOBAL else if (result.isEmpty()) ScopeType.LOCAL else ScopeType.CLOSURE
      val host = scope
      result.add(WipScope(type, object : VariablesHost {
        override fun getVariables() = onPage<List<Variable>> { variables(host) }
      }))
      scope = scope.parentScope
    }
    return result
  }

  internal fun evaluate(frame: PageFrame?, expression: String) = onPage {
    try {
      EvaluateResult(value((cx.compileString(expression, "evaluate", 1, null) as Callable).call(cx, frame?.scope ?: global, frame?.thisObj ?: global, emptyArray())))
    }
    catch (e: JavaScriptException) {
      EvaluateResult(value(e.value), true)
    }
    catch (e: EcmaError) {
      EvaluateResult(value(cx.newObject(global, e.name, arrayOf(e.errorMessage))), true)
    }
    catch (e: RhinoException) {
      EvaluateResult(value(cx.newObject(global, "SyntaxError", arrayOf(e.details()))), true)
    }
  }

  private fun resume(action: StepAction) {
    if (paused == null) return
    step = if (action == StepAction.CONTINUE) null else action
    stepFrame = stack.lastOrNull()
    stepLine = stepFrame?.line ?: -1
    stepDepth = stack.size
    lastReturn = null
    paused = null
  }

  private fun pause(hit: List<Breakpoint>) {
    if (abort) throw Abort()
    suspendRequested = false
    // A frame's column is the first non-blank one of its line, where a browser gives the paused
    // statement's column.
    val frames = stack.asReversed().map { WipCallFrame(this, it, it.line, it.script.columnAt(it.line)) }
    frames.firstOrNull()?.returnValue = lastReturn
    step = null
    lastReturn = null
    val context = WipSuspendContext(this, frames, hit)
    paused = context
    fire { debugListener.suspended(this, context) }
    try {
      while (paused === context) runTask(tasks.take())
    }
    finally {
      paused = null
      fire { debugListener.resumed(this) }
    }
  }

  private fun onLine(frame: PageFrame, newLine: Boolean) {
    if (abort) throw Abort()
    val hit = if (newLine) breakpointManager.breakpoints.filter { it.enabled && breakpointManager.hits(it, frame) && conditionHolds(it, frame) } else emptyList()
    // Steps stop only on another line or frame, so later statements on the same line are passed
    // over, unlike a browser, which steps by statement.
    val stepDone = when (step) {
      null, StepAction.CONTINUE -> false
      else -> (frame !== stepFrame || frame.line != stepLine) && when (step) {
        StepAction.IN -> true
        StepAction.OVER -> stack.size <= stepDepth
        else -> stack.size < stepDepth
      }
    }
    if (hit.isNotEmpty() || stepDone || suspendRequested) pause(hit)
  }

  private fun conditionHolds(breakpoint: Breakpoint, frame: PageFrame): Boolean {
    val condition = breakpoint.condition
    if (condition.isNullOrBlank()) return true
    cx.setDebugger(null, null)
    return try {
      Context.toBoolean((cx.compileString(condition, "condition", 1, null) as Callable).call(cx, frame.scope, frame.thisObj, emptyArray()))
    }
    catch (e: RhinoException) {
      false
    }
    finally {
      cx.setDebugger(debugger, null)
    }
  }

  private fun onExit(frame: PageFrame, byThrow: Boolean, result: Any?) {
    val index = stack.lastIndexOf(frame)
    if (index >= 0) while (stack.size > index) stack.removeAt(stack.size - 1)
    val action = step ?: return
    if (stack.isEmpty()) {
      step = null
      return
    }
    if (abort || byThrow) return
    if (frame.fn.isFunction) lastReturn = VariableImpl("Return value", value(result))
    // A step in or over leaving a function pauses in the caller, return value on its frame; a
    // browser first stops at the function's end.
    if (action == StepAction.IN || stack.size < stepDepth) pause(emptyList())
  }

  private val debugger = object : Debugger {
    override fun handleCompilationDone(cx: Context, fn: DebuggableScript, source: String?) {
      val script = compiling ?: return
      if (fn.sourceName != script.url.toExternalForm()) return
      compiled[fn] = script
      fn.lineNumbers.filter { it != fn.declarationLine }.forEach { script.lines.add(it - 1) }
    }

    override fun getFrame(cx: Context, fn: DebuggableScript): DebugFrame? = compiled[fn]?.let { PageFrame(it, fn) }
  }

  internal inner class PageFrame(val script: WipScript, val fn: DebuggableScript) : DebugFrame {
    var scope: Scriptable? = null
    var thisObj: Scriptable? = null
    var line = -1

    override fun onEnter(cx: Context, activation: Scriptable, thisObj: Scriptable?, args: Array<Any?>) {
      scope = activation
      this.thisObj = thisObj
      stack.add(this)
    }

    override fun onLineChange(cx: Context, lineNumber: Int) {
      val newLine = lineNumber - 1 != line
      val declaration = line == -1 && lineNumber == fn.declarationLine
      line = lineNumber - 1
      if (!declaration) onLine(this, newLine)
    }

    /**
     * Exceptions never pause the page here, unlike a browser asked to pause on them.
     */
    override fun onExceptionThrown(cx: Context, ex: Throwable) {}

    override fun onExit(cx: Context, byThrow: Boolean, resultOrException: Any?) = onExit(this, byThrow, resultOrException)

    // the statement reports no line of its own
    override fun onDebuggerStatement(cx: Context) {
      line = script.lineOf("debugger", line)
      pause(emptyList())
    }
  }
}
