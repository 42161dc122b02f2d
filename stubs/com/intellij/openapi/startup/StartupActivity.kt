// Stand-in for the IDE's project startup activity.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
  fun runActivity(project: Project)
  interface DumbAware : StartupActivity
}
