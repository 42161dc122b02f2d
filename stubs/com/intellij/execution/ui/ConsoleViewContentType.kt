// Stand-in for the IDE's console content types.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.editor.colors.*
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import java.awt.Color
import java.util.concurrent.*

class ConsoleViewContentType(private val name: String, private val key: TextAttributesKey) {
  val attributes: TextAttributes get() = EditorColorsManager.getInstance().globalScheme.getAttributes(key)
  override fun toString() = name
  companion object {
    private val all = CopyOnWriteArrayList<ConsoleViewContentType>()
    private val byKey = ConcurrentHashMap<Key<*>, ConsoleViewContentType>()
    private fun type(name: String, rgb: Int? = null) =
      ConsoleViewContentType(name, TextAttributesKey.createTextAttributesKey("CONSOLE_$name", TextAttributes(rgb?.let(::Color), null, null, null, 0))).also { all.add(it) }
    val NORMAL_OUTPUT = type("NORMAL_OUTPUT")
    val ERROR_OUTPUT = type("ERROR_OUTPUT", 0xCC0000)
    val USER_INPUT = type("USER_INPUT", 0x008000)
    val SYSTEM_OUTPUT = type("SYSTEM_OUTPUT", 0x808080)
    val LOG_ERROR_OUTPUT = type("LOG_ERROR_OUTPUT", 0xCC0000)
    val LOG_WARNING_OUTPUT = type("LOG_WARNING_OUTPUT", 0xA66F00)
    val LOG_INFO_OUTPUT = type("LOG_INFO_OUTPUT", 0x2060C0)
    val LOG_DEBUG_OUTPUT = type("LOG_DEBUG_OUTPUT", 0x808080)
    init {
      byKey[ProcessOutputTypes.STDOUT] = NORMAL_OUTPUT
      byKey[ProcessOutputTypes.STDERR] = ERROR_OUTPUT
      byKey[ProcessOutputTypes.SYSTEM] = SYSTEM_OUTPUT
    }
    fun registerNewConsoleViewType(key: Key<*>, attributesKey: TextAttributesKey) {
      val type = ConsoleViewContentType(key.toString(), attributesKey)
      all.remove(byKey.put(key, type))
      all.add(type)
    }
    fun getConsoleViewType(key: Key<*>) = byKey[key] ?: NORMAL_OUTPUT
    fun getRegisteredTypes(): Collection<ConsoleViewContentType> = ArrayList(all)
  }
}
