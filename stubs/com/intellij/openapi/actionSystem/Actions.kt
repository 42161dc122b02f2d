// Stand-in for the IDE's action system parts.
package com.intellij.openapi.actionSystem

import java.awt.Component
import javax.swing.*

fun interface DataContext { fun getData(dataId: String): Any? }

interface DataProvider { fun getData(dataId: String): Any? }

class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(context: DataContext) = context.getData(name) as T?
  companion object { @JvmStatic fun <T> create(name: String) = DataKey<T>(name) }
}

interface Toggleable {
  companion object { fun setSelected(p: Presentation, state: Boolean) = p.putClientProperty("selected", state) }
}

abstract class ToggleAction : AnAction(), Toggleable {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)
  override fun update(e: AnActionEvent) = Toggleable.setSelected(e.presentation, isSelected(e))
  override fun actionPerformed(e: AnActionEvent) = (!isSelected(e)).let { setSelected(e, it); Toggleable.setSelected(e.presentation, it) }
}

class CustomShortcutSet(vararg val strokes: KeyStroke)

class DefaultActionGroup {
  internal val actions = ArrayList<AnAction>()
  fun add(action: AnAction) { actions += action }
}

class ActionPopupMenu(val component: JPopupMenu)

object ActionManager {
  fun getInstance() = this
  /**
   * Rebuilds one flat item per action at each show; the IDE's menus also handle separators,
   * submenus and hidden actions.
   */
  fun createActionPopupMenu(place: String, group: DefaultActionGroup) = ActionPopupMenu(object : JPopupMenu() {
    override fun show(invoker: Component, x: Int, y: Int) {
      removeAll()
      for (a in group.actions) a.createEvent(invoker, place).let { e ->
        add(JMenuItem(e.presentation.text, e.presentation.icon)).apply {
          isEnabled = e.presentation.isEnabled
          toolTipText = e.presentation.description
          addActionListener { a.actionPerformed(e) }
        }
      }
      super.show(invoker, x, y)
    }
  })
}
