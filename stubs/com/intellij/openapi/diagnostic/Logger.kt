// Stand-in for the IDE's logger (standard error).
package com.intellij.openapi.diagnostic

class Logger private constructor(private val name: String) {
  val isDebugEnabled = java.lang.Boolean.getBoolean("ide.debug")
  fun debug(m: Any?, t: Throwable? = null) { if (isDebugEnabled) log("DEBUG", m, t) }
  fun info(m: Any?) = log("INFO", m, null)
  @JvmOverloads fun warn(m: Any?, t: Throwable? = null) = log("WARN", m, t)
  fun error(m: Any?, t: Throwable? = null) = log("ERROR", m, t ?: m as? Throwable)
  fun assertTrue(value: Boolean) = value.also { if (!it) error(AssertionError()) }
  private fun log(level: String, m: Any?, t: Throwable?) {
    System.err.println("[$level] $name: $m")
    // Only errors print a stack trace, unlike the IDE, which logs warn's too.
    if (level == "ERROR") t?.printStackTrace()
  }
  companion object { @JvmStatic fun getInstance(c: Any) = Logger((c as? Class<*>)?.name ?: "$c") }
}
