/*
 * Runs text typed into the JavaScript debugger console as an evaluation in the current debug
 * session. For a WebConsoleView, runExecuteAction takes the input, drops undo entries for the
 * input document, records it in history and calls execute; other views go to the base handler.
 * execute finds the session through the console component's data context. It evaluates either
 * through the debug process evaluator with the web view's callback, or in the current frame's (or
 * VM's) context, printing the result colored by value type. A session listener set up in init
 * clears the stored call frame on each frame change, pause, resume or stop and points the
 * console's PSI file at the current position's file.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.console.BaseConsoleExecuteActionHandler
import com.intellij.execution.console.ConsoleHistoryController
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.ide.DataManager
import com.intellij.javascript.debugger.GlobalVariablesHolder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.LocalVariablesHolder
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType

class JavaScriptDebuggerConsoleExecuteActionHandler(debugProcess: JavaScriptDebugProcess<*>) :
    BaseConsoleExecuteActionHandler(true) {
  /**
   * Receives the evaluated call frame after each successful execute and is reset to null by the
   * session listener.
   */
  val localVariables = LocalVariablesHolder(debugProcess.debuggerViewSupport)

  /**
   * Built only on first access, not when the handler is created.
   */
  val globalVariables: GlobalVariablesHolder by lazy {
    GlobalVariablesHolder(debugProcess)
  }

  companion object {
    val STRING_KEY: Key<Any> = Key("JS_DEBUG_STRING")
    val NUMBER_KEY: Key<Any> = Key("JS_DEBUG_NUMBER")
    val KEYWORD_KEY: Key<Any> = Key("JS_DEBUG_KEYWORD")

    /**
     * Runs once when the companion loads, so the three keys have content types before
     * getConsoleViewType is asked for them when results are printed.
     */
    init {
      ConsoleViewContentType.registerNewConsoleViewType(NUMBER_KEY, DefaultLanguageHighlighterColors.NUMBER)
      ConsoleViewContentType.registerNewConsoleViewType(STRING_KEY, DefaultLanguageHighlighterColors.STRING)
      ConsoleViewContentType.registerNewConsoleViewType(KEYWORD_KEY, DefaultLanguageHighlighterColors.KEYWORD)
    }

    /**
     * Chooses the print color from the value type: a BIGINT prints like a number, null or
     * undefined like a keyword, and an object falls back to plain STDOUT.
     */
    fun getValueKey(value: Value): Key<*> {
      return when (value.type) {
        ValueType.NUMBER, ValueType.BIGINT -> NUMBER_KEY
        ValueType.STRING -> STRING_KEY
        ValueType.BOOLEAN, ValueType.UNDEFINED, ValueType.NULL, ValueType.SYMBOL -> KEYWORD_KEY
        else -> ProcessOutputTypes.STDOUT
      }
    }
  }

  /**
   * Blank input is not executed.
   */
  override fun isEmptyCommandExecutionAllowed(): Boolean {
    return false
  }

  public override fun runExecuteAction(consoleView: LanguageConsoleView) {
    // Views other than WebConsoleView get the base class handling.
    if (consoleView !is WebConsoleView) {
      super.runExecuteAction(consoleView)
      return
    }
    beforeExecution(consoleView)

    // execute
    val text = consoleView.prepareExecuteAction(true, true)
    (UndoManager.getInstance(consoleView.project) as UndoManagerImpl).invalidateActionsFor(DocumentReferenceManager.getInstance()
                                                                                               .create(consoleView.currentEditor.document))
    // History is updated before evaluation starts, so the input is kept even if evaluation fails.
    ConsoleHistoryController.addToHistory(consoleView, text)
    execute(text, consoleView)
  }

  fun execute(text: String, console: LanguageConsoleView) {
    val dataContext = DataManager.getInstance().getDataContext(console.component)
    // Without a session in the component's data context nothing is evaluated or printed.
    val session = XDebugSession.DATA_KEY.getData(dataContext) ?: return

    val debugProcess = session.debugProcess as JavaScriptDebugProcess<*>
    // Null when no frame is selected or it is not a CallFrameView; then evaluation uses the VM
    // context and the success handler stores a null frame.
    val currentCallFrame = session.currentStackFrame as? CallFrameView
    val successHandler = Runnable {
      localVariables.callFrame = currentCallFrame?.callFrame
      session.rebuildViews()
    }
    // A null message prints as the text null followed by a newline.
    fun errorHandler(message: String?) {
      console.print("$message\n", ConsoleViewContentType.ERROR_OUTPUT)
    }
    if (console is WebConsoleView) {
      debugProcess.evaluator!!.evaluate(text, console.getEvaluationCallback(successHandler, ::errorHandler), null)
    }
    else {
      // Falls back to the active or main VM context; the double-bang calls throw if either is
      // null.
      val evaluateContext = currentCallFrame?.evaluateContext ?: debugProcess.activeOrMainVm!!.evaluateContext!!
      evaluateContext.evaluate(text, enableBreak = true, project = session.project)
          .onSuccess {
            val value = it.value
            // A value with no string form prints an empty line.
            console.print("${value.valueString ?: ""}\n", ConsoleViewContentType.getConsoleViewType(getValueKey(value)))
            successHandler.run()
          }
          .onError {
            errorHandler(it.message)
          }
    }
  }

  init {
    debugProcess.session.addSessionListener(object : XDebugSessionListener {
      override fun stackFrameChanged() {
        updateConsoleContext()
      }

      private fun updateConsoleContext() {
        // Cleared on every session event so a frame from an earlier stop is not kept.
        localVariables.callFrame = null
        val session = debugProcess.session
        // Returns when there is no console view or it is not a LanguageConsoleView.
        val view = debugProcess.getJSConsoleView(false) as? LanguageConsoleView ?: return
        val position = session.currentPosition
        // PSI lookups require a read action.
        runReadAction {
          // use the file of the current position as the context of the console input
          val contextFile = position?.file?.let { PsiManager.getInstance(session.project).findFile(it) }
          // If there is no position or no PSI file for it, the console file keeps its previous
          // context.
          if (contextFile != null) {
            (view.file as? PsiFileImpl)?.setOriginalFile(contextFile)
          }
        }
      }

      override fun sessionStopped() {
        updateConsoleContext()
      }

      override fun sessionResumed() {
        updateConsoleContext()
      }

      override fun sessionPaused() {
        updateConsoleContext()
      }
    })
  }
}
