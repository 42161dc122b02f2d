// Stand-in for the IDE's text editor provider.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object TextEditorProvider : FileEditorProvider {
  @JvmStatic fun getInstance() = this
  /**
   * Any readable file is accepted here, binary too, unlike the IDE, which takes only text files.
   */
  override fun accept(project: Project, file: VirtualFile) = FileDocumentManager.getInstance().getDocument(file) != null
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = object : TextEditor {
    private val impl = EditorImpl(project, FileDocumentManager.getInstance().getDocument(file)!!, file)
    override fun getEditor() = impl
    override fun getComponent() = impl.getComponent()
    override fun getPreferredFocusedComponent() = impl.getContentComponent()
    override fun getName() = "Text"
    override fun dispose() = impl.dispose()
  }
  override fun getEditorTypeId() = "text-editor"
  override fun getPolicy() = FileEditorPolicy.NONE
}
