// Stand-in for the IDE's PSI file: the root of a parsed file.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile extends PsiElement {
  String text;
  VirtualFile virtualFile;
  Language language;

  public VirtualFile getVirtualFile() { return virtualFile; }
  public Language getLanguage() { return language; }

  public PsiElement findElementAt(int offset) {
    PsiElement e = this;
    for (PsiElement k = e; k != null; ) {
      e = k;
      k = null;
      for (PsiElement c : e.kids) if (c.start <= offset && offset < c.end) k = c;
    }
    return e == this ? null : e;
  }
}
