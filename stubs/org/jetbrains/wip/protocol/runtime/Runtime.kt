// Stand-in for the browser's runtime domain: console calls and their stack traces.
package org.jetbrains.wip.protocol.runtime

import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.EventType

/**
 * Stack traces here always report no parent or description, unlike the protocol, where either may
 * be present.
 */
class CallFrameValue(private val functionName: String, private val scriptId: String, private val url: String, private val line: Int, private val column: Int) {
  fun functionName() = functionName
  fun scriptId() = scriptId
  fun url() = url
  fun getLineNumber() = line
  fun getColumnNumber() = column
}

class StackTraceValue(private val callFrames: List<CallFrameValue>) {
  fun callFrames() = callFrames
  fun getParent(): StackTraceValue? = null
  fun getDescription(): String? = null
}

class ConsoleAPICalledEventData(private val type: String, private val args: List<Value>, private val stackTrace: StackTraceValue?) {
  fun type() = type
  fun args() = args
  fun stackTrace() = stackTrace
  companion object { @JvmField val TYPE = EventType<ConsoleAPICalledEventData>() }
}
