// Stand-in for the IDE's debugger helper that turns a PSI element into a source position.
package org.jetbrains.debugger;

import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;

public final class DebuggerSupportUtils {
  public static XSourcePosition calcSourcePosition(PsiElement element) {
    PsiElement navigationElement = element.getNavigationElement();
    return XDebuggerUtil.getInstance().createPositionByOffset(navigationElement.getContainingFile().getVirtualFile(), navigationElement.getTextOffset());
  }
}
