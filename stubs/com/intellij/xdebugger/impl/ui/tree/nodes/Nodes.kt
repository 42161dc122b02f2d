// Stand-in for the IDE's variables tree nodes: values' presentation and children, inserted into the tree model on the Swing thread.
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.ui.SimpleColoredText
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.SimpleTextAttributes.GRAY_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES
import com.intellij.xdebugger.frame.*
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import java.awt.Color
import java.awt.event.MouseEvent
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.SwingUtilities
import javax.swing.tree.TreeNode
import javax.swing.tree.TreePath

abstract class XDebuggerTreeNodeHyperlink(val linkText: String) {
  val textAttributes = SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, Color.BLUE)
  abstract fun onClick(event: MouseEvent)
}

abstract class XDebuggerTreeNode(val tree: XDebuggerTree, private val parent: XDebuggerTreeNode?, @Volatile protected var leaf: Boolean) : TreeNode {
  @Volatile var text = SimpleColoredText()
    protected set
  @Volatile protected var myIcon: Icon? = null
  /**
   * Always null, so no node shows a link, unlike the IDE, where a value node can carry one.
   */
  val link: XDebuggerTreeNodeHyperlink? = null
  abstract val children: List<TreeNode>
  val path: TreePath get() = parent?.path?.pathByAddingChild(this) ?: TreePath(this)
  fun getIcon() = myIcon
  override fun getParent() = parent
  override fun getChildAt(index: Int) = children[index]
  override fun getChildCount() = children.size
  override fun getIndex(node: TreeNode) = children.indexOf(node)
  override fun getAllowsChildren() = !leaf
  override fun isLeaf() = leaf
  override fun children() = Collections.enumeration(children)
  override fun toString() = text.toString()
}

class MessageTreeNode internal constructor(tree: XDebuggerTree, parent: XDebuggerTreeNode, message: String, attributes: SimpleTextAttributes, val isEllipsis: Boolean) :
  XDebuggerTreeNode(tree, parent, true) {
  init {
    text.append(message, attributes)
  }
  override val children get() = emptyList<TreeNode>()
}

open class XValueContainerNode<V : XValueContainer>(tree: XDebuggerTree, parent: XDebuggerTreeNode?, leaf: Boolean, val valueContainer: V) :
  XDebuggerTreeNode(tree, parent, leaf), XCompositeNode {
  private val list = CopyOnWriteArrayList<XDebuggerTreeNode>()
  @Volatile private var started = false
  @Volatile private var obsolete = false

  override val children: List<TreeNode>
    get() {
      if (!started && !leaf) startComputingChildren()
      return list
    }

  // drops the message nodes ("... more" too) and asks the container again: it goes on where it stopped
  fun startComputingChildren() {
    started = true
    SwingUtilities.invokeLater {
      for (child in list.filterIsInstance<MessageTreeNode>()) {
        val index = list.indexOf(child)
        list.remove(child)
        tree.treeModel.nodesWereRemoved(this, intArrayOf(index), arrayOf(child))
      }
    }
    valueContainer.computeChildren(this)
  }

  override fun addChildren(children: XValueChildrenList, last: Boolean) = add(children.values.map { XValueNodeImpl(tree, this, it.name, it) })

  override fun tooManyChildren(remaining: Int) = add(listOf(MessageTreeNode(tree, this, "... ($remaining more)", GRAY_ATTRIBUTES, true)))

  override fun setErrorMessage(errorMessage: String) = add(listOf(MessageTreeNode(tree, this, errorMessage, SimpleTextAttributes(0, Color.RED), false)))

  private fun add(nodes: List<XDebuggerTreeNode>) = SwingUtilities.invokeLater {
    val indices = IntArray(nodes.size) { list.size + it }
    list.addAll(nodes)
    if (nodes.isNotEmpty()) tree.treeModel.nodesWereInserted(this, indices)
  }

  fun setObsolete() {
    obsolete = true
  }

  override fun isObsolete(): Boolean = obsolete || (getParent() as? XValueContainerNode<*>)?.isObsolete() == true
}

class XValueNodeImpl(tree: XDebuggerTree, parent: XDebuggerTreeNode?, val name: String, value: XValue) : XValueContainerNode<XValue>(tree, parent, true, value), XValueNode {
  init {
    text.append(name, REGULAR_ATTRIBUTES)
    value.computePresentation(this, XValuePlace.TREE)
  }

  override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
    val t = SimpleColoredText()
    if (name.isNotEmpty()) t.append(name + presentation.getSeparator(), REGULAR_ATTRIBUTES)
    presentation.getType()?.let { t.append("{$it} ", GRAY_ATTRIBUTES) }
    presentation.renderValue { t.append(it, REGULAR_ATTRIBUTES) }
    text = t
    myIcon = icon
    leaf = !hasChildren
    SwingUtilities.invokeLater { tree.treeModel.nodeChanged(this) }
  }

  override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) = setPresentation(icon, object : XValuePresentation() {
    override fun getType() = type
    override fun renderValue(renderer: XValueTextRenderer) = renderer.renderValue(value)
  }, hasChildren)
}
