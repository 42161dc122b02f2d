/*
 * Small helpers for the web console: filter settings, key forwarding, deferred tasks, a listener
 * that restyles the page on colour-scheme changes, link navigation, tree roots for object values,
 * and the callback that prints evaluation results. printValue prints a primitive as coloured text
 * and an object as a tree token the page can expand. EvaluationCallback starts an EVAL_OUT message
 * and then prints the result or the error.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.ui.DeferredIcon
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import org.jetbrains.debugger.VariableImpl
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.runtime.CallFrameValue
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.function.ToIntFunction
import javax.swing.Icon

class Annotation(val line: Int, val column: Int, val position: XSourcePosition?, val file: VirtualFile)

class WebConsoleViewSettings {
  var showErrors = true
  var showWarnings = true
  var showInfo = true
  var showLog = true
  var showDebug = false
  var showNetwork = true

  /**
   * True when any filter differs from the defaults: one of errors, warnings, info, log or network
   * is off, or debug is on; e.g. all on with debug off gives false.
   */
  fun areFiltersApplied() = !(showErrors && showWarnings && showInfo && showLog && showNetwork) || showDebug
}

class NavigatableHyperlinkInfo(private val navigatable: Navigatable) : HyperlinkInfo {
  override fun navigate(project: Project) = navigatable.navigate(true)
}

// Characters typed while the history has the focus are redirected to the input editor.
class HistoryKeyListener(private val view: WebConsoleView) : KeyAdapter() {
  override fun keyTyped(e: KeyEvent) {
    // Shortcuts, control characters and events without a character stay with the history.
    if (e.isControlDown || e.isMetaDown || e.isAltDown || Character.isISOControl(e.keyChar) || e.keyChar == KeyEvent.CHAR_UNDEFINED) return
    val c = view.getPreferredFocusableComponent()
    c.requestFocusInWindow()
    // The editor gets a copy of the event after taking the focus, and the original is consumed so
    // the history does not handle it too.
    c.dispatchEvent(KeyEvent(c, e.id, e.`when`, e.modifiersEx, e.keyCode, e.keyChar))
    e.consume()
  }
}

class EraseInputRunnable(private val editor: EditorEx, private val range: TextRange) : Runnable {
  /**
   * Document changes in IntelliJ need a write action, so this must run inside one.
   */
  override fun run() = editor.document.deleteString(range.startOffset, range.endOffset)
}

class FlushDeferredAction(private val tasks: List<Runnable>) : () -> Unit {
  /**
   * Runs the tasks in list order, e.g. the queued group starts and ends.
   */
  override fun invoke() = tasks.forEach { it.run() }
}

class DOMNodeComputable(private val item: ItemPresentation, private val contentType: ConsoleViewContentType, private val provider: WebConsoleView.DOMPresentationProvider) : Computable<WebConsoleView.DOMNode> {
  /**
   * A null presentable text becomes an empty node label.
   */
  override fun compute() = WebConsoleView.DOMNode(item.getPresentableText() ?: "", contentType, item, provider)
}

object WebConsoleUtil {
  /**
   * A frame with an empty function name shows as "(anonymous)", so FrameLengthFunction counts 11
   * for it.
   */
  val FrameNameFunction: (CallFrameValue) -> String = { it.functionName().ifEmpty { "(anonymous)" } }

  object FrameLengthFunction : ToIntFunction<CallFrameValue> {
    override fun applyAsInt(value: CallFrameValue) = FrameNameFunction(value).length
  }
}

class WebConsoleHistoryViewColorsListener(private val view: WebConsoleHistoryView) : EditorColorsListener {
  /**
   * Restyling waits for the page, so a scheme change made before the page loads is applied once it
   * is ready.
   */
  override fun globalSchemeChange(scheme: EditorColorsScheme?) = view.runWhenPageReady { view.updateStyles(true) }
}

class DeferredIconComputable(private val icon: DeferredIcon) : Computable<Icon> {
  override fun compute(): Icon = icon.evaluate()
}

class NavigateHyperlinkRunnable(private val info: HyperlinkInfo, private val bridge: WebConsoleHistoryView.JSBridge) : Runnable {
  /**
   * Navigates in the project of the bridge's history view.
   */
  override fun run() = info.navigate(bridge.webConsoleHistoryView.project)
}

class TreeRootNodeInitializer(private val root: WebConsoleView.TreeRoot, private val console: WebConsoleView) : () -> XDebuggerTreeNode {
  override fun invoke(): XDebuggerTreeNode {
    // Each call builds a new tree for the console's project, with this node as its root.
    val tree = XDebuggerTree(console.getProject())
    val node = XValueNodeImpl(tree, null, root.variableView.name, root.variableView)
    // the node computes its children when they are first read
    tree.treeModel.setRoot(node)
    return node
  }
}

/**
 * Primitives are printed in the colour of their type, objects as a tree the page can expand.
 */
internal fun WebConsoleView.printValue(value: Value, view: VariableView?, name: String?, builder: WebConsoleView.MessageBuilder?) {
  if (value !is ObjectValue) {
    // The colour comes from the console type for the value's kind, and a null value string prints
    // as nothing.
    print(value.valueString ?: "", ConsoleViewContentType.getConsoleViewType(JavaScriptDebuggerConsoleExecuteActionHandler.getValueKey(value)))
    return
  }
  // The message's own VM is used first; without a builder the active or main VM is used, and it
  // must exist.
  val vm = builder?.messageVm ?: debugProcess.activeOrMainVm!!
  // The given view is reused; otherwise the value is wrapped in a new variable named by name, or
  // empty.
  val v = view ?: VariableView(VariableImpl(name ?: "", value), debugProcess.debuggerViewSupport, vm.evaluateContext!!)
  // The label falls back from the value string to the class name, then to "Object".
  printToken(WebConsoleView.TreeRoot(value.valueString ?: value.className ?: "Object", ConsoleViewContentType.NORMAL_OUTPUT, v, this))
}

class EvaluationCallback(private val view: WebConsoleView, private val errorHandler: ((String?) -> Unit)?, private val successHandler: Runnable?, xmlView: Boolean) : XDebuggerEvaluator.XEvaluationCallback {
  override fun evaluated(result: XValue) {
    view.startMessage(WebConsoleView.MessageType.EVAL_OUT, ConsoleViewContentType.NORMAL_OUTPUT)
    val value = (result as? VariableView)?.value
    // A result that is not a VariableView, or has no value, prints as its toString text.
    if (value == null) view.print(result.toString(), ConsoleViewContentType.NORMAL_OUTPUT) else view.printValue(value, result as VariableView, null, null)
    successHandler?.run()
  }

  override fun errorOccurred(errorMessage: String) {
    view.startMessage(WebConsoleView.MessageType.EVAL_OUT, ConsoleViewContentType.ERROR_OUTPUT)
    // A given error handler replaces printing, but the EVAL_OUT message is started in either case.
    if (errorHandler == null) view.print(errorMessage, ConsoleViewContentType.ERROR_OUTPUT) else errorHandler.invoke(errorMessage)
  }
}
