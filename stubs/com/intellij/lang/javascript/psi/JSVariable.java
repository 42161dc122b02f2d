// Stand-in for the IDE's PSI of a declared JavaScript variable.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public class JSVariable extends JSElement {
  public String getName() {
    PsiElement first = getFirstChild();
    return first != null && first.getClass() == PsiElement.class ? first.getText() : null;
  }

  @Override
  protected void to(JSElementVisitor visitor) { visitor.visitJSVariable(this); }
}
