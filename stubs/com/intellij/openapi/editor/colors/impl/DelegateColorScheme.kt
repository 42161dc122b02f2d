// Stand-in for the IDE's scheme over another one.
package com.intellij.openapi.editor.colors.impl

import com.intellij.openapi.editor.colors.EditorColorsScheme

class DelegateColorScheme(delegate: EditorColorsScheme) : EditorColorsScheme() {
  /**
   * Only the font size is copied, once, unlike the IDE, which forwards every call to the delegate.
   */
  init { editorFontSize = delegate.editorFontSize }
}
