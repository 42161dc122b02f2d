// Stand-in for the IDE's PSI of a JavaScript var/let/const statement.
package com.intellij.lang.javascript.psi;

import java.util.Arrays;

public class JSVarStatement extends JSElement {
  public JSVariable[] getVariables() {
    return Arrays.stream(getChildren()).filter(c -> c instanceof JSVariable).toArray(JSVariable[]::new);
  }
}
