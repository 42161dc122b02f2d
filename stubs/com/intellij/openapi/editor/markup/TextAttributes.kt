// Stand-in for the IDE's text attributes.
package com.intellij.openapi.editor.markup

import java.awt.Color

/**
 * The effect colour and type are dropped here, unlike the IDE's attributes, which keep both.
 */
class TextAttributes(val foregroundColor: Color?, val backgroundColor: Color?, effectColor: Color?, effectType: Any?, val fontType: Int)
