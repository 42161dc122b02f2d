// Stand-in for the IDE's breakpoint grouping rule: the group a breakpoint is listed under.
package com.intellij.xdebugger.breakpoints.ui

abstract class XBreakpointGroupingRule<B, G>
