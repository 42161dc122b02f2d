/*
 * A virtual file system under the "vmscript" protocol that creates no roots and resolves paths
 * only through the shared weak map of script files.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.ex.dummy.DummyFileSystem

class VmScriptFileSystem : DummyFileSystem() {
  override fun createRoot(name: String?): VirtualFile? {
    return null
  }

  override fun getProtocol(): String {
    return "vmscript"
  }

  override fun findFileByPath(path: String): VirtualFile? {
    // Only files still held in the weak-value map are found; collected files no longer resolve.
    return createdVmFiles.get(path)
  }

  companion object {
    private val PROTOCOL = "vmscript"

    fun getInstance(): VmScriptFileSystem {
      // Found by protocol through VirtualFileManager; the cast fails if the registered system has
      // another type.
      return VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as VmScriptFileSystem
    }
  }
}
