package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.debugger.PsiVisitors

// visits the JavaScript elements of one line (see PsiVisitors.visit); setting isStopped ends the visit
abstract class LineVisitor : JSElementVisitor(), PsiVisitors.Stoppable {
  /**
   * Protected so that subclasses can end the visit from any of their visit methods.
   */
  @JvmField protected var isStopped = false

  override fun stopped() = isStopped
}

// finds the lambdas of a line, functions that start after other code on it, in visit order
abstract class LambdaInLineVisitor : LineVisitor() {
  @JvmField protected var lambdaOrdinal = 0
  /**
   * Stays -1 until the first visited element sets it; it is then fixed for the whole visit.
   */
  private var lineEnd = -1

  // lambdas may sit deep in the outermost elements of the line
  override fun visitElement(element: PsiElement) {
    if (lineEnd < 0) {
      val text = element.containingFile.text
      // This is the offset of the newline that ends the element's line, or the file length on the
      // last line. For example, in "a\nb" an element at 0 gives 1.
      lineEnd = text.indexOf('\n', element.textOffset).let { if (it < 0) text.length else it }
    }
    for (child in element.children) {
      // Children come in text order, so once one starts past the line end the rest do too. A stop
      // set by process also ends the walk here.
      if (isStopped || child.textOffset >= lineEnd) break
      child.accept(this)
    }
  }

  override fun visitJSFunction(node: JSFunction) {
    val text = node.containingFile.text
    val offset = node.textOffset
    // Only a function with non-blank text before it on its own line counts. "x.map(a => a)" holds
    // a lambda; a function at the line's start does not. On the first line lastIndexOf gives -1,
    // so the text is taken from 0.
    if (text.substring(text.lastIndexOf('\n', offset - 1) + 1, offset).isNotBlank()) {
      // the first statement or expression of the body, else the function itself
      var firstBreakable = firstBodyElement(node) ?: node
      // For a block body, this steps inside the braces to its first statement.
      if (firstBreakable !== node && firstBreakable.text.startsWith("{")) firstBreakable = firstBodyElement(firstBreakable) ?: firstBreakable
      process(node, firstBreakable)
    }
    // Nested functions on the same line are still visited after this one.
    visitElement(node)
  }

  private fun firstBodyElement(parent: PsiElement) = parent.children.firstOrNull { it is JSElement && it !is JSVariable }

  protected abstract fun process(element: JSFunction, firstBreakable: PsiElement)

  protected fun createSourcePosition(element: PsiElement): XSourcePosition? =
    XDebuggerUtil.getInstance().createPositionByOffset(element.containingFile.virtualFile, element.textOffset)
}
