// Stand-in for the IDE's simple tree.
package com.intellij.ui.treeStructure

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import java.awt.event.*
import javax.swing.JTree
import javax.swing.tree.*

abstract class SimpleNode(project: Project?, parent: NodeDescriptor<*>?) : NodeDescriptor<Any>(project, parent) {
  internal var presentation = PresentationData()
  abstract fun getChildren(): Array<SimpleNode>
  protected open fun update(presentation: PresentationData) {}
  open fun isAlwaysLeaf() = false
  open fun getEqualityObjects(): Array<Any> = emptyArray()
  open fun handleDoubleClickOrEnter(tree: SimpleTree, inputEvent: InputEvent) {}
  internal fun updatePresentation() = PresentationData().also { update(it); presentation = it }
  override fun equals(other: Any?) = other === this || other?.javaClass == javaClass && getEqualityObjects().let { it.isNotEmpty() && it contentEquals (other as SimpleNode).getEqualityObjects() }
  override fun hashCode() = getEqualityObjects().let { if (it.isEmpty()) System.identityHashCode(this) else it.contentHashCode() }
  override fun toString() = presentation.toString()
  companion object { val NO_CHILDREN = arrayOf<SimpleNode>() }
}

abstract class CachingSimpleNode(project: Project?, parent: NodeDescriptor<*>?) : SimpleNode(project, parent) {
  private var children: Array<SimpleNode>? = null
  protected abstract fun buildChildren(): Array<SimpleNode>
  override fun getChildren() = children ?: buildChildren().also { children = it }
}

abstract class SimpleTreeStructure {
  abstract fun getRootElement(): Any
  open fun getChildElements(element: Any): Array<out Any> = (element as SimpleNode).getChildren()
}

class WeightBasedComparator(private val compareToString: Boolean) : Comparator<NodeDescriptor<*>> {
  override fun compare(a: NodeDescriptor<*>, b: NodeDescriptor<*>) = compareValues(a.getWeight(), b.getWeight()).takeIf { it != 0 || !compareToString } ?: "$a".compareTo("$b", true)
}

class SimpleTree : JTree(DefaultTreeModel(null)) {
  val builderModel get() = model as DefaultTreeModel
  val selectedNode get() = (selectionPath?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? SimpleNode
  init {
    setCellRenderer(object : DefaultTreeCellRenderer() {
      override fun getTreeCellRendererComponent(t: JTree, v: Any?, s: Boolean, e: Boolean, l: Boolean, r: Int, f: Boolean) =
        super.getTreeCellRendererComponent(t, v, s, e, l, r, f).also { icon = ((v as DefaultMutableTreeNode).userObject as? SimpleNode)?.presentation?.getIcon() }
    })
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) selectedNode?.handleDoubleClickOrEnter(this@SimpleTree, e) }
      // a right-click selects its row first, so the popup acts on that row
      override fun mousePressed(e: MouseEvent) = mouseReleased(e)
      override fun mouseReleased(e: MouseEvent) { if (e.isPopupTrigger) getPathForLocation(e.x, e.y)?.takeIf { !isPathSelected(it) }?.let { selectionPath = it } }
    })
    addKeyListener(object : KeyAdapter() { override fun keyPressed(e: KeyEvent) { if (e.keyCode == KeyEvent.VK_ENTER) selectedNode?.handleDoubleClickOrEnter(this@SimpleTree, e) } })
  }
}

class SimpleTreeBuilder(private val tree: JTree, private val model: DefaultTreeModel, private val structure: SimpleTreeStructure, private val comparator: Comparator<in NodeDescriptor<*>>) : Disposable {
  @Volatile private var disposed = false
  fun initRootNode() = rebuild()
  fun updateFromRoot() = UIUtil.invokeLaterIfNeeded { rebuild() }
  /**
   * Updates are not batched here: a call on the event thread rebuilds at once, and a call from any
   * other thread posts one rebuild per call, where the IDE's builder merges queued updates.
   */
  fun queueUpdate() = updateFromRoot()
  override fun dispose() { disposed = true }
  private fun key(path: TreePath) = path.path.drop(1).map { (it as DefaultMutableTreeNode).userObject }
  /**
   * Each rebuild here replaces every tree node and calls getChildren on every node that is not
   * always a leaf, where the IDE's builder fills children as nodes are expanded. Expansion and
   * selection carry over only where the path of user objects matches under equals.
   */
  private fun rebuild() {
    if (disposed) return
    val open = model.root?.let { tree.getExpandedDescendants(TreePath(it))?.toList() }.orEmpty().map(::key)
    val selected = tree.selectionPath?.let(::key)
    val root = DefaultMutableTreeNode((structure.getRootElement() as SimpleNode).also { it.updatePresentation() })
    val expand = mutableListOf(TreePath(root))
    var select: TreePath? = null
    fun load(parent: DefaultMutableTreeNode) {
      for (kid in structure.getChildElements(parent.userObject).map { (it as SimpleNode).also { it.updatePresentation() } }.sortedWith(comparator)) {
        val path = TreePath(DefaultMutableTreeNode(kid).also { parent.add(it); if (!kid.isAlwaysLeaf()) load(it) }.path)
        if (key(path) in open) expand += path
        if (key(path) == selected) select = path
      }
    }
    load(root)
    model.setRoot(root)
    expand.forEach(tree::expandPath)
    tree.selectionPath = select
  }
}
