/*
 * Holds one line's mapping entries for a generated script named by either a Script or a URL, with
 * exactly one set through the public constructors.
 */
package com.intellij.javascript.debugger.sourcemap

import com.intellij.util.Url
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.MappingEntry

class ScriptMappingEntriesInLine private constructor(
  val entries : Iterable<MappingEntry>,
  val scriptUrl : Url?,
  val script: Script?
) {
  constructor(entries: Iterable<MappingEntry>, scriptUrl : Url) : this(entries, scriptUrl, null)
  constructor(entries: Iterable<MappingEntry>, script: Script) : this(entries, null, script)

  /**
   * The asserted script is reached only when no URL was given, so it is non-null.
   */
  fun getUrlOrFromScript() : Url = scriptUrl ?: script!!.url
}
