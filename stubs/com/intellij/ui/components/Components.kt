// Stand-in for the IDE's list component, and panel showing a loading text until its content is there.
package com.intellij.ui.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.LayoutManager
import javax.swing.*

open class JBList<E> : JList<E>()

class JBLoadingPanel(manager: LayoutManager, parent: Disposable, startDelayMs: Int) : JPanel(manager) {
  private val label = JLabel("Loading...")
  private val timer = Timer(startDelayMs) { add(label); revalidate() }.apply { isRepeats = false }
  init { Disposer.register(parent) { stopLoading() } }
  fun startLoading() = timer.restart()
  fun stopLoading() {
    timer.stop()
    SwingUtilities.invokeLater { remove(label); revalidate(); repaint() }
  }
}
