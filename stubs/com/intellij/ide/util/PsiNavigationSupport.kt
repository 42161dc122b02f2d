// Stand-in for the IDE's navigation support.
package com.intellij.ide.util

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

object PsiNavigationSupport {
  fun getInstance() = this
  fun createNavigatable(project: Project, file: VirtualFile, offset: Int): Navigatable = OpenFileDescriptor(project, file, offset)
}
