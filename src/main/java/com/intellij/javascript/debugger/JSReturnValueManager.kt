/*
 * Sets or clears a suspend context's method return value from its top frame, gated by a flag
 * seeded from the watch-return-values setting.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.values.ValueType

open class JSReturnValueManager {
  /**
   * Read once at construction; afterwards only enable changes it.
   */
  var enabled = JavaScriptDebuggerSettings.getInstance().isWatchReturnValues

  open fun enable(state: Boolean) {
    this.enabled = state
  }

  open fun updateReturnValue(context: SuspendContext<out CallFrame>) {
    val topFrame = context.topFrame
    val value = topFrame?.returnValue?.value
    // Undefined values, values without a value string, or a disabled flag leave it null.
    context.methodReturnValue = if (value?.valueString != null &&
        value.type != ValueType.UNDEFINED &&
        enabled
    ) topFrame!!.returnValue
    else null
  }
}
