// Stand-in for the IDE's breakpoint grouping rule (no grouping is shown here).
package com.intellij.xdebugger.breakpoints.ui

abstract class XBreakpointGroupingRule<B, G>
