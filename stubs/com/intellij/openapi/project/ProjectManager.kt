// Stand-in for the IDE's project manager.
package com.intellij.openapi.project

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.startup.StartupActivity
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

object ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()
  @JvmStatic fun getInstance() = this
  fun loadAndOpenProject(path: String) = Project(Paths.get(path).toAbsolutePath().normalize()).also { project ->
    projects.add(project)
    // These run at once here; the IDE runs them later, after opening.
    ExtensionPointName<StartupActivity>("com.intellij.postStartupActivity").extensionList.forEach { it.runActivity(project) }
  }
  fun getOpenProjects() = projects.filter { it.isOpen }.toTypedArray()
}
