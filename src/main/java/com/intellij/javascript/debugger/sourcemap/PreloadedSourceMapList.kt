package com.intellij.javascript.debugger.sourcemap

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.util.Url
import gnu.trove.THashMap
import gnu.trove.TObjectObjectProcedure
import org.jetbrains.debugger.sourcemap.SourceMap

// source maps known before their scripts load, by the URL of the generated script
class PreloadedSourceMapList {
  private val urlToMap = THashMap<Url, SourceMap>()

  val allMaps: Collection<SourceMap> get() = urlToMap.values

  /**
   * containsValue checks every entry, so the cost grows with the number of maps.
   */
  fun containsMap(map: SourceMap) = urlToMap.containsValue(map)

  /**
   * forEachEntry stops early once the procedure returns false.
   */
  fun process(procedure: TObjectObjectProcedure<Url, SourceMap>) = urlToMap.forEachEntry(procedure)
}

// sources resolve against url, the map's own; null if data is no map
fun JavaScriptDebugProcess<*>.decodeSourceMap(data: CharSequence, url: Url, allowUnmappedRawEntries: Boolean = false): SourceMap? =
  SourceMap.decode(data, url)
