// Stand-in for the IDE's breakpoints: the project's breakpoints in memory, their listeners and the processes' handlers.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

/**
 * Holds no state and is not a persistent state component, unlike the IDE's class.
 */
abstract class XBreakpointProperties<T>

/**
 * There are no setters here, so a breakpoint's enabled state and other settings cannot change; the
 * IDE's breakpoints have setEnabled.
 */
interface XBreakpoint<P> {
  val isEnabled: Boolean
  val type: XBreakpointType<*, *>
  val properties: P?
  val sourcePosition: XSourcePosition?
  val condition: String?
}

interface XLineBreakpoint<P> : XBreakpoint<P> {
  val line: Int
  val fileUrl: String
}

abstract class XBreakpointHandler<B : XBreakpoint<*>>(val breakpointTypeClass: Class<out XBreakpointType<B, *>>) {
  abstract fun registerBreakpoint(breakpoint: B)
  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}

class XBreakpointManager(private val project: Project) {
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()
  // a null type listens to every breakpoint
  private val listeners = CopyOnWriteArrayList<Pair<XBreakpointType<*, *>?, XBreakpointListener<XBreakpoint<*>>>>()
  val allBreakpoints: Array<XBreakpoint<*>> get() = breakpoints.toTypedArray()

  fun <P : XBreakpointProperties<*>> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P?): XLineBreakpoint<P> =
    XLineBreakpointImpl(project, type, fileUrl, line, properties).also {
      breakpoints.add(it)
      fire(it) { l, b -> l.breakpointAdded(b) }
    }

  fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
    if (breakpoints.remove(breakpoint)) fire(breakpoint) { l, b -> l.breakpointRemoved(b) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <B : XBreakpoint<*>> addBreakpointListener(type: XBreakpointType<B, *>?, listener: XBreakpointListener<B>, parentDisposable: Disposable) {
    val entry = type to listener as XBreakpointListener<XBreakpoint<*>>
    listeners.add(entry)
    Disposer.register(parentDisposable) { listeners.remove(entry) }
  }

  fun updateBreakpointPresentation(breakpoint: XLineBreakpoint<*>, icon: Icon?, errorMessage: String?) {
    (breakpoint as XBreakpointBase<*, *, *>).setPresentation(icon, errorMessage)
  }

  private fun fire(breakpoint: XBreakpoint<*>, event: (XBreakpointListener<XBreakpoint<*>>, XBreakpoint<*>) -> Unit) {
    for ((type, listener) in listeners) if (type == null || type === breakpoint.type) event(listener, breakpoint)
  }
}
