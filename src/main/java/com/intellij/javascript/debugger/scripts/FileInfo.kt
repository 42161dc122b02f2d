package com.intellij.javascript.debugger.scripts

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.SimpleTreeStructure
import com.intellij.util.Url
import org.jetbrains.debugger.Script
import java.util.function.Consumer
import javax.swing.Icon

// a file of the Scripts tab: the scripts loaded from one URL
open class FileInfo(val name: String, val url: Url, val scripts: MutableList<Script>) {
  /**
   * Overrides the file-type icon when set; volatile, so a write on one thread is seen by readers
   * on other threads.
   */
  @Volatile var _icon: Icon? = null

  /**
   * With no icon set, falls back to the icon of the file type that name resolves to.
   */
  val icon: Icon? get() = _icon ?: FileTypeRegistry.getInstance().getFileTypeByFileName(name).icon
  open val isFile get() = true
  open val weight get() = 1
  open val children get() = emptyList<FileInfo>()
  open val singleChild: FileInfo? get() = null
  /**
   * Throws IndexOutOfBoundsException when scripts is empty.
   */
  val firstScript get() = scripts[0]

  fun addScript(script: Script) {
    // Locking on the list keeps two threads from both passing the contains check; a duplicate
    // script is ignored.
    synchronized(scripts) { if (!scripts.contains(script)) scripts.add(script) }
  }
}

// a group of the Scripts tab ("Libraries", "(evaluated)"...), made when its first script arrives
class LazyDirectoryInfo(name: String, url: Url, icon: Icon, val debugProcess: JavaScriptDebugProcess<*>, override val weight: Int) : DirectoryInfo(name, url, icon)

// a promise's result, on the UI thread while the project is open; null (an error) is dropped
abstract class ConsumerOnEdt<T>(private val project: Project) : Consumer<T> {
  override fun accept(t: T) {
    // The disposed check runs on the UI thread, right before consume, since the project may close
    // while the call waits.
    if (t != null) ApplicationManager.getApplication().invokeLater { if (!project.isDisposed) consume(project, t) }
  }

  protected abstract fun consume(project: Project, t: T)
}

internal class SourcesTreeStructure(private val sourceTabManager: SourceTabManager) : SimpleTreeStructure() {
  override fun getRootElement(): Any = FileNode("", sourceTabManager.root, sourceTabManager.debugProcess, null)
}
