/*
 * Provides a recursive JavaScript PSI visitor whose empty handlers make subclasses skip
 * whitespace, comments, outer-language elements, classes and TypeScript enums.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.templateLanguages.OuterLanguageElement

abstract class BaseCollector : JSRecursiveElementVisitor() {
  override fun visitWhiteSpace(space: PsiWhiteSpace) {}

  override fun visitComment(comment: PsiComment) {}

  override fun visitOuterLanguageElement(element: OuterLanguageElement) {}

  /**
   * These empty bodies never recurse, so nothing nested inside a class or enum reaches a subclass
   * handler.
   */
  override fun visitJSClass(aClass: JSClass) {}

  override fun visitTypeScriptEnum(clazz: TypeScriptEnum) {}
}
