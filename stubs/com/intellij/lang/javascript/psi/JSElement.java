// Stand-in for the IDE's JavaScript PSI element (any JavaScript node without a more specific type).
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

public class JSElement extends PsiElement {
  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) to((JSElementVisitor)visitor); else visitor.visitElement(this);
  }

  protected void to(JSElementVisitor visitor) { visitor.visitJSElement(this); }
}
