/*
 * Classifies files for the JavaScript debugger and decides whether a line has something to stop
 * on. All helpers are stateless. containsDebuggableElement first checks the line range. For files
 * without JavaScript it only needs non-blank text on the line. Otherwise it walks the line's PSI
 * with a LineVisitor and ends at the first JavaScript element.
 */
package com.intellij.javascript.debugger

import com.intellij.ide.highlighter.HtmlFileType
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.TemplateLanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.xdebugger.XDebuggerUtil
import org.jetbrains.debugger.PsiVisitors

object JsFileUtil {
  /**
   * A null file gives a null navigatable; otherwise the navigatable opens that file in the
   * project.
   */
  @JvmStatic
  fun createNavigatable(project: Project, file: VirtualFile?): Navigatable? = file?.let { OpenFileDescriptor(project, it) }

  /**
   * True for HTML or for any file type the dialect detector lists as JavaScript; template-language
   * types are not matched here.
   */
  @JvmStatic
  fun isHtmlOrJavaScript(file: VirtualFile) = file.fileType == HtmlFileType.INSTANCE || file.fileType in DialectDetector.JAVASCRIPT_FILE_TYPES

  @JvmStatic
  fun isTemplateFileType(fileType: FileType) = fileType is TemplateLanguageFileType

  /**
   * HTML, or any file type that is a TemplateLanguageFileType.
   */
  @JvmStatic
  fun isHtmlOrTemplateFile(file: VirtualFile) = file.fileType == HtmlFileType.INSTANCE || isTemplateFileType(file.fileType)

  // a JavaScript element starts on the line; a file that cannot hold JavaScript needs only some text there
  @JvmStatic
  fun containsDebuggableElement(line: Int, project: Project, document: Document, canContainsJavaScript: Boolean): Boolean {
    // Negative lines and lines past the last return false, so getLineStartOffset is never called
    // with a bad line.
    if (line < 0 || line >= document.lineCount) return false
    // The line end offset excludes the line break, so a line of only spaces counts as empty.
    if (!canContainsJavaScript) return document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line)).isNotBlank()
    // If no source position can be made for the document's file and line, the line is not
    // debuggable.
    val position = XDebuggerUtil.getInstance().createPosition(FileDocumentManager.getInstance().getFile(document), line) ?: return false
    var found = false
    PsiVisitors.visit(position, project, object : LineVisitor() {
      override fun visitJSElement(node: JSElement?) {
        found = true
        // One element is enough, so the visit ends at the first hit.
        isStopped = true
      }
    })
    return found
  }
}
