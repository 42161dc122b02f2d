// Stand-in for the IDE's PSI element: a node of a parsed file with exact file offsets.
package com.intellij.psi;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.TextRange;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class PsiElement {
  PsiElement parent;
  final List<PsiElement> kids = new ArrayList<>();
  int start, end;
  PsiFile file;

  public String getText() { return file.text.substring(start, end); }
  public TextRange getTextRange() { return new TextRange(start, end); }
  public int getTextOffset() { return start; }
  public PsiElement getParent() { return parent; }
  public PsiElement[] getChildren() { return kids.toArray(new PsiElement[0]); }
  public PsiElement getFirstChild() { return kids.isEmpty() ? null : kids.get(0); }

  public PsiElement getNextSibling() {
    int i = parent == null ? -1 : parent.kids.indexOf(this) + 1;
    return i > 0 && i < parent.kids.size() ? parent.kids.get(i) : null;
  }

  public PsiFile getContainingFile() { return file; }
  public PsiElement getNavigationElement() { return this; }
  public void accept(PsiElementVisitor visitor) { visitor.visitElement(this); }
  public void acceptChildren(PsiElementVisitor visitor) { for (PsiElement k : getChildren()) k.accept(visitor); }
  /**
   * Every element gives the function icon here, whatever its kind, unlike the IDE, where the icon
   * follows the element.
   */
  public Icon getIcon(int flags) { return AllIcons.Nodes.Function; }
}
