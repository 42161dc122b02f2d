// Stand-in for the IDE's built-in server manager.
package org.jetbrains.ide

import com.intellij.util.Url
import org.jetbrains.builtInWebServer.BuiltInServerOptions

object BuiltInServerManager {
  fun getInstance() = this
  fun isOnBuiltInWebServer(url: Url?) = url?.authority in listOf("localhost", "127.0.0.1").map { "$it:${BuiltInServerOptions.builtInServerPort}" }
}
