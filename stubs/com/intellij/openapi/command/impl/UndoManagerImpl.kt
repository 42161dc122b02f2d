// Stand-in for the IDE's undo manager.
package com.intellij.openapi.command.impl

import com.intellij.openapi.command.undo.*
import com.intellij.openapi.editor.Document
import java.util.WeakHashMap
import javax.swing.undo.UndoManager as History

/**
 * One instance shared by all projects, unlike the IDE.
 */
object UndoManagerImpl : UndoManager() {
  private val histories = WeakHashMap<Document, History>()
  @Synchronized fun getHistory(document: Document) = histories.getOrPut(document) { History() }
  fun invalidateActionsFor(ref: DocumentReference) = getHistory(ref.document).discardAllEdits()
}
