// Stand-in for the IDE's icon set: small painted shapes.
package com.intellij.icons

import java.awt.*
import javax.swing.Icon

/**
 * Each icon is a 16 by 16 painted circle, triangle or block in one colour, where the IDE's icons
 * are loaded image files.
 */
private fun icon(shape: Char, rgb: Int): Icon = object : Icon {
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = Color(rgb)
    when (shape) {
      'o' -> g.fillOval(x + 3, y + 3, 10, 10)
      '>' -> g.fillPolygon(intArrayOf(x + 4, x + 12, x + 4), intArrayOf(y + 3, y + 8, y + 13), 3)
      else -> g.fillRect(x + 2, y + 3, 12, 10)
    }
  }
}

object AllIcons {
  object Debugger {
    @JvmField val Db_set_breakpoint = icon('o', 0xE05555)
    @JvmField val Db_invalid_breakpoint = icon('#', 0xE05555)
    val Db_verified_breakpoint = icon('o', 0xC03030)
    val PromptInput = icon('>', 0x4A86C7)
    val Value = icon('o', 0x4A86C7)
    val Db_array = icon('#', 0x4A86C7)
    val Db_primitive = icon('#', 0x59A869)
  }
  object General { val Filter = icon('>', 0x777777) }
  object Actions {
    val GC = icon('#', 0x777777)
    val Find = icon('o', 0x777777)
    val ToggleSoftWrap = icon('>', 0x777777)
  }
  object RunConfigurations { val Scroll_down = icon('#', 0x4A86C7) }
  object Nodes {
    val Folder = icon('#', 0xE3B94F)
    val PpLib = icon('#', 0x8FA5C3)
    val PpLibFolder = icon('#', 0x9AA7B0)
    @JvmField val Function = icon('o', 0xD97A3B)
  }
  object FileTypes {
    @JvmField val Json = icon('#', 0x59A869)
    @JvmField val JavaScript = icon('#', 0xE0C440)
    @JvmField val Html = icon('#', 0xE06C3B)
  }
}
