// Stand-in for the IDE's message bus.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

class Topic<L>(displayName: String, listenerClass: Class<L>)

class MessageBus {
  fun connect(parentDisposable: Disposable) = MessageBusConnection().also { Disposer.register(parentDisposable, it) }
}

class MessageBusConnection : Disposable {
  private val handlers = HashMap<Topic<*>, Any>()
  /**
   * Handlers are kept but never called, unlike the IDE's bus.
   */
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) { handlers[topic] = handler }
  override fun dispose() = handlers.clear()
}
