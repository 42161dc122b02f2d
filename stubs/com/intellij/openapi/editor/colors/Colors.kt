// Stand-in for the IDE's text attribute keys, font kinds and colour scheme listener.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes

class TextAttributesKey private constructor(val externalName: String, val defaultAttributes: TextAttributes) {
  override fun toString() = externalName

  companion object {
    /**
     * Each call makes a new key here, unlike the IDE, which returns one shared key per name.
     */
    fun createTextAttributesKey(name: String, defaultAttributes: TextAttributes) = TextAttributesKey(name, defaultAttributes)
  }
}

enum class EditorFontType {
  PLAIN, BOLD, ITALIC, CONSOLE_PLAIN
}

interface EditorColorsListener {
  fun globalSchemeChange(scheme: EditorColorsScheme?)
  fun schemeChangedOrSwitched(scheme: EditorColorsScheme?) {}
}
