// Stand-in for the IDE's project roots: the project directory.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.*

class ProjectRootManager(private val project: Project) {
  // Only the base directory counts here, unlike the IDE's module content roots.
  val contentRoots get() = listOfNotNull(project.baseDir).toTypedArray()
  fun getFileIndex() = this
  fun getContentRootForFile(file: VirtualFile) = contentRoots.firstOrNull { it == file || VfsUtil.getRelativeLocation(file, it) != null }
  fun isExcluded(file: VirtualFile) = getContentRootForFile(file) != null && "/.git/" in file.path + "/"
  companion object { @JvmStatic fun getInstance(project: Project) = ProjectRootManager(project) }
}
