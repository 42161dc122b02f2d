// Stand-in for the IDE's minified-file check: long text whose lines average more than 200 characters.
package com.intellij.lang.javascript;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class JSMinifiedFileUtil {
  public static boolean isFileMinified(VirtualFile file, Project project) {
    Document document = FileDocumentManager.getInstance().getDocument(file);
    if (document == null) return false;
    String text = document.getText();
    return text.length() > 1000 && text.length() / (int)(text.chars().filter(c -> c == '\n').count() + 1) > 200;
  }
}
