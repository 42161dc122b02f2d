/*
 * A Swing panel of level filter check boxes and a Reset link. Each box click, and each click on
 * the link, notifies every registered FilterListener. Callers read the isShow properties and push
 * settings back with reset.
 */
package com.intellij.javascript.debugger.console

import java.awt.Cursor
import java.awt.GridLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * One check box per message level plus network messages, and a link that restores the defaults.
 */
class WebConsoleFilterForm {
  interface FilterListener {
    fun filtersChanged()

    fun filtersResetRequested()
  }

  private val listeners = ArrayList<FilterListener>()
  /**
   * Order matters: the isShow properties read indexes 0 to 5, and reset writes them, in this same
   * order.
   */
  private val boxes = listOf("Errors", "Warnings", "Info", "Log", "Debug", "Network").map { JCheckBox(it) }
  private val mainPanel = JPanel(GridLayout(0, 1))

  init {
    mainPanel.border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
    for (box in boxes) {
      box.addActionListener { listeners.forEach { it.filtersChanged() } }
      mainPanel.add(box)
    }
    // The link has no real target; clicks are caught by the mouse listener.
    val reset = JLabel("<html><a href=''>Reset</a></html>")
    reset.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    reset.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = listeners.forEach { it.filtersResetRequested() }
    })
    mainPanel.add(reset)
  }

  val isShowErrors get() = boxes[0].isSelected
  val isShowWarnings get() = boxes[1].isSelected
  val isShowInfo get() = boxes[2].isSelected
  val isShowLog get() = boxes[3].isSelected
  val isShowDebug get() = boxes[4].isSelected
  val isShowNetwork get() = boxes[5].isSelected

  fun getMainPanel(): JPanel = mainPanel

  fun reset(settings: WebConsoleViewSettings) {
    // Only the boxes change: setSelected fires no action events, so no listener is notified.
    with(settings) { listOf(showErrors, showWarnings, showInfo, showLog, showDebug, showNetwork) }.forEachIndexed { i, show -> boxes[i].isSelected = show }
  }

  fun addListener(listener: FilterListener) {
    listeners.add(listener)
  }
}
