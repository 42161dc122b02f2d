// Stand-in for the IDE's PSI visitor.
package com.intellij.psi;

import com.intellij.psi.templateLanguages.OuterLanguageElement;

public class PsiElementVisitor {
  public void visitElement(PsiElement element) {}
  public void visitWhiteSpace(PsiWhiteSpace space) { visitElement(space); }
  public void visitComment(PsiComment comment) { visitElement(comment); }
  public void visitOuterLanguageElement(OuterLanguageElement element) { visitElement(element); }
}
