// Stand-in for the IDE's PSI of a JavaScript reference (an identifier use, qualified or not).
package com.intellij.lang.javascript.psi;

public class JSReferenceExpression extends JSElement {
  @Override
  protected void to(JSElementVisitor visitor) { visitor.visitJSReferenceExpression(this); }
}
