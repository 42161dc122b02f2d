// Stand-in for the IDE's popup factory.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import java.awt.event.*
import javax.swing.*

class JBPopup(private val dialog: JDialog) {
  fun show(point: RelativePoint) {
    dialog.pack()
    dialog.location = point.screenPoint
    dialog.isVisible = true
  }
}

class ComponentPopupBuilder(private val content: JComponent) {
  private val dialog = JDialog()
  fun setProject(project: Project?) = this
  fun setTitle(title: String?) = apply { dialog.title = title }
  fun setMovable(movable: Boolean) = apply { dialog.isUndecorated = !movable }
  fun setRequestFocus(requestFocus: Boolean) = apply { dialog.focusableWindowState = requestFocus }
  fun createPopup() = JBPopup(dialog.apply {
    add(content)
    addWindowFocusListener(object : WindowAdapter() { override fun windowLostFocus(e: WindowEvent) = dispose() })
  })
}

object JBPopupFactory {
  fun getInstance() = this
  /**
   * The preferred focus component is ignored in this stub, unlike the IDE, which focuses it when
   * the popup opens.
   */
  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?) = ComponentPopupBuilder(content)
}
