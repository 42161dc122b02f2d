// Stand-in for the IDE's node_modules folder tracking.
package com.intellij.javascript.nodejs.library

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class NodeModulesDirectory(val nodeModulesDir: VirtualFile)

class NodeModulesDirectoryManager(private val project: Project) {
  val nodeModulesDirectories get() = ArrayList<NodeModulesDirectory>().also { collect(project.baseDir, it) }
  private fun collect(dir: VirtualFile?, result: MutableList<NodeModulesDirectory>) {
    for (c in dir?.children.orEmpty()) if (c.name == "node_modules") result.add(NodeModulesDirectory(c)) else if (c.isDirectory && c.name[0] != '.') collect(c, result)
  }
  /**
   * Makes a new manager per call, where the IDE returns one project service.
   */
  companion object { fun getInstance(project: Project) = NodeModulesDirectoryManager(project) }
}
