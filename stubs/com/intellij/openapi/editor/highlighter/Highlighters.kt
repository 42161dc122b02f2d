// Stand-in for the IDE's editor highlighter and a script syntax highlighter.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors as C
import com.intellij.openapi.editor.colors.TextAttributesKey

interface EditorHighlighter { fun setText(text: CharSequence) }

/**
 * This is a regex-based class here, unlike the IDE's interface, which supplies a lexer and keys
 * per token.
 */
class SyntaxHighlighter {
  private val tokens = Regex("(//.*|/\\*[\\s\\S]*?(?:\\*/|$))|(\"(?:\\\\.|[^\"\\\\\\n])*\"?|'(?:\\\\.|[^'\\\\\\n])*'?)|\\b(\\d[\\w.]*)|\\b(var|let|const|function|return|if|else|for|" +
    "while|new|this|typeof|true|false|null|undefined|class|throw|try|catch|in|of|delete|void|await)\\b")
  private val keys = listOf(C.LINE_COMMENT, C.STRING, C.NUMBER, C.KEYWORD)
  fun highlight(text: String, out: (String, TextAttributesKey?) -> Unit) {
    var last = 0
    for (m in tokens.findAll(text)) {
      if (m.range.first > last) out(text.substring(last, m.range.first), null)
      out(m.value, keys[(1..4).first { m.groups[it] != null } - 1])
      last = m.range.last + 1
    }
    if (last < text.length) out(text.substring(last), null)
  }
}
