// Stand-in for the IDE's file editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.util.ui.UIUtil.invokeLaterIfNeeded as onEdt
import java.beans.PropertyChangeListener
import javax.swing.*
import javax.swing.text.JTextComponent

interface FileEditor : Disposable {
  fun getComponent(): JComponent
  fun getPreferredFocusedComponent(): JComponent?
  fun getName(): String
  fun isValid() = true
  fun selectNotify() {}
  fun deselectNotify() {}
  fun addPropertyChangeListener(listener: PropertyChangeListener) {}
}

interface TextEditor : FileEditor { fun getEditor(): Editor }

enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR }

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor
  fun getEditorTypeId(): String
  fun getPolicy(): FileEditorPolicy
}

class FileEditorManager private constructor(private val project: Project) {
  /**
   * One tabbed pane holds the editors, without the IDE's splitters or windows.
   */
  val component = JTabbedPane()
  private val editors = HashMap<VirtualFile, FileEditor>()
  private var selected: FileEditor? = null
  fun isFileOpen(file: VirtualFile) = file in editors
  @Synchronized fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val editor = editors[file] ?: run {
      val hide = FileEditorPolicy.HIDE_DEFAULT_EDITOR
      // This picks a single provider, while the IDE opens one editor per accepting provider and
      // hides only the default text editor when asked.
      var chosen = EP.extensionList.filter { it.accept(project, file) }.let { l -> l.find { it.getPolicy() == hide } ?: l.firstOrNull() }
      TextEditorProvider.getInstance().let { if (chosen?.getPolicy() != hide && it.accept(project, file)) chosen = it }
      val created = chosen?.createEditor(project, file) ?: return emptyArray()
      editors[file] = created
      created.addPropertyChangeListener { if (it.propertyName == "valid" && !created.isValid()) closeFile(file) }
      onEdt { component.addTab(file.name, created.getComponent()) }
      created
    }
    onEdt {
      if (selected !== editor) {
        selected?.deselectNotify()
        selected = editor
        component.selectedComponent = editor.getComponent()
        editor.selectNotify()
      }
      if (focusEditor) editor.getPreferredFocusedComponent()?.requestFocusInWindow()
    }
    return arrayOf(editor)
  }
  @Synchronized fun closeFile(file: VirtualFile) {
    val editor = editors.remove(file) ?: return
    onEdt { component.remove(editor.getComponent()); if (selected === editor) selected = null }
    Disposer.dispose(editor)
  }
  companion object {
    private val KEY = Key<FileEditorManager>("FileEditorManager")
    private val EP = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
    fun getInstance(project: Project) = synchronized(KEY) { project.getUserData(KEY) ?: FileEditorManager(project).also { project.putUserData(KEY, it) } }
  }
}

class OpenFileDescriptor private constructor(private val project: Project, val file: VirtualFile, private val line: Int, private val column: Int, private val offset: Int) : Navigatable {
  constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, line, column, -1)
  constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, -1, 0, offset)
  constructor(project: Project, file: VirtualFile) : this(project, file, -1, 0, -1)
  override fun navigate(requestFocus: Boolean) { navigateInEditor(project, requestFocus) }
  fun navigateInEditor(project: Project, requestFocus: Boolean) = FileEditorManager.getInstance(project).openFile(file, requestFocus).onEach {
    val editor = (it as? TextEditor ?: return@onEach).getEditor()
    val at = if (offset >= 0) offset else if (line in 0 until editor.document.lineCount) editor.document.getLineStartOffset(line) + column else -1
    val text = editor.contentComponent as JTextComponent
    if (at >= 0) onEdt { text.caretPosition = minOf(at, text.document.length) }
  }.isNotEmpty()
}
