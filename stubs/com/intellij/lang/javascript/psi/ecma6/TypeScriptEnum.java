// Stand-in for the IDE's PSI of a TypeScript enum (the parser of the stand-in does not produce enums).
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;

public class TypeScriptEnum extends JSElement {
  @Override
  protected void to(JSElementVisitor visitor) { visitor.visitTypeScriptEnum(this); }
}
