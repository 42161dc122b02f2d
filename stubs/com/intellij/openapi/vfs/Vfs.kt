// Stand-in for the IDE's file systems; the local one is java.nio.
package com.intellij.openapi.vfs

import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.*
import java.util.concurrent.ConcurrentHashMap

abstract class VirtualFileSystem {
  abstract fun getProtocol(): String
  open fun findFileByPath(path: String): VirtualFile? = null
}

object LocalFileSystem : VirtualFileSystem() {
  private val files = ConcurrentHashMap<Path, VirtualFile>()
  @JvmStatic fun getInstance() = this
  override fun getProtocol() = "file"
  /**
   * No refresh happens here, unlike the IDE; these files read the disk on each call anyway.
   */
  fun refreshAndFindFileByPath(path: String) = findFileByPath(path)
  override fun findFileByPath(path: String): VirtualFile? {
    val p = runCatching { Paths.get(path) }.getOrNull()
    return if (p == null || !p.isAbsolute || !Files.exists(p)) null else files.computeIfAbsent(p.normalize()) { LocalFile(it) }
  }
  private class LocalFile(private val p: Path) : VirtualFile() {
    override fun getName() = p.fileName?.toString() ?: "/"
    override fun getPath() = p.toString().replace('\\', '/')
    override fun getFileSystem() = LocalFileSystem
    override fun isDirectory() = Files.isDirectory(p)
    override fun getParent() = p.parent?.let { findFileByPath("$it") }
    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(p)
    override fun getLength() = runCatching { Files.size(p) }.getOrDefault(0L)
    override fun getChildren() = runCatching { Files.list(p).use { s -> s.sorted().toList().mapNotNull { findFileByPath("$it") } } }.getOrDefault(listOf()).toTypedArray()
  }
}

object VirtualFileManager {
  @JvmStatic fun getInstance() = this
  fun getFileSystem(protocol: String?): VirtualFileSystem? =
    if (protocol == "file") LocalFileSystem else ExtensionPointName<VirtualFileSystem>("com.intellij.virtualFileSystem").extensionList.firstOrNull { it.getProtocol() == protocol }
  fun findFileByUrl(url: String) = url.split("://", limit = 2).takeIf { it.size == 2 }?.let { getFileSystem(it[0])?.findFileByPath(it[1]) }
}

object VfsUtil {
  fun loadText(file: VirtualFile) = String(file.contentsToByteArray(), file.charset)
  fun getRelativeLocation(file: VirtualFile?, ancestor: VirtualFile) = ancestor.path.trimEnd('/').plus("/").let { root -> file?.path?.takeIf { it.startsWith(root) }?.substring(root.length) }
}
