/*
 * Declares an extension point whose implementations add content to a JavaScript debug session's
 * layout.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import java.util.concurrent.atomic.AtomicInteger

// adds a tab to the debug session's window
interface RunnerContentProvider {
  fun registerContent(ui: RunnerLayoutUi, debugProcess: JavaScriptDebugProcess<out VmConnection<Vm>>, tabIdCounter: AtomicInteger)

  companion object {
    // Implementations are registered under this name.
    @JvmField val EP_NAME = ExtensionPointName<RunnerContentProvider>("JavaScriptDebugger.runnerContentProvider")
  }
}
