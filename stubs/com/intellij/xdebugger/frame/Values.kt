// Stand-in for the IDE's debugger values and the tree nodes that receive their presentation and children.
package com.intellij.xdebugger.frame

import com.intellij.util.ThreeState
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.concurrency.Obsolescent
import javax.swing.Icon

abstract class XValueContainer {
  open fun computeChildren(node: XCompositeNode) = node.addChildren(XValueChildrenList.EMPTY, true)
}

abstract class XValue : XValueContainer() {
  abstract fun computePresentation(node: XValueNode, place: XValuePlace)
  open fun computeSourcePosition(navigatable: XNavigatable) = navigatable.setSourcePosition(null)
  open fun canNavigateToSource() = false
  open fun computeInlineDebuggerData(callback: XInlineDebuggerDataCallback) = ThreeState.UNSURE
}

abstract class XNamedValue(val name: String) : XValue()

/**
 * Only the tree place; the IDE also has TOOLTIP.
 */
enum class XValuePlace { TREE }

interface XNavigatable {
  fun setSourcePosition(sourcePosition: XSourcePosition?)
}

abstract class XInlineDebuggerDataCallback {
  abstract fun computed(position: XSourcePosition?)
}

interface XValueNode : Obsolescent {
  fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean)
  fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean)
}

interface XCompositeNode : Obsolescent {
  fun addChildren(children: XValueChildrenList, last: Boolean)
  fun tooManyChildren(remaining: Int)
  fun setErrorMessage(errorMessage: String)
}

class XValueChildrenList {
  val values = ArrayList<XNamedValue>()
  fun add(value: XNamedValue) = values.add(value)
  companion object {
    @JvmField val EMPTY = XValueChildrenList()
  }
}

abstract class XValuePresentation {
  open fun getSeparator() = " = "
  open fun getType(): String? = null
  abstract fun renderValue(renderer: XValueTextRenderer)

  fun interface XValueTextRenderer {
    fun renderValue(value: String)
  }
}
