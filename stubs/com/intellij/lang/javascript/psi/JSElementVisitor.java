// Stand-in for the IDE's JavaScript PSI visitor.
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElementVisitor;

/**
 * Has only these visit methods; the IDE's has one per node kind.
 */
public class JSElementVisitor extends PsiElementVisitor {
  public void visitJSElement(JSElement node) { visitElement(node); }
  public void visitJSFunction(JSFunction node) { visitJSElement(node); }
  public void visitJSVariable(JSVariable node) { visitJSElement(node); }
  public void visitJSReferenceExpression(JSReferenceExpression node) { visitJSElement(node); }
  public void visitJSClass(JSClass aClass) { visitJSElement(aClass); }
  public void visitTypeScriptEnum(TypeScriptEnum node) { visitJSElement(node); }
}
