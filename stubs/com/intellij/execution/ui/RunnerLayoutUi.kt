// Stand-in for the IDE's debugger window layout: the contents are tabs of one tabbed pane.
package com.intellij.execution.ui

import com.intellij.execution.ui.layout.PlaceInGrid
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTabbedPane

class RunnerLayoutUi(private val parent: Disposable) {
  val tabs = JTabbedPane()

  fun createContent(contentId: String, component: JComponent, displayName: String, icon: Icon?, toFocus: JComponent?) =
    Content(component, displayName, icon).also { Disposer.register(parent, it) }

  /**
   * Ignores the tab id, place and minimized flag; the IDE lays contents out in a grid.
   */
  fun addContent(content: Content, defaultTabId: Int, place: PlaceInGrid, minimized: Boolean): Content {
    tabs.addTab(content.displayName, content.icon, content.component)
    return content
  }
}
