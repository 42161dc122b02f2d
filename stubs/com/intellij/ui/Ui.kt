// Stand-in for the IDE's small Swing helpers.
package com.intellij.ui

import com.intellij.openapi.actionSystem.*
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.event.*
import javax.swing.*

abstract class AnActionButton(text: String?, icon: Icon?) : AnAction(text, null, icon)

fun interface AnActionButtonRunnable { fun run(button: AnActionButton) }

object GuiUtils {
  @JvmStatic fun enableChildren(enabled: Boolean, vararg components: Component) {
    for (c in components) c.isEnabled = enabled.also { if (c is Container) enableChildren(it, *c.components) }
  }
}

class SortedListModel<T>(private val comparator: Comparator<in T>) : AbstractListModel<T>() {
  private val items = ArrayList<T>()
  override fun getSize() = items.size
  override fun getElementAt(index: Int) = items[index]
  fun getItems(): List<T> = ArrayList(items)
  fun setAll(all: Collection<T>) {
    items.clear()
    items += all.sortedWith(comparator)
    fireContentsChanged(this, 0, Int.MAX_VALUE)
  }
  fun add(item: T) = items.binarySearch(item, comparator).let { if (it < 0) -it - 1 else it }.let { items.add(it, item); fireIntervalAdded(this, it, it) }
}

class ToolbarDecorator private constructor(private val target: JComponent) {
  private var add: AnActionButtonRunnable? = null
  private var edit: AnActionButtonRunnable? = null
  fun setAddAction(r: AnActionButtonRunnable) = apply { add = r }
  fun setEditAction(r: AnActionButtonRunnable) = apply { edit = r }
  /**
   * Up and down buttons never exist in this stub, so these calls change nothing, unlike the IDE,
   * which shows them unless disabled.
   */
  fun disableUpAction() = this
  fun disableDownAction() = this
  fun createPanel() = JPanel(BorderLayout()).also { p ->
    val bar = Box.createHorizontalBox()
    // Only add and edit buttons are made here, while the IDE's decorator also offers a remove
    // button.
    for ((text, r) in listOf("+" to add, "Edit" to edit)) if (r != null) {
      val a = object : AnActionButton(text, null) { override fun actionPerformed(e: AnActionEvent) { r.run(this) } }
      bar.add(JButton(text).apply { addActionListener { a.actionPerformed(a.createEvent(this, "")) } })
    }
    p.add(bar, BorderLayout.NORTH)
    p.add(JScrollPane(target))
  }
  companion object { @JvmStatic fun createDecorator(target: JComponent) = ToolbarDecorator(target) }
}

object ScrollPaneFactory { fun createScrollPane(view: Component) = JScrollPane(view) }

abstract class PopupHandler : MouseAdapter() {
  abstract fun invokePopup(comp: Component, x: Int, y: Int)
  override fun mousePressed(e: MouseEvent) = mouseReleased(e)
  override fun mouseReleased(e: MouseEvent) { if (e.isPopupTrigger) invokePopup(e.component, e.x, e.y) }
}

object AppUIUtil { fun invokeOnEdt(runnable: Runnable) = UIUtil.invokeLaterIfNeeded(runnable) }

interface DeferredIcon : Icon { fun evaluate(): Icon }

open class SimpleColoredText {
  val texts = ArrayList<String>()
  val attributes = ArrayList<SimpleTextAttributes>()
  fun append(text: String, attributes: SimpleTextAttributes) { texts += text; this.attributes += attributes }
  override fun toString() = texts.joinToString("")
}
