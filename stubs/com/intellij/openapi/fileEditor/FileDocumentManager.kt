// Stand-in for the IDE's file-to-document map.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.text.StringUtilRt
import com.intellij.openapi.vfs.VirtualFile
import java.util.*

object FileDocumentManager {
  private val documents = Collections.synchronizedMap(WeakHashMap<VirtualFile, Document>())
  @JvmStatic fun getInstance() = this
  fun getDocument(file: VirtualFile): Document? =
    if (file.isDirectory) null else synchronized(documents) { documents.getOrPut(file) { Document(load(file) ?: return null) } }
  fun getFile(document: Document) = synchronized(documents) { documents.entries.firstOrNull { it.value === document }?.key }
  fun reloadFiles(vararg files: VirtualFile) = files.forEach { file -> documents[file]?.let { doc -> load(file)?.let { doc.setText(it) } } }
  private fun load(file: VirtualFile) = runCatching {
    StringUtilRt.convertLineSeparators(String(file.contentsToByteArray(), file.charset))
  }.getOrNull()
}
