/*
 * Builds the member filter for a call frame's local scope. compute finds the JSFunction around the
 * frame's position inside a read action and visits it. During the visit, the first declaration of
 * each name and every reference expression are recorded, and nested functions are skipped. With no
 * declarations the default filter is returned; otherwise this object is the filter, and it adds
 * the declarations as extra variables. VariableFinder uses the same base collector to find one
 * declaration by name.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.MemberFilter
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.frame.CallFrameView

// the local scope's filter: the view support's, plus the variables the function declares (shown if the VM lacks them)
class MemberFilterVisitor(private val viewSupport: JavaScriptDebuggerViewSupport, private val frame: CallFrameView) : BaseCollector(), MemberFilter {
  /**
   * Set by compute before the visit; only this function's own body is descended into.
   */
  private var function: JSFunction? = null
  /**
   * Name to first declaration, kept in visit order, which is also the order of the extra
   * variables.
   */
  private val declarations = LinkedHashMap<String, PsiElement>()
  private val references = ArrayList<PsiElement>()

  override fun visitJSFunction(node: JSFunction) {
    // nested functions have scopes of their own
    if (node === function) super.visitJSFunction(node)
  }

  override fun visitJSVariable(node: JSVariable) {
    // Unnamed variables are skipped, and a later declaration with the same name does not replace
    // the first.
    node.name?.let { declarations.putIfAbsent(it, node) }
    super.visitJSVariable(node)
  }

  override fun visitJSReferenceExpression(node: JSReferenceExpression) {
    references.add(node)
    super.visitJSReferenceExpression(node)
  }

  fun compute(position: XSourcePosition, defaultFilter: Promise<MemberFilter>): Promise<MemberFilter> = runReadAction {
    function = getContextElement(position.file, position.offset, viewSupport.debugProcess.session.project)?.let { PsiTreeUtil.getParentOfType(it, JSFunction::class.java) }
    function?.accept(this)
    // Without any declaration, the default filter is returned unchanged.
    if (declarations.isEmpty()) defaultFilter else resolvedPromise<MemberFilter>(this)
  }

  override fun isMemberVisible(variable: Variable) = viewSupport.isMemberVisible(variable)

  override fun rawNameToSource(variable: Variable) = viewSupport.rawNameToSource(variable)

  override val additionalVariables: Collection<Variable> by lazy {
    // Each extra variable gets the references whose text equals its name, e.g. every "x" in the
    // function for a variable x.
    runReadAction { declarations.map { (name, element) -> NavigatableVariableBackedPsiElement(name, element, references.filter { it.text == name }) } }
  }
}

// finds the first declaration of name under the visited element
class VariableFinder(private val result: Ref<JSVariable>, private val name: String) : BaseCollector() {
  override fun visitJSVariable(node: JSVariable) {
    // Once a match is set, later variables neither match nor have their children visited.
    if (result.isNull && node.name == name) result.set(node)
    if (result.isNull) super.visitJSVariable(node)
  }
}
