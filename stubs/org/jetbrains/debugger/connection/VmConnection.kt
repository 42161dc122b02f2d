// Stand-in for the IDE's connection to a debugger VM: state and a multicaster of VM events.
package org.jetbrains.debugger.connection

import com.intellij.ide.browsers.WebBrowser
import com.intellij.util.io.socketConnection.ConnectionStatus
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import java.util.concurrent.CopyOnWriteArrayList

data class ConnectionState(val status: ConnectionStatus, val message: String = "")

abstract class VmConnection<T : Vm> {
  abstract val vm: T?
  open val browser: WebBrowser? get() = null
  @Volatile var state = ConnectionState(ConnectionStatus.NOT_CONNECTED)
  private val listeners = CopyOnWriteArrayList<DebugEventListener>()

  /**
   * Only these six events reach listeners in this stub, whereas the IDE's connection multicasts
   * every DebugEventListener method.
   */
  val dispatcher = object : DebugEventListener {
    override fun suspended(vm: Vm, context: SuspendContext<*>) = listeners.forEach { it.suspended(vm, context) }
    override fun resumed(vm: Vm) = listeners.forEach { it.resumed(vm) }
    override fun scriptAdded(vm: Vm, script: Script, sourceMapUrl: String?) = listeners.forEach { it.scriptAdded(vm, script, sourceMapUrl) }
    override fun scriptRemoved(script: Script) = listeners.forEach { it.scriptRemoved(script) }
    override fun scriptsCleared() = listeners.forEach { it.scriptsCleared() }
    override fun navigated(newUrl: String) = listeners.forEach { it.navigated(newUrl) }
  }

  fun addDebugListener(listener: DebugEventListener) {
    listeners.add(listener)
  }

  abstract fun detachAndClose(): Promise<*>
}
