// Stand-in for the IDE's directory index.
package com.intellij.openapi.roots.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile

class DirectoryIndex(private val project: Project) {
  fun getInfoForFile(file: VirtualFile) = DirectoryInfo(ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(file))
  /**
   * A new index is built per call, unlike the IDE's per-project service.
   */
  companion object { fun getInstance(project: Project) = DirectoryIndex(project) }
}

class DirectoryInfo(val contentRoot: VirtualFile?)
