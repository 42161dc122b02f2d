// Stand-in for the IDE's in-memory file system.
package com.intellij.openapi.vfs.ex.dummy

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

abstract class DummyFileSystem : VirtualFileSystem() {
  abstract fun createRoot(name: String?): VirtualFile?
}
