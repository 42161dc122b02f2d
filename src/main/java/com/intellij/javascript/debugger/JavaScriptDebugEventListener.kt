/*
 * Connects a JavaScript VM's events to the IDE debug session. JavaScriptBreakpointHandler and
 * setIdeBreakpoint push IDE line breakpoints to the VM through the process's line breakpoint
 * manager, and resetBreakpoints clears them and sets them all again. JavaScriptDebugEventListener
 * reacts to script, navigation, pause and exit events. A loaded script gets its source map and the
 * breakpoints that map makes placeable. A pause becomes a JavaScriptSuspendContext of frame views
 * for the session, unless a step is skipped. computeSourceInfo turns a VM line and column into a
 * source location, preferring the source map. For a WipVm, page console calls become console
 * messages.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.breakpoints.JavaScriptLineBreakpointProperties
import com.intellij.javascript.debugger.console.ConsolePrinter
import com.intellij.javascript.debugger.scripts.createVmFile
import com.intellij.javascript.debugger.scripts.getVmFile
import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.javascript.debugger.sourcemap.*
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.*
import org.jetbrains.debugger.*
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.wip.WipCallFrame
import org.jetbrains.wip.WipCssManager
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData

internal class JavaScriptBreakpointHandler(private val process: JavaScriptDebugProcess<*>) :
  XBreakpointHandler<XLineBreakpoint<JavaScriptLineBreakpointProperties>>(JavaScriptBreakpointType::class.java) {
  override fun registerBreakpoint(breakpoint: XLineBreakpoint<JavaScriptLineBreakpointProperties>) {
    // With no VM yet, nothing is sent.
    process.vm?.let { setIdeBreakpoint(process, it, breakpoint) }
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<JavaScriptLineBreakpointProperties>, temporary: Boolean) {
    // The temporary flag plays no part; the breakpoint is removed from every VM it was set in.
    process.lineBreakpointManager.removeBreakpoint(breakpoint)
  }
}

// VM breakpoints where breakpoint maps to now (mapped ones follow when a map loads)
private fun setIdeBreakpoint(process: JavaScriptDebugProcess<*>, vm: Vm, breakpoint: XLineBreakpoint<*>) {
  // Disabled breakpoints are skipped, so resetBreakpoints leaves a disabled breakpoint with no VM
  // breakpoints.
  if (!breakpoint.isEnabled) return
  val manager = process.lineBreakpointManager
  // One IDE breakpoint can yield several VM locations. Each is set separately and recorded against
  // the same IDE breakpoint.
  for (location in manager.getActualLocations(breakpoint, vm, keepEmptySourceMappedLocation = true)) {
    manager.doSetBreakpoint(vm, breakpoint, location, false)
  }
}

internal fun resetBreakpoints(process: JavaScriptDebugProcess<*>) {
  val vm = process.vm ?: return
  val breakpoints = XDebuggerManager.getInstance(process.session.project).breakpointManager.allBreakpoints
  for (breakpoint in breakpoints) {
    if (breakpoint is XLineBreakpoint<*> && breakpoint.type is JavaScriptBreakpointType) {
      // Removing first makes each breakpoint get rebuilt from its current state instead of adding
      // to the VM breakpoints it already had.
      process.lineBreakpointManager.removeBreakpoint(breakpoint)
      setIdeBreakpoint(process, vm, breakpoint)
    }
  }
}

// a VM position in the sources: through the script's map, else in its file (or its VM content)
internal fun computeSourceInfo(process: JavaScriptDebugProcess<*>, functionName: String?, script: Script, line: Int, column: Int): SourceInfo {
  val map = script.sourceMap
  val entry = map?.let { findMapping(it, line, column) }
  val source = entry?.source ?: -1
  // A mapping with no source index (-1), or no mapping at all, falls through to the script's own
  // file at the VM line and column.
  if (map != null && entry != null && source >= 0) {
    val url = map.sources[source]
    val content = map.getSourceContent(source)
    // With no matching project file, a file is made from the content embedded in the map. A map
    // without content for that source falls through to the script.
    val file = process.findFile(url, true, content) ?: content?.let { createVmFile(url, script, it, source) }
    if (file != null) {
      // The reported line, column and URL are those of the mapped source, not the VM's position in
      // the generated script.
      return SourceInfo(file, entry.sourceLine, entry.sourceColumn, -1, functionName, url)
    }
  }
  // When no file for the script is found, getVmFile supplies one.
  return SourceInfo(process.findFile(script) ?: getVmFile(script), line, column, -1, functionName, script.url)
}

internal class JavaScriptSuspendContext(private val frames: List<CallFrameView>) : XSuspendContext() {
  /**
   * One unnamed stack holds every frame of the pause.
   */
  private val stack = object : XExecutionStack("") {
    override fun getTopFrame(): XStackFrame? = frames.firstOrNull()

    // Serves the frames from any index onward, and true marks the list as complete.
    override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) =
      container.addStackFrames(frames.drop(firstFrameIndex), true)
  }

  override fun getActiveExecutionStack() = stack
}

