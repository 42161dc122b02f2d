// Stand-in for the IDE's VM breakpoint model: targets, breakpoints and the manager.
package org.jetbrains.debugger

import com.intellij.util.Url
import org.jetbrains.concurrency.Promise
import java.util.concurrent.CopyOnWriteArrayList

sealed class BreakpointTarget {
  data class ScriptId(val script: Script) : BreakpointTarget() {
    override fun toString() = (script as? ScriptBase)?.id ?: script.toString()
  }

  data class ScriptName(val name: String) : BreakpointTarget() {
    override fun toString() = name
  }
}

data class ScriptRegExpBreakpointTarget(val regExp: String, val language: String? = null) : BreakpointTarget() {
  override fun toString() = regExp
}

interface Breakpoint {
  val target: BreakpointTarget
  val line: Int
  val column: Int
  val condition: String?
  var enabled: Boolean
}

open class BreakpointBase(override val target: BreakpointTarget, override val line: Int, override val column: Int, override val condition: String?, val ignoreCount: Int) : Breakpoint {
  @Volatile override var enabled = true
  val actualLocations: MutableList<Location> = CopyOnWriteArrayList()
}

interface BreakpointManager {
  val breakpoints: Iterable<Breakpoint>
  val regExpBreakpointSupported: Boolean

  fun setBreakpoint(target: BreakpointTarget, line: Int, column: Int = -1, url: Url?, condition: String?, ignoreCount: Int = 0): SetBreakpointResult
  fun remove(breakpoint: Breakpoint): Promise<*>

  sealed class SetBreakpointResult
  class BreakpointCreated(val breakpoint: Breakpoint, val isRegistered: Promise<Breakpoint>) : SetBreakpointResult()
  class BreakpointExist(val existingBreakpoint: Breakpoint) : SetBreakpointResult()
}

abstract class BreakpointManagerBase<B : BreakpointBase> : BreakpointManager {
  protected val breakpointList: MutableList<B> = CopyOnWriteArrayList()
  override val breakpoints: Iterable<B> get() = breakpointList
  override val regExpBreakpointSupported get() = true

  protected abstract fun createBreakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?, ignoreCount: Int): B
  protected abstract fun doSetBreakpoint(target: BreakpointTarget, url: Url?, breakpoint: B): Promise<Breakpoint>
  protected abstract fun doClearBreakpoint(breakpoint: B): Promise<*>

  override fun setBreakpoint(target: BreakpointTarget, line: Int, column: Int, url: Url?, condition: String?, ignoreCount: Int): BreakpointManager.SetBreakpointResult {
    breakpointList.firstOrNull { it.target == target && it.line == line && it.column == column && it.condition == condition }?.let {
      return BreakpointManager.BreakpointExist(it)
    }
    val breakpoint = createBreakpoint(target, line, column, condition, ignoreCount)
    breakpointList.add(breakpoint)
    return BreakpointManager.BreakpointCreated(breakpoint, doSetBreakpoint(target, url, breakpoint))
  }

  @Suppress("UNCHECKED_CAST")
  override fun remove(breakpoint: Breakpoint): Promise<*> {
    breakpointList.remove(breakpoint)
    return doClearBreakpoint(breakpoint as B)
  }
}
