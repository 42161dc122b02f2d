// Stand-in for the IDE's stack frame view: source position, evaluator and the frame's variables.
package org.jetbrains.debugger.frame

import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.*

class CallFrameView(
  val callFrame: CallFrame,
  override val viewSupport: BasicDebuggerViewSupport,
  val script: Script?,
  private val sourceInfo: SourceInfo?,
  private val methodReturnValue: Variable?
) : XStackFrame(), VariableContext {
  private val frameEvaluator by lazy { viewSupport.createFrameEvaluator(this) }
  override val evaluateContext get() = callFrame.evaluateContext
  override val parent: VariableContext? get() = null
  override val scope: Scope? get() = null

  override fun getSourcePosition(): SourceInfo? = sourceInfo

  override fun getEvaluator() = frameEvaluator

  // the receiver, the return value, the local variables, then the other scopes as groups
  override fun computeChildren(node: XCompositeNode) {
    viewSupport.computeReceiverVariable(this, callFrame, node).onProcessed {
      val list = XValueChildrenList()
      methodReturnValue?.let { list.add(VariableView(it, this)) }
      val scopes = callFrame.variableScopes
      val local = scopes.firstOrNull { it.type == ScopeType.LOCAL }
      node.addChildrenWhenDone((local?.let { ScopeVariablesGroup(it, this).addVariables(list) } ?: resolvedPromise(list)).then {
        for (scope in scopes) if (scope !== local) it.add(ScopeVariablesGroup(scope, this))
        it
      })
    }
  }

  override fun toString() = "${callFrame.functionName.let { if (it.isNullOrEmpty()) "<anonymous>" else it }}, ${sourceInfo?.file?.name ?: script?.url}:${(sourceInfo?.line ?: callFrame.line) + 1}"
}
