/*
 * Maps IDE line breakpoints to the breakpoints set for them in one or more VMs. doSetBreakpoint
 * asks a subclass for a target, reuses a matching VM breakpoint or creates one, and records the
 * pair in both maps. Several IDE breakpoints may share one VM breakpoint, and one IDE breakpoint
 * may hold breakpoints in several VMs. removeBreakpoint undoes this and asks a VM to drop a
 * breakpoint only when its last IDE breakpoint goes. Run-to-cursor breakpoints stay out of both
 * maps and live in their own list until removeTemporaryBreakpoints.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.breakpoints.JavaScriptLineBreakpointProperties
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.*
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// keeps IDE line breakpoints and the VM breakpoints set for them in step, both ways
abstract class JSLineBreakpointManagerBase(protected val debugProcess: JavaScriptDebugProcess<*>) {
  /**
   * Read when the VM pauses, to find the IDE breakpoint behind a hit VM breakpoint.
   */
  val vmToIdeBreakpoints: MutableMap<Breakpoint, MutableList<XLineBreakpoint<*>>> = ConcurrentHashMap()
  /**
   * Each entry keeps its VM, so getVmBreakpoints can filter by VM and removeBreakpoint knows whose
   * manager to call.
   */
  private val ideToVmBreakpoints = ConcurrentHashMap<XLineBreakpoint<*>, MutableList<Pair<Vm, Breakpoint>>>()
  // set by run to cursor, removed at the next pause
  private val temporaryBreakpoints = CopyOnWriteArrayList<Pair<Vm, Breakpoint>>()

  open fun isAnyFirstLineBreakpoint(breakpoint: Breakpoint) = false

  open fun unregisterAnyFirstLineBreakpoint(breakpoint: Breakpoint) {}

  abstract fun createTarget(breakpoint: XLineBreakpoint<*>?, breakpointManager: BreakpointManager, location: Location, isTemporary: Boolean): BreakpointTarget

  abstract fun doRunToLocation(position: XSourcePosition): List<Breakpoint>

  /**
   * A duplicate must match the target and the exact line and column; a breakpoint on the same line
   * at another column does not count.
   */
  open fun checkDuplicates(newTarget: BreakpointTarget, location: Location, breakpointManager: BreakpointManager): Breakpoint? =
    breakpointManager.breakpoints.firstOrNull { it.target == newTarget && it.line == location.line && it.column == location.column }

  fun getVmBreakpoints(vm: Vm, breakpoint: XLineBreakpoint<*>): List<Breakpoint> =
    ideToVmBreakpoints[breakpoint]?.filter { it.first === vm }?.map { it.second } ?: emptyList()

  // the line of the breakpoint, or the first code of the lambda its properties pick
  fun getPositionsInLine(breakpoint: XLineBreakpoint<*>, project: Project): List<SourceInfo> {
    val position = breakpoint.sourcePosition ?: return emptyList()
    // The ordinal is -1 when the properties are not JavaScript ones or pick no lambda; the whole
    // line is then used.
    val ordinal = (breakpoint.properties as? JavaScriptLineBreakpointProperties)?.lambdaOrdinal ?: -1
    var result = SourceInfo(position.file, position.line, -1)
    if (ordinal >= 0) {
      PsiVisitors.visit(position, project, object : LambdaInLineVisitor() {
        override fun process(element: JSFunction, firstBreakable: PsiElement) {
          // lambdaOrdinal counts the lambdas met in the line, in order. With ordinal 1 the first
          // lambda is passed over, the second is taken, and the visit stops there.
          if (lambdaOrdinal++ != ordinal) return
          isStopped = true
          val p = createSourcePosition(firstBreakable) ?: return
          val document = FileDocumentManager.getInstance().getDocument(p.file) ?: return
          // The column is counted from the line start. A lambda body at offset 130 on a line
          // starting at 120 gives column 10. Without a position or document, the line result is
          // kept.
          result = SourceInfo(p.file, p.line, p.offset - document.getLineStartOffset(p.line))
        }
      })
    }
    return listOf(result)
  }

  /**
   * Returns null when run to cursor meets a breakpoint that already stands at the location.
   */
  fun doSetBreakpoint(vm: Vm, breakpoint: XLineBreakpoint<*>?, location: Location, isTemporary: Boolean): Breakpoint? {
    val manager = vm.breakpointManager
    val target = createTarget(breakpoint, manager, location, isTemporary)
    // a breakpoint already there serves a user breakpoint; run to cursor leaves it alone
    val vmBreakpoint = checkDuplicates(target, location, manager)?.also { if (isTemporary) return null }
      ?: when (val result = manager.setBreakpoint(target, location.line, location.column, location.url, breakpoint?.condition)) {
        is BreakpointManager.BreakpointCreated -> {
          // Only IDE breakpoints are marked verified or invalid, once the VM settles the
          // registration.
          if (breakpoint != null) {
            result.isRegistered.onSuccess { debugProcess.session.setBreakpointVerified(breakpoint) }.onError { debugProcess.session.setBreakpointInvalid(breakpoint, it.message) }
          }
          result.breakpoint
        }
        is BreakpointManager.BreakpointExist -> result.existingBreakpoint
      }
    // The temporary list is chosen by a null IDE breakpoint, not by isTemporary.
    if (breakpoint == null) {
      temporaryBreakpoints.add(vm to vmBreakpoint)
    }
    else {
      // The membership check stops a reused VM breakpoint from listing the same IDE breakpoint
      // twice; the reverse list on the next line has no such check.
      vmToIdeBreakpoints.getOrPut(vmBreakpoint) { CopyOnWriteArrayList() }.let { if (breakpoint !in it) it.add(breakpoint) }
      ideToVmBreakpoints.getOrPut(breakpoint) { CopyOnWriteArrayList() }.add(vm to vmBreakpoint)
    }
    return vmBreakpoint
  }

  // removes the VM breakpoints of breakpoint that no other IDE breakpoint shares
  fun removeBreakpoint(breakpoint: XLineBreakpoint<*>) {
    // The entry is taken out first, so a second call for the same breakpoint finds nothing and
    // returns.
    for ((vm, vmBreakpoint) in ideToVmBreakpoints.remove(breakpoint) ?: return) {
      val ideBreakpoints = vmToIdeBreakpoints[vmBreakpoint] ?: continue
      ideBreakpoints.remove(breakpoint)
      if (ideBreakpoints.isEmpty()) {
        vmToIdeBreakpoints.remove(vmBreakpoint)
        // The VM is asked to drop a breakpoint here only, after the last IDE breakpoint on it is
        // gone.
        vm.breakpointManager.remove(vmBreakpoint)
      }
    }
  }

  fun removeTemporaryBreakpoints() {
    for (pair in temporaryBreakpoints) {
      // CopyOnWriteArrayList iterates a snapshot, so removing entries inside the loop is allowed.
      temporaryBreakpoints.remove(pair)
      pair.first.breakpointManager.remove(pair.second)
    }
  }
}
