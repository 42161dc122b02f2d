// Stand-in for the IDE's injected-language helpers; the stand-in's files hold no escaped injections.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class InjectedLanguageUtil {
  public static String getUnescapedText(PsiFile file, PsiElement startInclusive, PsiElement endExclusive) {
    String text = file.getText();
    return text.substring(startInclusive == null ? 0 : startInclusive.getTextRange().getStartOffset(),
                          endExclusive == null ? text.length() : endExclusive.getTextRange().getStartOffset());
  }
}
