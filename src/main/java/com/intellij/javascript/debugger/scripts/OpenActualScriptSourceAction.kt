/*
 * Adds an "Open Actual Source" action to the Scripts tree. It is enabled only for entries holding
 * exactly one script while the debugger connection is CONNECTED. It resolves that script to a file
 * by URL or VM source and opens it in an editor from an EDT consumer.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.socketConnection.ConnectionStatus

internal class OpenActualScriptSourceAction(treeComponent: SourcesTreeComponent) : ScriptTreeActionBase(treeComponent, "Open Actual Source") {
  override fun isApplicable(info: FileInfo) = info.scripts.size == 1 && treeComponent.debugProcess.connection.state.status == ConnectionStatus.CONNECTED

  override fun perform(node: FileNode, context: DataContext) {
    val debugProcess = treeComponent.debugProcess
    val viewSupport = debugProcess.debuggerViewSupport
    viewSupport.getFileByUrlOrVmSource(node.fileInfo.firstScript, false)
      .onSuccess(object : ConsumerOnEdt<VirtualFile>(project) {
        override fun consume(project: Project, file: VirtualFile) {
          FileEditorManager.getInstance(project).openFile(file, true)
        }
      })
  }
}
