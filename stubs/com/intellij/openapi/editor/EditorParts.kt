// Stand-in for the IDE's editor selection, editor settings and language-independent highlighting keys.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey as key
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

interface SelectionModel { fun setSelection(startOffset: Int, endOffset: Int) }

interface EditorSettings {
  fun isUseSoftWraps(): Boolean
  fun setUseSoftWraps(use: Boolean)
}

object DefaultLanguageHighlighterColors {
  /**
   * The colours are fixed here, while the IDE takes them from the current colour scheme.
   */
  private fun attrs(rgb: Int, fontType: Int) = TextAttributes(Color(rgb), null, null, null, fontType)
  val NUMBER = key("DEFAULT_NUMBER", attrs(0x1750EB, 0))
  val STRING = key("DEFAULT_STRING", attrs(0x067D17, 0))
  val KEYWORD = key("DEFAULT_KEYWORD", attrs(0x0033B3, 1))
  val LINE_COMMENT = key("DEFAULT_LINE_COMMENT", attrs(0x8C8C8C, 2))
}
