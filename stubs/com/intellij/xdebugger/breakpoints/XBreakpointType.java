// Stand-in for the IDE's breakpoint type, registered through the breakpointType extension point.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class XBreakpointType<B extends XBreakpoint<P>, P extends XBreakpointProperties> {
  public static final ExtensionPointName<XBreakpointType<?, ?>> EXTENSION_POINT_NAME = new ExtensionPointName<>("com.intellij.xdebugger.breakpointType");
  /**
   * Drops id and title, which the IDE's type keeps and returns.
   */
  protected XBreakpointType(String id, String title) {}
}
