package com.intellij.javascript.debugger

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback
import org.jetbrains.debugger.DebuggerSupportUtils
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl

// a variable that knows where the source declares it
interface NavigatableVariable : Variable {
  val sourcePosition: XSourcePosition?

  fun hasSourcePosition() = sourcePosition != null
}

class PsiElementPointer(val element: PsiElement) {
  /**
   * Read from the element on each access, never stored.
   */
  val virtualFile: VirtualFile get() = element.containingFile.virtualFile

  val psiRange: TextRange? get() = element.textRange
}

// declared in the source, not reported by the VM; its uses: the same-named references of its function
class NavigatableVariableBackedPsiElement(name: String, element: PsiElement, references: List<PsiElement>) : VariableImpl(name, null), NavigatableVariable {
  val elementPointer = PsiElementPointer(element)

  /**
   * This is null, not an empty list, when nothing references the name.
   */
  val unresolvedReferences: List<PsiElementPointer>? = references.map { PsiElementPointer(it) }.ifEmpty { null }

  /**
   * Computed from the element on every read.
   */
  override val sourcePosition: XSourcePosition? get() = DebuggerSupportUtils.calcSourcePosition(elementPointer.element)
}

// reports where the variable is declared, so its value shows inline there too
class InlineDebuggerDataTask(private val element: PsiElement, private val file: VirtualFile, private val variable: NavigatableVariableBackedPsiElement, private val callback: XInlineDebuggerDataCallback) : Runnable {
  override fun run() {
    // The offset comes from the navigation element, which may not be the element itself. Reading
    // it needs a read action.
    val offset = runReadAction { element.navigationElement.textOffset }
    // Offsets that give no position never reach the callback.
    XDebuggerUtil.getInstance().createPositionByOffset(file, offset)?.let { callback.computed(it) }
  }
}
