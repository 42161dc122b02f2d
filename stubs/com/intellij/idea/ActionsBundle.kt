// Stand-in for the IDE's bundle of action texts.
package com.intellij.idea

object ActionsBundle {
  private val texts = mapOf("action.EditorConsoleScrollToTheEnd.text" to "Scroll to the End")
  fun message(key: String, vararg params: Any) = java.text.MessageFormat.format(texts[key] ?: key, *params)
}
