// Stand-in for the IDE's variables tree nodes: a variable and a scope group, presented through the view support.
package org.jetbrains.debugger

import com.intellij.icons.AllIcons
import com.intellij.util.ThreeState
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XNavigatable
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.XValuePresentation
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType
import javax.swing.Icon

class VariableView(name: String, private val variable: Variable, private val context: VariableContext) : XNamedValue(name), VariableContext {
  constructor(variable: Variable, context: VariableContext) : this(context.viewSupport.rawNameToSource(variable), variable, context)

  // a value shown outside any frame (e.g. in the console)
  constructor(variable: Variable, viewSupport: BasicDebuggerViewSupport, evaluateContext: EvaluateContext) : this(variable, object : VariableContext {
    override val evaluateContext = evaluateContext
    override val parent: VariableContext? = null
    override val scope: Scope? = null
    override val viewSupport = viewSupport
  })

  val value: Value? get() = variable.value
  override val parent get() = context
  override val scope: Scope? get() = null
  override val evaluateContext get() = context.evaluateContext
  override val viewSupport get() = context.viewSupport

  override fun computePresentation(node: XValueNode, place: XValuePlace) {
    val value = variable.value
    when {
      value == null -> node.setPresentation(AllIcons.Debugger.Db_primitive, null, "", false)
      value.type == ValueType.ARRAY -> viewSupport.computeArrayPresentation(value, variable, this, node, AllIcons.Debugger.Db_array)
      value is ObjectValue -> viewSupport.computeObjectPresentation(value, variable, this, node, AllIcons.Debugger.Value)
      else -> node.setPresentation(AllIcons.Debugger.Db_primitive, null, value.valueString.let { if (value.type == ValueType.STRING) "\"$it\"" else it ?: "" }, false)
    }
  }

  // a hundred children at a time; the node's "... more" asks for the next ones
  private var shown = 0

  override fun computeChildren(node: XCompositeNode) {
    val value = variable.value as? ObjectValue ?: return node.addChildren(XValueChildrenList.EMPTY, true)
    value.properties.thenAsync { properties -> memberFilter.then { variablesToList(properties, it, this, XValueChildrenList()) } }.onSuccess { all ->
      val page = XValueChildrenList()
      all.values.drop(shown).take(100).forEach { page.add(it) }
      shown += page.values.size
      node.addChildren(page, shown == all.values.size)
      if (shown < all.values.size) node.tooManyChildren(all.values.size - shown)
    }.onError { node.setErrorMessage(it.message ?: it.toString()) }
  }

  // asked of the context that listed the variable (its scope group)
  override fun computeSourcePosition(navigatable: XNavigatable) = viewSupport.computeSourcePosition(name, value, variable, context, navigatable)

  override fun canNavigateToSource() = viewSupport.canNavigateToSource(variable, context)

  override fun computeInlineDebuggerData(callback: XInlineDebuggerDataCallback) = viewSupport.computeInlineDebuggerData(name, variable, context, callback)

  companion object {
    fun setObjectPresentation(value: ObjectValue, icon: Icon, node: XValueNode) =
      node.setPresentation(icon, null, value.valueString ?: value.className ?: "Object", value.hasProperties() != ThreeState.NO)

    fun setArrayPresentation(value: Value, context: VariableContext, icon: Icon, node: XValueNode) =
      node.setPresentation(icon, null, value.valueString ?: "Array", value !is ObjectValue || value.hasProperties() != ThreeState.NO)
  }
}

// the variables of a scope other than the frame's local one, shown as one expandable node
class ScopeVariablesGroup(override val scope: Scope, override val parent: VariableContext) :
  XNamedValue(scope.description ?: scope.type.name.lowercase().replaceFirstChar(Char::titlecase)), VariableContext {
  override val evaluateContext get() = parent.evaluateContext
  override val viewSupport get() = parent.viewSupport

  override fun computePresentation(node: XValueNode, place: XValuePlace) = node.setPresentation(null, object : XValuePresentation() {
    override fun getSeparator() = ""
    override fun renderValue(renderer: XValueTextRenderer) {}
  }, true)

  override fun computeChildren(node: XCompositeNode) = node.addChildrenWhenDone(addVariables(XValueChildrenList()))

  // the visible variables of the scope and the filter's additional ones, added to list
  fun addVariables(list: XValueChildrenList): Promise<XValueChildrenList> =
    scope.variablesHost.getVariables().thenAsync { variables -> memberFilter.then { variablesToList(variables, it, this, list) } }
}

internal fun variablesToList(variables: List<Variable>, filter: MemberFilter, context: VariableContext, list: XValueChildrenList): XValueChildrenList {
  for (variable in variables) if (filter.isMemberVisible(variable)) list.add(VariableView(filter.rawNameToSource(variable), variable, context))
  for (variable in filter.additionalVariables) if (variables.none { it.name == variable.name }) list.add(VariableView(filter.rawNameToSource(variable), variable, context))
  return list
}

internal fun XCompositeNode.addChildrenWhenDone(children: Promise<XValueChildrenList>) {
  children.onSuccess { addChildren(it, true) }.onError { setErrorMessage(it.message ?: it.toString()) }
}
