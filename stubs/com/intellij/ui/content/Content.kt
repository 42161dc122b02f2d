// Stand-in for the IDE's content: one tab of the debugger window.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.Icon
import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String, val icon: Icon?) : Disposable {
  var isCloseable = true
  override fun dispose() {}
}
