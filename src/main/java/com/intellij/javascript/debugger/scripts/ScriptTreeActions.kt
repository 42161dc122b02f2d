/*
 * Popup menu actions for the Scripts tab tree, and each one acts on the tree's currently selected
 * node. The base class reads the selection in both update and actionPerformed. Subclasses
 * therefore only decide which FileInfo they apply to and what to do with the node. The project
 * comes from the tree's debug process session. Results go either to navigation, a local-path
 * dialog, or a plain-text in-memory file opened in an editor.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.javascript.debugger.RemoteUrlMappingHelper
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.LocalTimeCounter

// an action of the Scripts tab's popup menu on the selected node
internal abstract class ScriptTreeActionBase(protected val treeComponent: SourcesTreeComponent, text: String) : AnAction(text) {
  protected val project: Project
    get() = treeComponent.debugProcess.session.project

  abstract fun isApplicable(info: FileInfo): Boolean

  abstract fun perform(node: FileNode, context: DataContext)

  override fun update(e: AnActionEvent) {
    val node = treeComponent.selectedNode
    // The action is disabled when nothing is selected. The selection is read again when the action
    // runs, so a node that is gone by then makes the action do nothing.
    e.presentation.isEnabled = node != null && isApplicable(node.fileInfo)
  }

  override fun actionPerformed(e: AnActionEvent) {
    treeComponent.selectedNode?.let { perform(it, e.dataContext) }
  }
}

internal class OpenScriptSourceAction(treeComponent: SourcesTreeComponent) : ScriptTreeActionBase(treeComponent, "Open Source") {
  /**
   * Only file nodes qualify, so group nodes such as libraries never offer Open Source.
   */
  override fun isApplicable(info: FileInfo) = info.isFile

  override fun perform(node: FileNode, context: DataContext) = node.navigateToSource()
}

internal class SetLocalPathForScriptAction(treeComponent: SourcesTreeComponent) : ScriptTreeActionBase(treeComponent, "Specify Local Path...") {
  /**
   * This applies to every node, files and groups alike. The node's isFile flag is passed to the
   * dialog along with its URL.
   */
  override fun isApplicable(info: FileInfo) = true

  override fun perform(node: FileNode, context: DataContext) =
    RemoteUrlMappingHelper.showSetLocalPathDialog(treeComponent.debugProcess, node.fileInfo.url, node.fileInfo.isFile)
}

// lists the script's mappings: generated position, source position
internal class VisualizeScriptSourcemap(treeComponent: SourcesTreeComponent) : ScriptTreeActionBase(treeComponent, "Visualize Source Map") {
  /**
   * Exactly one script is required because perform reads only firstScript's map. A file loaded by
   * several scripts never offers this action.
   */
  override fun isApplicable(info: FileInfo) = info.isFile && info.scripts.size == 1 && info.firstScript.sourceMap != null

  override fun perform(node: FileNode, context: DataContext) {
    // The map is checked in update, but it is read again here, and a null map just returns.
    val map = node.fileInfo.firstScript.sourceMap ?: return
    val text = map.generatedMappings.joinToString("") {
      "${it.generatedLine + 1}:${it.generatedColumn + 1}\t${map.sources.getOrNull(it.source)?.toDecodedForm()}:${it.sourceLine + 1}:${it.sourceColumn + 1} ${it.name ?: ""}\n"
    }
    // The file's name is the node's name with .mappings appended, for example app.js.mappings. Its
    // modification stamp comes from LocalTimeCounter.
    val file = LightVirtualFile("${node.fileInfo.name}.mappings", FileTypes.PLAIN_TEXT, text, Charsets.UTF_8, LocalTimeCounter.currentTime())
    FileEditorManager.getInstance(project).openFile(file, true)
  }
}
