// Stand-in for the IDE's expression support: an evaluator with its callback, and the expression editors' provider.
package com.intellij.xdebugger.evaluation

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue

abstract class XDebuggerEvaluator {
  abstract fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?)

  interface XEvaluationCallback {
    fun evaluated(result: XValue)
    fun errorOccurred(errorMessage: String)
  }
}

abstract class XDebuggerEditorsProvider
