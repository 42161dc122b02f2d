/*
 * Turns IDE editor colours and console settings into CSS for the console web page. Colours become
 * hex strings and text attributes become inline declarations. convertIDEStylesToCss combines these
 * with the font and the filter rules.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics

/**
 * Alpha is masked off and the rest is padded to six hex digits, e.g. opaque blue (rgb 0xff0000ff)
 * gives "#0000ff".
 */
private fun Color.css() = String.format("#%06x", rgb and 0xffffff)

/**
 * Every non-word character becomes an underscore so the name works as a CSS class, e.g. a type
 * whose text is "A.B" gives "ct-A_B".
 */
fun getSelectorName(contentType: ConsoleViewContentType) = "ct-" + contentType.toString().replace(Regex("\\W"), "_")

fun TextAttributes.textAttributesToInlineCss(): String {
  val css = StringBuilder()
  foregroundColor?.let { css.append("color:").append(it.css()).append(';') }
  backgroundColor?.let { css.append("background-color:").append(it.css()).append(';') }
  // Bold and italic are bit flags, so both rules can be emitted.
  if (fontType and Font.BOLD != 0) css.append("font-weight:bold;")
  if (fontType and Font.ITALIC != 0) css.append("font-style:italic;")
  return css.toString()
}

/**
 * One rule per registered content type, the console font, and display:none for the message levels
 * and sources the filter hides. The result has no quote or line break: it goes into a JS string.
 */
fun convertIDEStylesToCss(prefix: String, colorScheme: EditorColorsScheme, fontMetrics: FontMetrics, settings: WebConsoleViewSettings): String {
  val font = fontMetrics.font
  val css = StringBuilder("body{background:${colorScheme.defaultBackground.css()}}")
  css.append(".$prefix{font-family:\"${font.family}\",monospace;font-size:${font.size}px;line-height:${fontMetrics.height}px}")
  for (type in ConsoleViewContentType.getRegisteredTypes()) {
    css.append(".$prefix .${getSelectorName(type)}{${type.attributes.textAttributesToInlineCss()}}")
  }
  val hidden = mapOf("level-error" to settings.showErrors, "level-warning" to settings.showWarnings, "level-info" to settings.showInfo,
                     "level-log" to settings.showLog, "level-debug" to settings.showDebug, "source-network" to settings.showNetwork)
  // Only settings that are off produce rules, and the class is joined to the prefix without a
  // space, e.g. ".p.level-log{display:none}".
  hidden.filter { !it.value }.keys.forEach { css.append(".$prefix.$it{display:none}") }
  return css.toString().replace("'", "")
}
