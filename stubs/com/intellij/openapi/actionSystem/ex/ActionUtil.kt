// Stand-in for the IDE's action utilities.
package com.intellij.openapi.actionSystem.ex

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CustomShortcutSet
import javax.swing.KeyStroke

object ActionUtil {
  fun copyFrom(action: AnAction, actionId: String) {
    val p = action.getTemplatePresentation()
    // Knows two ids; other ids change nothing, unlike the IDE.
    when (actionId) {
      "Find" -> {
        p.text = "Find..."
        p.icon = AllIcons.Actions.Find
        action.setShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke("ctrl F")))
      }
      "EditorToggleUseSoftWraps" -> {
        p.text = "Soft-Wrap"
        p.icon = AllIcons.Actions.ToggleSoftWrap
      }
    }
  }
}
