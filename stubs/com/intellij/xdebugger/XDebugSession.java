// Stand-in for the IDE's debug session: pause state, current frame, stepping, the session window.
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;

public interface XDebugSession {
  DataKey<XDebugSession> DATA_KEY = DataKey.create("XDebugSessionTab.XDebugSession");
  Project getProject();
  XDebugProcess getDebugProcess();
  RunProfile getRunProfile();
  boolean isStopped();
  boolean isPaused();
  XSourcePosition getCurrentPosition();
  XStackFrame getCurrentStackFrame();
  XSuspendContext getSuspendContext();
  void positionReached(XSuspendContext suspendContext);
  boolean breakpointReached(XBreakpoint<?> breakpoint, String evaluatedLogExpression, XSuspendContext suspendContext);
  void resume();
  void stepOver(boolean ignoreBreakpoints);
  void stepInto();
  void stepOut();
  void stop();
  void rebuildViews();
  void reportError(String message);
  void addSessionListener(XDebugSessionListener listener);
  void setBreakpointVerified(XLineBreakpoint<?> breakpoint);
  void setBreakpointInvalid(XLineBreakpoint<?> breakpoint, String errorMessage);
  RunnerLayoutUi getUI();
}
