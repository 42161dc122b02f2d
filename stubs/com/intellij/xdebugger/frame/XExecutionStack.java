// Stand-in for the IDE's execution stack: the frames of one paused thread.
package com.intellij.xdebugger.frame;

import java.util.List;

public abstract class XExecutionStack {
  /**
   * Drops the name, which the IDE's stack keeps.
   */
  protected XExecutionStack(String displayName) {}
  public abstract XStackFrame getTopFrame();
  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);
  public interface XStackFrameContainer {
    void addStackFrames(List<? extends XStackFrame> stackFrames, boolean last);
  }
}
