// Stand-in for the IDE's recursive JavaScript PSI visitor: every element not handled otherwise visits its children.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public class JSRecursiveElementVisitor extends JSElementVisitor {
  @Override
  public void visitElement(PsiElement element) { element.acceptChildren(this); }
}
