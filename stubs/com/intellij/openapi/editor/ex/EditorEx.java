// Stand-in for the IDE's extended editor interface.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;

public interface EditorEx extends Editor {
  EditorHighlighter getHighlighter();
  void setViewer(boolean isViewer);
}
