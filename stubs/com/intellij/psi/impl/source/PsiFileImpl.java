// Stand-in for the IDE's PSI file implementation.
package com.intellij.psi.impl.source;

import com.intellij.psi.PsiFile;

public class PsiFileImpl extends PsiFile {
  PsiFile originalFile;

  public void setOriginalFile(PsiFile original) { originalFile = original; }
}
