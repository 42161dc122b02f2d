// Stand-in for the IDE's comment leaf.
package com.intellij.psi;

public class PsiComment extends PsiElement {
  @Override
  public void accept(PsiElementVisitor visitor) { visitor.visitComment(this); }
}
