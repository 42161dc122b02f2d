// Stand-in for the IDE's process output kinds, process handle, and terminal escape decoder.
package com.intellij.execution.process

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import java.awt.Color

object ProcessOutputTypes {
  val STDOUT = Key<Any>("stdout")
  val STDERR = Key<Any>("stderr")
  val SYSTEM = Key<Any>("system")
}

/**
 * ProcessHandler here has no members, while the IDE's declares methods to start, stop and listen
 * to a process.
 */
abstract class ProcessHandler

class AnsiEscapeDecoder {
  fun interface ColoredTextAcceptor { fun coloredTextAvailable(text: String, attributes: Key<*>) }
  private var fg = -1
  private var bg = -1
  private var style = 0
  fun escapeText(text: String, outputType: Key<*>, acceptor: ColoredTextAcceptor) {
    var last = 0
    for (m in Regex("\u001b\\[([\\d;?]*)([A-Za-z])").findAll(text) + sequenceOf(null)) {
      val end = m?.range?.first ?: text.length
      if (end > last) acceptor.coloredTextAvailable(text.substring(last, end), key(outputType))
      if (m == null) break
      if (m.groupValues[2] == "m") for (p in m.groupValues[1].split(';').map { it.toIntOrNull() ?: 0 }) when (p) {
        0 -> { fg = -1; bg = -1; style = 0 }
        1, 3 -> style = style or (p / 2 + 1)
        22, 23 -> style = style and (if (p == 22) 2 else 1)
        in 30..37, in 90..97 -> fg = PALETTE[p % 10 + p / 90 * 8]
        in 40..47, in 100..107 -> bg = PALETTE[p % 10 + p / 100 * 8]
        39 -> fg = -1
        49 -> bg = -1
      }
      last = m.range.last + 1
    }
  }
  private fun key(type: Key<*>): Key<*> {
    if (fg < 0 && bg < 0 && style == 0) return type
    val name = "${type}_${fg.toString(16)}_${bg.toString(16)}_$style"
    val attributes = TextAttributes(Color(fg).takeIf { fg >= 0 }, Color(bg).takeIf { bg >= 0 }, null, null, style)
    return synchronized(KEYS) { KEYS.getOrPut(name) { Key<Any>(name).also { ConsoleViewContentType.registerNewConsoleViewType(it, TextAttributesKey.createTextAttributesKey(name, attributes)) } } }
  }
  private companion object {
    val PALETTE = intArrayOf(0, 0xCD3131, 0x0DBC79, 0xE5E510, 0x2472C8, 0xBC3FBC, 0x11A8CD, 0xE5E5E5, 0x666666, 0xF14C4C, 0x23D18B, 0xF5F543, 0x3B8EEA, 0xD670D6, 0x29B8DB, 0xFFFFFF)
    val KEYS = HashMap<String, Key<*>>()
  }
}
