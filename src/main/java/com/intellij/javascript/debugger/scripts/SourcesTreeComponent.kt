/*
 * Builds the Scripts tree view and its context menus. Construction initializes the tree builder
 * and hands it to SourceTabManager, so script changes refresh the tree. A popup handler then shows
 * file actions or directory actions, depending on the selected node.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.treeStructure.SimpleTree
import com.intellij.ui.treeStructure.SimpleTreeBuilder
import com.intellij.ui.treeStructure.WeightBasedComparator

import java.awt.Component

import javax.swing.JComponent

class SourcesTreeComponent(sourceTabManager: SourceTabManager) {
  private val tree = SimpleTree()
  /**
   * WeightBasedComparator sorts nodes by weight, which is how suggestRootNode's weights take
   * effect.
   */
  internal val treeBuilder = SimpleTreeBuilder(tree, tree.builderModel, SourcesTreeStructure(sourceTabManager), WeightBasedComparator(true))
  val mainComponent = ScrollPaneFactory.createScrollPane(tree)
  val debugProcess = sourceTabManager.debugProcess
  internal val selectedNode: FileNode?
    get() = tree.selectedNode as? FileNode

  val defaultFocusedComponent: JComponent
    get() = tree

  init {
    tree.isRootVisible = false
    tree.showsRootHandles = true
    // The root node is set up before setTreeBuilder requests the first refresh.
    treeBuilder.initRootNode()
    sourceTabManager.setTreeBuilder(treeBuilder)

    // The local-path action exists only for JavaScriptDebugConfiguration run profiles, and then it
    // appears in both menus.
    var setLocalPathForScriptAction: SetLocalPathForScriptAction? = null
    val session = debugProcess.session
    if (session.runProfile is JavaScriptDebugConfiguration) {
      setLocalPathForScriptAction = SetLocalPathForScriptAction(this)
    }

    val fileGroup = createPopupGroup()
    var dirGroup: DefaultActionGroup? = null
    if (setLocalPathForScriptAction != null) {
      dirGroup = DefaultActionGroup()
      dirGroup.add(setLocalPathForScriptAction)
      fileGroup.add(setLocalPathForScriptAction)
    }
    val dirGroup1 = dirGroup

    tree.addMouseListener(object : PopupHandler() {
      override fun invokePopup(comp: Component, x: Int, y: Int) {
        val selectedNode = selectedNode
        if (selectedNode != null) {
          // Directory nodes get no menu when no directory group was built.
          val group = if (selectedNode.fileInfo.isFile) fileGroup else dirGroup1
          group?.let {
            ActionManager.getInstance().createActionPopupMenu("unknown", it).component.show(comp, x, y)
          }
        }
      }
    })
  }

  private fun createPopupGroup(): DefaultActionGroup {
    val group = DefaultActionGroup()
    group.add(OpenScriptSourceAction(this))
    val browser = debugProcess.connection.browser
    // Actual-source and source-map actions are offered only when there is no browser or a
    // Chrome-family browser.
    if (browser == null || browser.family == BrowserFamily.CHROME) {
      group.add(OpenActualScriptSourceAction(this))
      group.add(VisualizeScriptSourcemap(this))
    }
    return group
  }
}
