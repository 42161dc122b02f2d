// Stand-in for the IDE's PSI of a JavaScript function (declaration, expression or arrow function).
package com.intellij.lang.javascript.psi;

public class JSFunction extends JSElement {
  @Override
  protected void to(JSElementVisitor visitor) { visitor.visitJSFunction(this); }
}
