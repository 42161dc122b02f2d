// Stand-in for the IDE's console utilities.
package com.intellij.execution.impl

import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.*
import com.intellij.openapi.editor.colors.impl.DelegateColorScheme
import com.intellij.openapi.editor.highlighter.SyntaxHighlighter
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

object ConsoleViewUtil {
  private val types = ConcurrentHashMap<TextAttributesKey, ConsoleViewContentType>()
  fun updateConsoleColorScheme(scheme: EditorColorsScheme) = DelegateColorScheme(scheme)
  fun printWithHighlighting(console: LanguageConsoleView, text: String, highlighter: SyntaxHighlighter) = highlighter.highlight(text) { piece, key ->
    console.print(piece, if (key == null) ConsoleViewContentType.USER_INPUT else types.getOrPut(key) {
      Key<Any>(key.externalName).let { ConsoleViewContentType.registerNewConsoleViewType(it, key); ConsoleViewContentType.getConsoleViewType(it) }
    })
  }
}
