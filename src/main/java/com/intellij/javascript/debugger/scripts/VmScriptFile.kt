/*
 * A virtual file whose content is a debugger script's source, fetched lazily from that script's
 * VM. It starts empty. ensureDownloaded returns the file at once when it is already loaded;
 * otherwise it asks the VM's script manager for the source and stores it with events enabled,
 * which schedules a document reload on the UI thread. Assigning a different script clears the
 * content and starts a new download.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.text.StringUtilRt
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.ui.AppUIUtil
import com.intellij.util.Function
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.Script

class VmScriptFile(script: Script) : SourceContentFile(script.url, "") {
  @Volatile var script: Script = script
    set(script) {
      // An equal script is ignored; otherwise the old source is dropped without an event before
      // the new script's source is requested.
      if (field != script) {
        setContent(null, "", false)
        field = script
        ensureDownloaded()
      }
    }

  override fun setContent(requestor: Any?, content: CharSequence, fireEvent: Boolean) {
    // Identical content returns early, so no reload is scheduled for unchanged source.
    if (content == getContent()) {
      return
    }

    super.setContent(requestor, content, fireEvent)
    if (fireEvent) {
      AppUIUtil.invokeOnEdt(object : Runnable {
        override fun run() {
          FileDocumentManager.getInstance().reloadFiles(this@VmScriptFile)
        }
      })
    }
  }

  override fun getFileSystem(): VirtualFileSystem {
    return VmScriptFileSystem.getInstance()
  }

  fun ensureDownloaded(): Promise<VirtualFile> {
    if (isLoaded) {
      return resolvedPromise(this)
    }

    // Read once into a local so that the VM and the argument to getSource refer to the same
    // script, even if the volatile field changes.
    val script = script
    // Line separators are converted to \n before the source is stored.
    return script.vm.scriptManager.getSource(script).then(Function<String, VirtualFile> { str ->
      setContent(null, StringUtilRt.convertLineSeparators(str), true)
      this
    })
  }
}
