// Stand-in for the IDE's highlighter factory.
package com.intellij.ide.highlighter

import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.highlighter.SyntaxHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object HighlighterFactory {
  /**
   * Only JavaScript files get highlighting here; the IDE's covers every file type.
   */
  fun createHighlighter(file: VirtualFile?, scheme: EditorColorsScheme, project: Project?) = LexerEditorHighlighter(SyntaxHighlighter().takeIf { file?.fileType === JavaScriptFileType.INSTANCE })
}
