// Stand-in for the IDE's debugger settings, found through the xdebugger.settings extension point, and their page categories.
package com.intellij.xdebugger.settings

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.Configurable

enum class DebuggerSettingsCategory { DATA_VIEWS, STEPPING }

/**
 * Unlike the IDE's class, this is not a persistent state component, and the id is dropped.
 */
abstract class XDebuggerSettings<T>(id: String) {
  abstract fun getState(): T
  abstract fun loadState(state: T)
  abstract fun createConfigurables(category: DebuggerSettingsCategory): Collection<@JvmWildcard Configurable>
  abstract fun isTargetedToProduct(configurable: Configurable): Boolean

  companion object {
    private val EP = ExtensionPointName<XDebuggerSettings<*>>("com.intellij.xdebugger.settings")
    @JvmStatic protected fun <S : XDebuggerSettings<*>> getInstance(settingsClass: Class<S>): S? = EP.findExtension(settingsClass)
  }
}
