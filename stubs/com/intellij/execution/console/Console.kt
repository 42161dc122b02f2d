// Stand-in for the IDE's language console parts.
package com.intellij.execution.console

import com.intellij.execution.ui.ConsoleViewContentType.Companion.USER_INPUT
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.util.WeakHashMap
import javax.swing.*

class LanguageConsoleImpl {
  class Helper(private val project: Project, private val virtualFile: VirtualFile) {
    private var title = virtualFile.name
    private var language: Language? = null
    fun getProject() = project
    fun getVirtualFile() = virtualFile
    fun getTitle() = title
    fun setTitle(title: String?) { this.title = title.orEmpty() }
    fun getFile() = PsiManager.getInstance(project).findFile(virtualFile)!!
    fun getFileSafe() = getFile()
    fun setLanguage(language: Language) { this.language = language }
    fun setupEditor(editor: EditorEx) = editor.settings.setUseSoftWraps(true)
  }
}

class ConsoleExecutionEditor(private val helper: LanguageConsoleImpl.Helper) : Disposable {
  private val impl = EditorImpl(helper.getProject(), FileDocumentManager.getInstance().getDocument(helper.getVirtualFile())!!, helper.getVirtualFile())
  val editor: EditorEx = impl
  val currentEditor: EditorEx get() = impl
  private val label = JLabel()
  private val panel = JPanel(java.awt.BorderLayout()).apply { add(label, "West") }
  private var prompt: String? = "> "
  private var promptAttributes = USER_INPUT
  fun initComponent() {
    panel.add(impl.getComponent())
    setPrompt(prompt)
    setPromptAttributes(promptAttributes)
  }
  fun getComponent() = panel
  fun getVirtualFile() = helper.getVirtualFile()
  fun getDocument() = impl.getDocument()
  fun getPrompt() = prompt
  fun setPrompt(prompt: String?) {
    this.prompt = prompt
    label.text = prompt
    label.isVisible = prompt != null
  }
  fun getPromptAttributes() = promptAttributes
  fun setPromptAttributes(attributes: com.intellij.execution.ui.ConsoleViewContentType) {
    promptAttributes = attributes
    label.foreground = attributes.attributes.foregroundColor
  }
  fun setEditable(editable: Boolean) = impl.setViewer(!editable)
  fun isEditable() = impl.getContentComponent().isEditable
  override fun dispose() = impl.dispose()
}

/**
 * preserveMarkup is ignored here. runExecuteAction only records the input in history, clears it
 * and echoes it as user input. The IDE's handler instead passes the prepared text to its
 * overridable execute method, which this stub lacks.
 */
open class BaseConsoleExecuteActionHandler(preserveMarkup: Boolean) {
  open fun runExecuteAction(consoleView: LanguageConsoleView) {
    beforeExecution(consoleView)
    val text = consoleView.editorDocument.text
    ConsoleHistoryController.addToHistory(consoleView, text)
    consoleView.setInputText("")
    consoleView.print(text + "\n", USER_INPUT)
  }
  protected open fun beforeExecution(consoleView: LanguageConsoleView) {}
  open fun isEmptyCommandExecutionAllowed() = true
}

class ConsoleExecuteAction(private val console: LanguageConsoleView, private val handler: BaseConsoleExecuteActionHandler) : DumbAwareAction("Execute") {
  override fun actionPerformed(e: AnActionEvent) {
    if (handler.isEmptyCommandExecutionAllowed() || console.editorDocument.text.isNotBlank()) handler.runExecuteAction(console)
  }
}

object ConsoleHistoryController {
  private val history = WeakHashMap<LanguageConsoleView, MutableList<String>>()
  @Synchronized fun addToHistory(console: LanguageConsoleView, text: String) { history.getOrPut(console) { mutableListOf() } += text }
}
