/*
 * Responds to each look-and-feel change by asking the history view to run an empty action once its
 * page is ready.
 */
package com.intellij.javascript.debugger.console

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.LafManagerListener

class WebConsoleHistoryViewLafListener(private val view: WebConsoleHistoryView) : LafManagerListener {
  override fun lookAndFeelChanged(lafManager: LafManager) {
    view.runWhenPageReady { }
  }
}
