// Stand-in for the IDE's editor.
package com.intellij.openapi.editor.impl

import com.intellij.ide.highlighter.HighlighterFactory
import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.editor.*
import com.intellij.openapi.editor.colors.*
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.UIUtil
import java.awt.event.ActionEvent
import javax.swing.*

class EditorImpl(private val project: Project?, private val document: Document, file: VirtualFile?) : EditorEx, SelectionModel, EditorSettings {
  // A plain Swing text area shows the text, without the IDE editor's folding, gutter or
  // highlighting.
  private val area = JTextArea(document.text)
  private val scrollPane = JScrollPane(area)
  private val highlighter = HighlighterFactory.createHighlighter(file, getColorsScheme(), project)
  private val undo = UndoManagerImpl.getHistory(document)
  private var mirroring = false
  @Volatile private var disposed = false
  init {
    area.font = getColorsScheme().getFont(EditorFontType.PLAIN)
    area.document.addUndoableEditListener { if (!mirroring) { undo.addEdit(it.edit); push() } }
    document.addListener { UIUtil.invokeLaterIfNeeded { if (!disposed && area.text != document.text) mirror { area.text = document.text; undo.discardAllEdits() } } }
    for ((key, r) in listOf("ctrl Z" to { if (undo.canUndo()) undo.undo() }, "ctrl shift Z" to { if (undo.canRedo()) undo.redo() })) {
      area.inputMap.put(KeyStroke.getKeyStroke(key), key)
      area.actionMap.put(key, object : AbstractAction() { override fun actionPerformed(e: ActionEvent) { r(); push() } })
    }
  }
  private fun mirror(r: () -> Unit) {
    mirroring = true
    try { r() } finally { mirroring = false }
  }
  private fun push() = mirror { document.setText(area.text) }
  fun dispose() { disposed = true }
  override fun getDocument() = document
  override fun getProject() = project
  override fun getContentComponent() = area
  override fun getComponent() = scrollPane
  override fun getSelectionModel() = this
  override fun getSettings() = this
  // This is always the global scheme, while the IDE gives each editor its own scheme over it.
  override fun getColorsScheme() = EditorColorsManager.getInstance().globalScheme
  override fun getHighlighter() = highlighter
  override fun setViewer(isViewer: Boolean) { area.isEditable = !isViewer }
  override fun setSelection(startOffset: Int, endOffset: Int) = area.select(startOffset, endOffset)
  override fun isUseSoftWraps() = area.lineWrap
  override fun setUseSoftWraps(use: Boolean) { area.lineWrap = use }
}