internal class JavaScriptDebugEventListener(private val process: JavaScriptDebugProcess<*>) : DebugEventListener {
  /**
   * Set only for a WipVm; otherwise it is null, and navigated clears CSS state only for pages.
   */
  private val cssManager: WipCssManager?

  init {
    val vm = process.vm
    if (vm is WipVm) {
      process.currentLocationUrl = vm.pageUrl
      cssManager = WipCssManager(process)
      cssManager.enable()
      // Console events are subscribed only for a WipVm.
      vm.commandProcessor.getEventMap().add(ConsoleAPICalledEventData.TYPE) { printConsoleMessage(vm, it) }
    }
    else {
      cssManager = null
    }
  }

  override fun scriptAdded(vm: Vm, script: Script, sourceMapUrl: String?) {
    // A map found locally for the script is tried before the URL the script names. A failure
    // loading either is logged, and the script is then added without a map.
    val map = try {
      findSourceMapLocally(script, process) ?: sourceMapUrl?.let { findSourceMap(canonicalizeUrl(it, script.url), process) }
    }
    catch (e: Exception) {
      LOG.warn("Cannot load the source map of ${script.url}", e)
      null
    }
    if (map != null) {
      // The map is stored on the script, where computeSourceInfo reads it at later pauses.
      script.sourceMap = map
      val manager = process.lineBreakpointManager
      // Sets now the breakpoints that this map makes placeable in the generated script.
      for (found in manager.sourceMapFound(vm, map, script, script.url)) {
        found.actualLocations.forEach { manager.doSetBreakpoint(vm, found.breakpoint, it, false) }
      }
    }
    // Added to the source tabs in every case, with or without a map.
    process.sourceTabManager.addScript(script)
  }

  override fun scriptRemoved(script: Script) = process.sourceTabManager.removeScript(script)

  override fun scriptsCleared() = process.sourceTabManager.clear()

  override fun navigated(newUrl: String) {
    process.currentLocationUrl = Urls.parseEncoded(newUrl)
    cssManager?.clear()
  }

  override fun errorOccurred(errorMessage: String) = process.session.reportError(errorMessage)

  override fun processExit(vm: Vm) = process.session.stop()

