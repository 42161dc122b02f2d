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
    e.presentation.isEnabled = node != null && isApplicable(node.fileInfo)
  }

  override fun actionPerformed(e: AnActionEvent) {
    treeComponent.selectedNode?.let { perform(it, e.dataContext) }
  }
}

internal class OpenScriptSourceAction(treeComponent: SourcesTreeComponent) : ScriptTreeActionBase(treeComponent, "Open Source") {
  override fun isApplicable(info: FileInfo) = info.isFile

  override fun perform(node: FileNode, context: DataContext) = node.navigateToSource()
}

// maps the URL of a script or directory to a local file or directory the user chooses
internal class SetLocalPathForScriptAction(treeComponent: SourcesTreeComponent) : ScriptTreeActionBase(treeComponent, "Specify Local Path...") {
  override fun isApplicable(info: FileInfo) = true

  override fun perform(node: FileNode, context: DataContext) =
    RemoteUrlMappingHelper.showSetLocalPathDialog(treeComponent.debugProcess, node.fileInfo.url, node.fileInfo.isFile)
}

// opens a listing of the script's source map: each generated position beside the source position it maps to
internal class VisualizeScriptSourcemap(treeComponent: SourcesTreeComponent) : ScriptTreeActionBase(treeComponent, "Visualize Source Map") {
  override fun isApplicable(info: FileInfo) = info.isFile && info.scripts.size == 1 && info.firstScript.sourceMap != null

  override fun perform(node: FileNode, context: DataContext) {
    val map = node.fileInfo.firstScript.sourceMap ?: return
    val text = StringBuilder()
    for (entry in map.generatedMappings) {
      text.append("${entry.generatedLine + 1}:${entry.generatedColumn + 1}\t")
      val source = entry.source
      if (source == null || source < 0) text.append("-\n")
      else text.append("${map.sources[source].toDecodedForm()}:${entry.sourceLine + 1}:${entry.sourceColumn + 1}${entry.name?.let { " $it" } ?: ""}\n")
    }
    val file = LightVirtualFile("${node.fileInfo.name}.mappings", FileTypes.PLAIN_TEXT, text.toString(), Charsets.UTF_8, LocalTimeCounter.currentTime())
    FileEditorManager.getInstance(project).openFile(file, true)
  }
}
