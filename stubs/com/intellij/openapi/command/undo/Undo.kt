// Stand-in for the IDE's undo manager and document references in the undo history.
package com.intellij.openapi.command.undo

import com.intellij.openapi.command.impl.UndoManagerImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

abstract class UndoManager {
  /**
   * The project is ignored here, unlike the IDE, which gives each project its own undo manager.
   */
  companion object { fun getInstance(project: Project?): UndoManager = UndoManagerImpl }
}

class DocumentReference(val document: Document)

object DocumentReferenceManager {
  fun getInstance() = this
  fun create(document: Document) = DocumentReference(document)
}
