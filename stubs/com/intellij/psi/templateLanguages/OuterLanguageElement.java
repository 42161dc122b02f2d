// Stand-in for the IDE's leaf holding text of the host language around embedded scripts (HTML around <script>).
package com.intellij.psi.templateLanguages;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

public class OuterLanguageElement extends PsiElement {
  @Override
  public void accept(PsiElementVisitor visitor) { visitor.visitOuterLanguageElement(this); }
}
