// Stand-in for the IDE's stack frame: a source position, an evaluator and the variables as children.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

public abstract class XStackFrame extends XValueContainer {
  public XSourcePosition getSourcePosition() { return null; }
  public XDebuggerEvaluator getEvaluator() { return null; }
}
