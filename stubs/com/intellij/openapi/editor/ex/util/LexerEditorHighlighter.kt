// Stand-in for the IDE's highlighter driven by a syntax highlighter, over the text it was given.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.highlighter.*

class LexerEditorHighlighter(private val highlighter: SyntaxHighlighter?) : EditorHighlighter {
  private var text: CharSequence = ""
  // This only stores the text, unlike the IDE's highlighter, which lexes it.
  override fun setText(text: CharSequence) { this.text = text }
  fun getSyntaxHighlighter() = highlighter
}
