// Stand-in for the IDE's breakpoint implementation: state in memory, the custom presentation, the position looked up on demand.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import javax.swing.Icon

abstract class XBreakpointBase<Self : XBreakpoint<P>, P, S>(val project: Project, override val properties: P?) : XBreakpoint<P> {
  /**
   * Every breakpoint is enabled and has no condition, unlike the IDE's breakpoints, which the user
   * can disable or give a condition.
   */
  override val isEnabled = true
  override val condition: String? = null
  @Volatile var icon: Icon? = null
    private set
  @Volatile var errorMessage: String? = null
    private set

  fun setPresentation(icon: Icon?, errorMessage: String?) {
    this.icon = icon
    this.errorMessage = errorMessage
  }
}

class XLineBreakpointImpl<P : XBreakpointProperties<*>>(project: Project, override val type: XLineBreakpointType<P>, override val fileUrl: String, override val line: Int, properties: P?) :
  XBreakpointBase<XLineBreakpoint<P>, P, Any>(project, properties), XLineBreakpoint<P> {
  override val sourcePosition get() = XDebuggerUtil.getInstance().createPosition(VirtualFileManager.getInstance().findFileByUrl(fileUrl), line)
  override fun toString() = "$fileUrl:${line + 1}"
}
