/*
 * Adds a non-closable Scripts tab to the bottom of the debugger layout, showing a
 * SourcesTreeComponent built on the debug process's SourceTabManager.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.execution.ui.layout.PlaceInGrid
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.RunnerContentProvider
import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.openapi.util.Disposer

import java.util.concurrent.atomic.AtomicInteger

import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection

internal class SourcesRunnerContentProvider : RunnerContentProvider {
  override fun registerContent(ui: RunnerLayoutUi, debugProcess: JavaScriptDebugProcess<out VmConnection<Vm>>, tabIdCounter: AtomicInteger) {
    val treeComponent = SourcesTreeComponent(debugProcess.sourceTabManager)
    val content = ui.createContent("SCRIPTS_CONTENT", treeComponent.mainComponent, "Scripts",
            JavaScriptFileType.INSTANCE.icon, treeComponent.defaultFocusedComponent)
    content.isCloseable = false
    // Closing the layout disposes the tree builder and, with it, the refresh alarm bound to it in
    // setTreeBuilder.
    Disposer.register(content, treeComponent.treeBuilder)
    // The shared counter gives this tab an id distinct from tabs added by other providers.
    ui.addContent(content, tabIdCounter.incrementAndGet(), PlaceInGrid.bottom, false)
  }
}
