// Stand-in for the IDE's look-and-feel manager and listener topic, and the UI settings (in memory).
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

class LafManager

interface LafManagerListener {
  fun lookAndFeelChanged(source: LafManager)
  companion object { val TOPIC = Topic("LookAndFeel", LafManagerListener::class.java) }
}

class UISettings {
  var presentationMode = false
  var presentationModeFontSize = 24
  companion object {
    val instance = UISettings()
    val defFontScale = 1f
  }
}
