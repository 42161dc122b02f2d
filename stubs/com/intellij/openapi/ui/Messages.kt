// Stand-in for the IDE's input dialogs.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.*

interface InputValidator {
  fun checkInput(inputString: String): Boolean
  fun canClose(inputString: String): Boolean
}

class NonEmptyInputValidator : InputValidator {
  override fun checkInput(inputString: String) = inputString.isNotBlank()
  override fun canClose(inputString: String) = checkInput(inputString)
}

object Messages {
  // Tests answer the next input dialogs: the function gets the message and returns the input, null for Cancel.
  @JvmStatic var testInputDialog: ((String) -> String?)? = null
  /**
   * The project is ignored here; the IDE parents the dialog to the project's window.
   */
  @JvmStatic fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?) =
    showInputDialog(null as Component?, message, title, icon, initialValue, validator)
  // Asks again while the validator rejects the input; a rejected test answer counts as Cancel.
  @JvmStatic @JvmOverloads fun showInputDialog(parent: Component?, message: String, title: String, icon: Icon?, initialValue: String? = null, validator: InputValidator? = null): String? {
    var initial = initialValue
    while (true) {
      val test = testInputDialog
      val s = if (test != null) test(message) else JOptionPane.showInputDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, initial) as String?
      if (s == null || validator == null || validator.checkInput(s) && validator.canClose(s)) return s
      if (test != null) return null
      initial = s
    }
  }
}
