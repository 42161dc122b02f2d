// Stand-in for the IDE's action.
package com.intellij.openapi.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.event.ActionEvent
import javax.swing.*
import javax.swing.text.JTextComponent

abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) {
  private val presentation = Presentation().also { it.text = text; it.description = description; it.icon = icon }
  private var shortcuts = CustomShortcutSet()
  fun getTemplatePresentation() = presentation
  fun setShortcutSet(set: CustomShortcutSet) { shortcuts = set }
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
  fun createEvent(c: Component?, place: String) = AnActionEvent(DataManager.getDataContext(c), presentation.copy(), place).also { update(it) }
  fun registerCustomShortcutSet(c: JComponent, parent: Disposable?) = registerCustomShortcutSet(shortcuts, c, parent)
  @JvmOverloads fun registerCustomShortcutSet(set: CustomShortcutSet, c: JComponent, parent: Disposable? = null) {
    val all = mutableListOf(c)
    var i = 0
    // Keys are bound only to c and the text components inside it at this moment; components added
    // later get no binding, unlike the IDE, which finds actions when the key is pressed.
    while (i < all.size) all[i++].components.filterIsInstanceTo(all)
    fun bind(a: Action?) = all.filter { it === c || it is JTextComponent }.forEach { t ->
      t.actionMap.put(this, a)
      for (k in set.strokes) t.getInputMap(if (t === c) JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT else JComponent.WHEN_FOCUSED).put(k, a?.let { this })
    }
    bind(object : AbstractAction() {
      override fun actionPerformed(ae: ActionEvent) = createEvent(c, "keyboard").let { if (it.presentation.isEnabled) this@AnAction.actionPerformed(it) }
    })
    if (parent != null) Disposer.register(parent) { bind(null) }
  }
}
