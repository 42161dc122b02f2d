/*
 * Shows a debugger script's source in a read-only text editor, with a loading panel displayed
 * until the source arrives. During construction it looks for a JavaScript debug process that has a
 * VM and can supply the script. If one is found, the download starts; otherwise the editor is
 * marked invalid right away. When the download succeeds, an inner text editor is created, switched
 * to viewer mode, stored and placed inside the loading panel. On failure the editor is marked
 * invalid and the content is reported as rejected. Selection notifications are passed on to the
 * inner editor on the UI thread. Disposal also disposes the inner editor.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.BaseRemoteFileEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.util.ui.UIUtil
import com.intellij.xdebugger.XDebuggerManager
import org.jetbrains.concurrency.Promise
import java.awt.BorderLayout
import java.util.function.Consumer
import javax.swing.JComponent

class VmFileEditor(project: Project, file: VmScriptFile) : BaseRemoteFileEditor(project) {
  private var textEditor: TextEditor? = null

  /**
   * This editor is the loading panel's parent disposable, and the panel stays the root component
   * even after the inner editor is added to it.
   */
  private val loadingPanel = JBLoadingPanel(BorderLayout(), this, 300)

  /**
   * Volatile because the download callbacks can clear it; isValid combines it with the base
   * class's own validity.
   */
  @Volatile private var isValid = true

  init {
    run {
      loadingPanel.startLoading()

      // Processes without a VM are skipped. The first process whose source promise is pending or
      // resolved, rather than rejected, starts the download and leaves the block, so at most one
      // download begins.
      for (process in XDebuggerManager.getInstance(project).getDebugProcesses(JavaScriptDebugProcess::class.java)) {
        if (process.debuggerViewSupport.vm == null) continue
        if (process.getScriptSource(file.script).state != Promise.State.REJECTED) {
          download(file)
          return@run
        }
      }

      // no debug process can provide the script source
      loadingPanel.stopLoading()
      isValid = false
    }
  }

  private fun download(file: VmScriptFile) {
    // If the content is already loaded, ensureDownloaded resolves at once; otherwise it fetches
    // the source from the script's VM.
    file.ensureDownloaded().onProcessed(object : ConsumerOnEdt<VirtualFile>(myProject) {
      public override fun consume(project: Project, file: VirtualFile) {
        loadingPanel.stopLoading()
        val editor = TextEditorProvider.getInstance().createEditor(project, file) as TextEditor
        val innerEditor: Editor = editor.getEditor()
        if (innerEditor is EditorEx) {
          innerEditor.setViewer(true)
        }
        // The field is set before contentLoaded and before the component is added, so focus
        // handling and notification forwarding can see the new editor.
        textEditor = editor
        contentLoaded()

        textEditor!!.addPropertyChangeListener(this@VmFileEditor)
        loadingPanel.add(textEditor!!.getComponent())
      }
    }).onError(object : Consumer<Throwable> {
      // A failed download stops the spinner, marks the editor invalid and reports the content as
      // rejected.
      override fun accept(throwable: Throwable) {
        loadingPanel.stopLoading()
        isValid = false
        contentRejected()
      }
    })
  }

  override fun isValid(): Boolean {
    return isValid && super.isValid()
  }

  override fun getComponent(): JBLoadingPanel {
    return loadingPanel
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    // Until the inner editor exists, focus goes to the loading panel.
    return if (textEditor == null) loadingPanel else textEditor!!.getPreferredFocusedComponent()
  }

  override fun getName(): String {
    return "Vm"
  }

  override fun selectNotify() {
    // Deferred to the UI thread, and dropped if the inner editor has not been created yet.
    UIUtil.invokeLaterIfNeeded(object : Runnable {
      override fun run() {
        if (textEditor != null) {
          textEditor!!.selectNotify()
        }
      }
    })
  }

  override fun deselectNotify() {
    UIUtil.invokeLaterIfNeeded(object : Runnable {
      override fun run() {
        textEditor?.deselectNotify()
      }
    })
  }

  protected fun getTextEditor(): TextEditor? {
    return textEditor
  }

  public override fun dispose() {
    super.dispose()
    // The inner editor is disposed explicitly after the base class.
    textEditor?.let { Disposer.dispose(it) }
  }
}
