// Stand-in for the IDE's whitespace leaf.
package com.intellij.psi;

public class PsiWhiteSpace extends PsiElement {
  @Override
  public void accept(PsiElementVisitor visitor) { visitor.visitWhiteSpace(this); }
}
