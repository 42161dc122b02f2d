// Stand-in for the IDE's variables tree: a JTree over nodes that compute their children when asked.
package com.intellij.xdebugger.impl.ui.tree

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.ui.tree.nodes.MessageTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JTree
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel

class XDebuggerTree(project: Project) : JTree(DefaultTreeModel(null)) {
  val treeModel: DefaultTreeModel get() = model as DefaultTreeModel

  init {
    isRootVisible = false
    showsRootHandles = true
    // Plain Swing labels do not draw the fragments' colors and styles, unlike the IDE's tree,
    // which paints each fragment in its own style.
    setCellRenderer(object : DefaultTreeCellRenderer() {
      override fun getTreeCellRendererComponent(tree: JTree, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, focus: Boolean) =
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus).also { icon = (value as? XDebuggerTreeNode)?.getIcon() }
    })
    // a click on "... more" asks the parent for its next children
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val node = getPathForLocation(e.x, e.y)?.lastPathComponent as? MessageTreeNode ?: return
        if (node.isEllipsis) (node.getParent() as XValueContainerNode<*>).startComputingChildren()
      }
    })
  }
}
