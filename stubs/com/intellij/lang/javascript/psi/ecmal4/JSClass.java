// Stand-in for the IDE's PSI of a JavaScript class (the parser of the stand-in does not produce classes).
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;

public class JSClass extends JSElement {
  @Override
  protected void to(JSElementVisitor visitor) { visitor.visitJSClass(this); }
}
