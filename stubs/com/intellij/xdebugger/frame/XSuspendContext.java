// Stand-in for the IDE's suspend context: the state of a paused debuggee.
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
  public abstract XExecutionStack getActiveExecutionStack();
}
