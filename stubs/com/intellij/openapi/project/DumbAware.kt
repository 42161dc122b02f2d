// Stand-in for the IDE's marker of things that may run while indexes are built, and its action base.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

interface DumbAware

abstract class DumbAwareAction(text: String?, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon), DumbAware
