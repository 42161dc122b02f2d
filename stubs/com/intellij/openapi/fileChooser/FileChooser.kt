// Stand-in for the IDE's file chooser (Swing, or a test's choice).
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.*
import java.io.File
import java.util.function.Consumer
import javax.swing.JFileChooser

/**
 * The jar and multiple-choice flags are ignored here, unlike the IDE's descriptor.
 */
open class FileChooserDescriptor(private val files: Boolean, private val folders: Boolean, jars: Boolean, jarsAsFiles: Boolean, jarContents: Boolean, multiple: Boolean) {
  var title: String? = null
  var description: String? = null
  internal var roots = listOf<VirtualFile>()
  fun setRoots(vararg roots: VirtualFile) { this.roots = roots.toList() }
  open fun isFileVisible(file: VirtualFile, showHiddenFiles: Boolean) = showHiddenFiles || !file.name.startsWith(".")
  fun isFileSelectable(file: VirtualFile) = if (file.isDirectory) folders else files
}

object FileChooser {
  // A test chooses instead of the dialog: it gets the descriptor and returns the file, null for Cancel.
  @JvmStatic var testChoice: ((FileChooserDescriptor) -> VirtualFile?)? = null
  @JvmStatic fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, parent: java.awt.Component?, toSelect: VirtualFile?, callback: Consumer<VirtualFile>) {
    val fs = LocalFileSystem.getInstance()
    val file = testChoice.let { test -> if (test != null) test(descriptor) else JFileChooser(descriptor.roots.firstOrNull()?.path).run {
      dialogTitle = descriptor.title
      // Files and folders are always offered, whatever the descriptor allows; the IDE's chooser
      // respects it.
      fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
      toSelect?.let { selectedFile = File(it.path) }
      fileFilter = object : javax.swing.filechooser.FileFilter() {
        override fun accept(f: File) = fs.findFileByPath(f.path)?.let { descriptor.isFileVisible(it, false) } == true
        override fun getDescription() = descriptor.description
      }
      if (showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) fs.findFileByPath(selectedFile.path) else null
    } }
    if (file != null && descriptor.isFileSelectable(file)) callback.accept(file)
  }
}
