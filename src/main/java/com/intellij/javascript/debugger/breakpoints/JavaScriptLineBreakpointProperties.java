package com.intellij.javascript.debugger.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

// lambdaOrdinal: the lambda of the line (0 for the first); null or negative: the line
public class JavaScriptLineBreakpointProperties extends XBreakpointProperties<JavaScriptLineBreakpointProperties> {
  /**
   * Boxed, so that an unset ordinal can stay null.
   */
  public Integer lambdaOrdinal;
}
