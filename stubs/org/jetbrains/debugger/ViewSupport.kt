// Stand-in for the IDE's debugger view support: the hooks the variables view calls, with plain defaults.
package org.jetbrains.debugger

import com.intellij.util.ThreeState
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback
import com.intellij.xdebugger.frame.XNavigatable
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import java.util.function.Consumer
import javax.swing.Icon

// a node of the variables tree: a frame, a scope or a variable
interface VariableContext {
  val evaluateContext: EvaluateContext
  val parent: VariableContext?
  val scope: Scope?
  val viewSupport: BasicDebuggerViewSupport
  val memberFilter: Promise<MemberFilter> get() = viewSupport.getMemberFilter(this)
}

interface MemberFilter {
  fun isMemberVisible(variable: Variable): Boolean
  fun rawNameToSource(variable: Variable): String = variable.name
  // shown besides the VM's variables (e.g. declared in the source but not reported by the VM)
  val additionalVariables: Collection<Variable> get() = emptyList()
}

interface PresentationProvider {
  fun computePresentation(node: XValueNode, icon: Icon): Boolean
}

class RejectErrorReporter(private val session: XDebugSession) : Consumer<Throwable> {
  override fun accept(error: Throwable) = session.reportError(error.message ?: error.toString())
}

open class BasicDebuggerViewSupport : MemberFilter {
  protected val defaultMemberFilterPromise: Promise<MemberFilter> = resolvedPromise(this)

  open fun getMemberFilter(context: VariableContext): Promise<MemberFilter> = defaultMemberFilterPromise

  override fun isMemberVisible(variable: Variable) = true

  override fun rawNameToSource(variable: Variable) = variable.name

  open fun computeObjectPresentation(value: ObjectValue, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) =
    VariableView.setObjectPresentation(value, icon, node)

  open fun computeArrayPresentation(value: Value, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) =
    VariableView.setArrayPresentation(value, context, icon, node)

  /**
   * Frames get no evaluator in this stub, unlike the IDE's view support, which builds one for each
   * frame.
   */
  open fun createFrameEvaluator(frame: CallFrameView): XDebuggerEvaluator? = null

  // the value to show for a reference whose reading failed with error
  open fun transformErrorOnGetUsedReferenceValue(value: Value?, error: String?): Value? = value

  open fun canNavigateToSource(variable: Variable, context: VariableContext) = false

  open fun computeSourcePosition(name: String, value: Value?, variable: Variable, context: VariableContext, navigatable: XNavigatable) {}

  open fun computeInlineDebuggerData(name: String, variable: Variable, context: VariableContext, callback: XInlineDebuggerDataCallback) = ThreeState.UNSURE

  // adds the frame's receiver (this) to node, not as the last children
  open fun computeReceiverVariable(context: VariableContext, callFrame: CallFrame, node: XCompositeNode): Promise<*> =
    callFrame.receiverVariable.onSuccess {
      if (it != null) node.addChildren(XValueChildrenList().apply { add(VariableView(it, context)) }, false)
    }
}
