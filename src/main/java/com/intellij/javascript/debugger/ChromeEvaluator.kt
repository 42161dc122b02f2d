/*
 * Evaluates debugger expressions in a JavaScript VM and turns the results into variable views.
 * ChromeEvaluator runs an expression through its context's EvaluateContext, which is a paused
 * frame's or, through the second constructor, a VM-wide one with no parent and no scope. A thrown
 * value or a failed promise goes to the callback as an error. ReceiverComputable asks a paused
 * frame for "this" only when the frame's source position lies inside a JS function, and adds the
 * result as a child of the given node.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.*
import org.jetbrains.debugger.frame.CallFrameView

// evaluates in a frame or globally; the result is a variable named by the expression
class ChromeEvaluator(private val context: VariableContext, private val project: Project?) : XDebuggerEvaluator() {
  /**
   * The project comes from the frame's view support when that is a JavaScriptDebuggerViewSupport;
   * otherwise it is null and is passed on as null.
   */
  constructor(frame: CallFrameView) : this(frame, (frame.viewSupport as? JavaScriptDebuggerViewSupport)?.debugProcess?.session?.project)

  constructor(debugProcess: JavaScriptDebugProcess<*>, evaluateContext: EvaluateContext) : this(object : VariableContext {
    override val evaluateContext = evaluateContext
    override val parent: VariableContext? = null
    override val scope: Scope? = null
    override val viewSupport = debugProcess.debuggerViewSupport
  }, debugProcess.session.project)

  override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
    // The result view is named after the expression text, so evaluating "a.b" shows a variable
    // called "a.b".
    context.evaluateContext.evaluate(expression, null, false, project)
      .onSuccess {
        // A thrown exception is shown by its value string, or as "Error" when that string is null.
        if (it.wasThrown) callback.errorOccurred(it.value.valueString ?: "Error")
        else callback.evaluated(VariableView(expression, VariableImpl(expression, it.value), context))
      }
      .onError { callback.errorOccurred(it.message ?: it.toString()) }
  }
}

// "this" of a frame in a function, evaluated there; elsewhere null (the VM's receiver is used)
class ReceiverComputable(private val viewSupport: JavaScriptDebuggerViewSupport, private val file: VirtualFile, private val callFrame: CallFrame, private val node: XCompositeNode, private val context: VariableContext) : Computable<Promise<*>?> {
  override fun compute(): Promise<*>? {
    // Null means nothing is added: a context that is not a CallFrameView, a frame without a source
    // position, no PSI element at the offset, or an offset outside any function.
    val offset = (context as? CallFrameView)?.sourcePosition?.offset ?: return null
    val element = getContextElement(file, offset, viewSupport.debugProcess.session.project) ?: return null
    PsiTreeUtil.getParentOfType(element, JSFunction::class.java) ?: return null
    return callFrame.evaluateContext.evaluate("this").onSuccess {
      // The node may have gone stale while the evaluation ran. A thrown "this" is dropped without
      // any error.
      if (!it.wasThrown && !node.isObsolete) {
        node.addChildren(XValueChildrenList().apply { add(VariableView("this", VariableImpl("this", it.value), context)) }, false)
      }
    }
  }
}
