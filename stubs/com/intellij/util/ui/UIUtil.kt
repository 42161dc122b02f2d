// Stand-in for the IDE's UI utilities and table column description.
package com.intellij.util.ui

import javax.swing.*

object UIUtil {
  // This is judged here by a dark panel background, not by the look-and-feel name.
  @JvmStatic fun isUnderDarcula() = UIManager.getColor("Panel.background")?.let { it.red + it.green + it.blue < 384 } == true
  @JvmStatic fun invokeLaterIfNeeded(r: Runnable) = if (SwingUtilities.isEventDispatchThread()) r.run() else SwingUtilities.invokeLater(r)
}

abstract class ColumnInfo<Item, Aspect>(val name: String) {
  abstract fun valueOf(item: Item): Aspect
  open fun getColumnClass(): Class<*> = String::class.java
  open fun isCellEditable(item: Item) = false
  open fun setValue(item: Item, value: Aspect) {}
}
