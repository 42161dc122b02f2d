// Stand-in for the IDE's helper that has a visitor visit the PSI elements of one source line.
package org.jetbrains.debugger;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.xdebugger.XSourcePosition;

public final class PsiVisitors {
  public interface Stoppable {
    boolean stopped();
  }

  // the outermost elements starting on the line from its first non-blank character, in order; visitors recurse themselves
  public static void visit(XSourcePosition position, Project project, PsiElementVisitor visitor) {
    Document document = FileDocumentManager.getInstance().getDocument(position.getFile());
    int line = position.getLine();
    if (document == null || line < 0 || line >= document.getLineCount()) return;
    PsiFile file = PsiManager.getInstance(project).findFile(position.getFile());
    String text = document.getText();
    int offset = document.getLineStartOffset(line), end = document.getLineEndOffset(line);
    while (offset < end && Character.isWhitespace(text.charAt(offset))) offset++;
    PsiElement e = file == null || offset == end ? null : file.findElementAt(offset);
    while (e != null && !(e.getParent() instanceof PsiFile) && e.getParent().getTextRange().getStartOffset() == offset) e = e.getParent();
    while (e != null && e.getTextRange().getStartOffset() < end) {
      e.accept(visitor);
      if (visitor instanceof Stoppable && ((Stoppable)visitor).stopped()) return;
      PsiElement next = e.getNextSibling();
      for (PsiElement p = e.getParent(); next == null && p != null && !(p instanceof PsiFile); p = p.getParent()) next = p.getNextSibling();
      e = next;
    }
  }
}
