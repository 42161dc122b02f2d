// Stand-in for the IDE's base of editors whose content arrives later.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import java.beans.*

abstract class BaseRemoteFileEditor(protected val myProject: Project) : FileEditor, PropertyChangeListener {
  private val listeners = PropertyChangeSupport(this)
  @Volatile private var disposed = false
  override fun propertyChange(e: PropertyChangeEvent) = listeners.firePropertyChange(e.propertyName, e.oldValue, e.newValue)
  override fun addPropertyChangeListener(listener: PropertyChangeListener) = listeners.addPropertyChangeListener(listener)
  protected fun contentLoaded() = listeners.firePropertyChange("loaded", false, true)
  protected fun contentRejected() = listeners.firePropertyChange("valid", true, false)
  override fun isValid() = !disposed
  override fun dispose() { disposed = true }
}
