/*
 * Puts a find bar into the console's header and sends its searches to the console. The console
 * does the matching and moves between matches. The session only remembers the last searched text
 * and tints the field when nothing is found.
 */
package com.intellij.javascript.debugger.console

import com.intellij.openapi.project.Project
import java.awt.Color
import java.awt.FlowLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * A find bar above the console history: typing searches, Enter and Shift+Enter move between the
 * matches, Escape or the close button ends the session.
 */
class WebConsoleSearchSession(private val console: WebConsoleView, project: Project) {
  private val field = JTextField(24)
  private val matchCase = JCheckBox("Match case")
  /**
   * The last text passed to findText, so keys that leave the text unchanged, such as the arrow
   * keys, do not search again.
   */
  private var searched: String? = null

  init {
    val bar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 1))
    bar.add(field)
    bar.add(button("\u2191") { console.selectPrevFindResult() })
    bar.add(button("\u2193") { console.selectNextFindResult() })
    bar.add(matchCase)
    bar.add(button("\u00d7") { close() })
    matchCase.addActionListener { find() }
    field.addKeyListener(object : KeyAdapter() {
      override fun keyReleased(e: KeyEvent) {
        when {
          e.keyCode == KeyEvent.VK_ESCAPE -> close()
          e.keyCode == KeyEvent.VK_ENTER -> if (e.isShiftDown) console.selectPrevFindResult() else console.selectNextFindResult()
          // Any other key searches only if the text has changed since the last search.
          field.text != searched -> find()
        }
      }
    })
    console.headerComponent = bar
    field.requestFocusInWindow()
  }

  private fun button(text: String, action: () -> Unit) = JButton(text).apply { addActionListener { action() } }

  private fun find() {
    val text = field.text
    searched = text
    console.findText(text, matchCase.isSelected).onSuccess { found ->
      SwingUtilities.invokeLater { field.background = if (found || text.isEmpty()) UIManager.getColor("TextField.background") else Color(0xFF, 0xCC, 0xCC) }
    }
  }

  private fun close() {
    // The bar is removed and the console is told the session ended; the bar is not reused.
    console.headerComponent = null
    console.searchSessionStopped()
  }
}
