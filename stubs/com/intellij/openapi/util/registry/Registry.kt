// Stand-in for the IDE's registry of keys.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  internal val values = ConcurrentHashMap<String, String>()
  fun get(key: String) = RegistryValue(key)
  fun `is`(key: String, defaultValue: Boolean) = values[key]?.toBoolean() ?: defaultValue
}

class RegistryValue(private val key: String) {
  /**
   * A key with no value throws IllegalStateException here, while the IDE throws
   * MissingResourceException.
   */
  fun asInteger() = (Registry.values[key] ?: error("no registry key $key")).trim().toInt()
}
