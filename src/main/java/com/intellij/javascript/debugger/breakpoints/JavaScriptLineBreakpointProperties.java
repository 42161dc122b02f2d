package com.intellij.javascript.debugger.breakpoints;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

// lambdaOrdinal picks the lambda of the line the breakpoint stands on (0 for the first); null or negative means the line
public class JavaScriptLineBreakpointProperties extends XBreakpointProperties<JavaScriptLineBreakpointProperties> {
  public Integer lambdaOrdinal;
}
