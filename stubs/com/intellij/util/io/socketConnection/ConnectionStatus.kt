// Stand-in for the IDE's connection status of a debugger connection.
package com.intellij.util.io.socketConnection

enum class ConnectionStatus {
  /**
   * Only three states exist here; the IDE's enum also has waiting and failed states.
   */
  NOT_CONNECTED, CONNECTED, DISCONNECTED
}
