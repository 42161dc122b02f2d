// Stand-in for the IDE's debug process: the debugger side a session drives.
package com.intellij.xdebugger;

import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;
import com.intellij.xdebugger.ui.XDebugTabLayouter;

public abstract class XDebugProcess {
  private final XDebugSession mySession;
  protected XDebugProcess(XDebugSession session) { mySession = session; }
  public XDebugSession getSession() { return mySession; }
  public abstract XDebuggerEditorsProvider getEditorsProvider();
  public XBreakpointHandler<?>[] getBreakpointHandlers() { return new XBreakpointHandler<?>[0]; }
  public XDebuggerEvaluator getEvaluator() {
    XStackFrame frame = mySession.getCurrentStackFrame();
    return frame == null ? null : frame.getEvaluator();
  }
  public void sessionInitialized() {}
  public void startPausing() {}
  public abstract void startStepOver(XSuspendContext context);
  public abstract void startStepInto(XSuspendContext context);
  public abstract void startStepOut(XSuspendContext context);
  public abstract void resume(XSuspendContext context);
  public abstract void stop();
  public abstract void runToPosition(XSourcePosition position, XSuspendContext context);
  public ExecutionConsole createConsole() { return null; }
  public XDebugTabLayouter createTabLayouter() { return new XDebugTabLayouter(); }
}
