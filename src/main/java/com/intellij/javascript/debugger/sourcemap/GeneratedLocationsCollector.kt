/*
 * Gathers per-script mapping entries for one source line; every read of locations picks, in each
 * script, the entry group matching the stored column and turns it into generated positions.
 */
package com.intellij.javascript.debugger.sourcemap

import org.jetbrains.debugger.Location
import org.jetbrains.debugger.sourcemap.MappingEntry

/**
 * This class allows to combine mappings to different JS files from single source location.
 */
internal class GeneratedLocationsCollector(private val sourceColumn: Int) {
  private val result = arrayListOf<ScriptMappingEntriesInLine>()

  fun add(scriptMappings: ScriptMappingEntriesInLine) {
    result.add(scriptMappings)
  }

  fun addAll(scriptMappingsList: Iterable<ScriptMappingEntriesInLine>) {
    result.addAll(scriptMappingsList)
  }

  /**
   * A present Script gives a script-based Location; otherwise the URL is used.
   */
  val locations: List<Location>
    get() = result.flatMap { scriptMappingEntries ->
      scriptMappingEntries.entries
        .getSourceMappingsForColumn(sourceColumn)
        .map { if (scriptMappingEntries.script != null) Location(scriptMappingEntries.script, it.generatedLine, it.generatedColumn) else Location(scriptMappingEntries.getUrlOrFromScript(), it.generatedLine, it.generatedColumn) }
    }

  /**
   * Groups consecutive entries by equal source column and returns the last group not past the
   * column: columns 1,1,4,7 with column 5 return the 4 entry; if the first entry is already past,
   * only it comes back.
   */
  private fun Iterable<MappingEntry>.getSourceMappingsForColumn(sourceColumn: Int): List<MappingEntry> {
    val result = arrayListOf<MappingEntry>()
    var prevSourceColumn = -1

    for (lineMapping in this) {
      if (lineMapping.sourceColumn > sourceColumn) {
        if (result.any()) {
          return result
        }
      }
      if (lineMapping.sourceColumn != prevSourceColumn) {
        result.clear()
        prevSourceColumn = lineMapping.sourceColumn
      }
      result.add(lineMapping)
    }

    return result
  }
}
