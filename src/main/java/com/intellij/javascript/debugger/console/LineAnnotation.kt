/*
 * Pairs an anno with a mutable repeatCount.
 */
package com.intellij.javascript.debugger.console

data class LineAnnotation(val anno: Annotation, var repeatCount: Int)
