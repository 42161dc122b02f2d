// Stand-in for the IDE's file type registry.
package com.intellij.openapi.fileTypes

import com.intellij.ide.highlighter.HtmlFileType
import com.intellij.json.JsonFileType
import com.intellij.lang.javascript.*
import com.intellij.openapi.application.IdeStandIn
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.io.ByteSequence
import com.intellij.openapi.vfs.VirtualFile

interface TemplateLanguageFileType

interface FileNameMatcher { fun acceptsCharSequence(fileName: CharSequence): Boolean }

object FileTypes {
  @JvmField val PLAIN_TEXT = type("PLAIN_TEXT", "txt")
  @JvmField val UNKNOWN = type("UNKNOWN", "")
  private fun type(name: String, ext: String) = object : FileType {
    override fun getName() = name
    override fun getDescription() = name
    override fun getDefaultExtension() = ext
    override fun getIcon(): javax.swing.Icon? = null
  }
}

object FileTypeRegistry {
  interface FileTypeDetector {
    fun detect(file: VirtualFile, firstBytes: ByteSequence, firstCharsIfText: CharSequence?): FileType?
    fun getVersion(): Int
    fun getDesiredContentPrefixLength(): Int
    fun getDetectedFileTypes(): Collection<@JvmWildcard FileType>
  }
  @JvmStatic fun getInstance() = this
  /**
   * Only the last extension decides here; the IDE also matches whole names and patterns.
   */
  fun getFileTypeByFileName(name: CharSequence): FileType = when (val ext = "$name".substringAfterLast('.', "").lowercase()) {
    "" -> FileTypes.UNKNOWN
    "js", "mjs" -> JavaScriptFileType.INSTANCE
    "html", "htm" -> HtmlFileType.INSTANCE
    "json" -> JsonFileType.INSTANCE
    "hbs" -> TemplateFileType.INSTANCE
    "txt" -> FileTypes.PLAIN_TEXT
    else -> IdeStandIn.fileTypeExtensions[ext]?.value as? FileType ?: FileTypes.UNKNOWN
  }
  fun getFileTypeByFile(file: VirtualFile): FileType {
    val byName = getFileTypeByFileName(file.nameSequence)
    if (byName !== FileTypes.UNKNOWN || file.isDirectory) return byName
    val detectors = ExtensionPointName<FileTypeDetector>("com.intellij.fileTypeDetector").extensionList
    val bytes = runCatching { file.contentsToByteArray() }.getOrDefault(ByteArray(0)).let { it.copyOf(minOf(it.size, detectors.maxOfOrNull { d -> d.getDesiredContentPrefixLength() } ?: 0)) }
    val chars = String(bytes, Charsets.UTF_8).takeIf { '\u0000' !in it }
    return detectors.firstNotNullOfOrNull { it.detect(file, ByteSequence(bytes), chars) } ?: FileTypes.UNKNOWN
  }
}
