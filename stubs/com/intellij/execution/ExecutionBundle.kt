// Stand-in for the IDE's bundle of run/console texts.
package com.intellij.execution

object ExecutionBundle {
  private val texts = mapOf("clear.all.from.console.action.name" to "Clear All")
  fun message(key: String, vararg params: Any) = java.text.MessageFormat.format(texts[key] ?: key, *params)
}
