// Stand-in for the IDE's hook that lets a debug process add tabs to the session window.
package com.intellij.xdebugger.ui

import com.intellij.execution.ui.RunnerLayoutUi

open class XDebugTabLayouter {
  open fun registerAdditionalContent(ui: RunnerLayoutUi) {}
}