  override fun suspended(vm: Vm, context: SuspendContext<*>) {
    // Recorded first, so later step, pause and evaluate calls go to the VM that paused.
    process.activeVm = vm
    // Run-to-cursor breakpoints are removed at every pause, including one caused by another
    // breakpoint.
    process.lineBreakpointManager.removeTemporaryBreakpoints()
    // A skipped step continues the VM, with no return value update and no pause shown.
    if (skipStep(context)) {
      return
    }
    process.returnValueManager.updateReturnValue(context)
    context.frames.onSuccess { frames ->
      val views = frames.mapIndexed { i, frame ->
        val script = (frame as? WipCallFrame)?.script ?: context.script.takeIf { i == 0 }
        // Only the top frame carries the method's return value.
        CallFrameView(frame, process.debuggerViewSupport, script, script?.let { process.debuggerViewSupport.getSourceInfo(it, frame) }, if (i == 0) context.methodReturnValue else null)
      }
      val suspendContext = JavaScriptSuspendContext(views)
      // The first hit VM breakpoint that has an IDE breakpoint decides. Hits that are only
      // temporary or unknown give a plain position-reached pause.
      val breakpoint = context.breakpointsHit.firstNotNullOfOrNull { process.lineBreakpointManager.vmToIdeBreakpoints[it]?.firstOrNull() }
      if (breakpoint == null) {
        process.session.positionReached(suspendContext)
      }
      else if (!process.session.breakpointReached(breakpoint, null, suspendContext)) {
        process.resume(suspendContext)
      }
    }
  }

  // a step ending in a filtered or library script goes on: out of it after a step into
  private fun skipStep(context: SuspendContext<*>): Boolean {
    val step = process.lastStepAction
    val script = context.script
    val frame = context.topFrame
    // A pause at a breakpoint, after a resume, before any step, or without a script or top frame
    // is never skipped.
    if (step == null || step == StepAction.CONTINUE || context.breakpointsHit.isNotEmpty() || script == null || frame == null) {
      return false
    }
    val settings = JavaScriptDebuggerSettings.getInstance()
    val url = script.url.toExternalForm()
    // A step is skipped when the script URL matches a stepping filter, or when library skipping is
    // on and the frame's source is a library file.
    if (settings.computedSteppingFilters.none { it.acceptsCharSequence(url) } &&
        !(settings.isDoNotStepIntoLibraryCode && process.isLibraryFile(script, computeSourceInfo(process, frame.functionName, script, frame.line, frame.column)))) {
      return false
    }
    // After a step into, a step out leaves the skipped function; a step over or out is repeated as
    // it was.
    process.continueVm(if (step == StepAction.IN) StepAction.OUT else step)
    return true
  }

  // a console call of the page: its arguments and where it was made
  private fun printConsoleMessage(vm: Vm, event: ConsoleAPICalledEventData) {
    // Passing true creates the console view on first use.
    val console = process.getJSConsoleView(true) ?: return
    val builder = console.getMessageBuilder(vm)
    val type = event.type()
    val args = event.args()
    when (type) {
      "startGroup", "startGroupCollapsed" -> builder.groupStart(args.joinToString(" ") { it.valueString ?: "" }, type == "startGroupCollapsed")
      "endGroup" -> builder.groupEnd()
      else -> {
        // Only error, warning and info get their own output types; every other call type prints as
        // normal output.
        val contentType = when (type) {
          "error" -> ConsoleViewContentType.ERROR_OUTPUT
          "warning" -> ConsoleViewContentType.LOG_WARNING_OUTPUT
          "info" -> ConsoleViewContentType.LOG_INFO_OUTPUT
          else -> ConsoleViewContentType.NORMAL_OUTPUT
        }
        builder.startMessage(contentType, null)
        // where the call was made; an error shows its whole stack instead
        val top = event.stackTrace()?.callFrames()?.firstOrNull()
        if (type != "error" && top != null) builder.addMessageLink(top.url(), top.getLineNumber(), top.getColumnNumber(), top.functionName(), true, top.scriptId())
        args.forEachIndexed { i, value ->
          if (i > 0) builder.append(" ", contentType)
          // Objects are stored so they can be inspected from the console; other values print as
          // their string, one space apart.
          if (value is ObjectValue) builder.printAndStoreValueToInspect(value, null, contentType, false)
          else builder.append(value.valueString ?: "", contentType)
        }
        if (type == "error") builder.printStackTrace(contentType, event.stackTrace())
        builder.endMessage()
      }
    }
    // The message is built in full first, then printed in one go.
    builder.print(ConsolePrinter(console))
  }
}
