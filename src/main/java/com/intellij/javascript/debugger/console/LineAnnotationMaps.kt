/*
 * Tracks annotations shown in a console, storing each one's console offset in parallel lists in
 * insertion order, plus per-file lists for lookup by source line and column. get resolves a
 * console line by turning offsets of newly added entries into document line numbers and caching
 * line to index.
 */
package com.intellij.javascript.debugger.console

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.IntArrayList
import com.intellij.util.containers.putValue
import gnu.trove.THashMap
import gnu.trove.TIntIntHashMap

class LineAnnotationMaps {
  private val consoleOffsets = IntArrayList()
  private val consoleAnnotations = ArrayList<LineAnnotation>()
  private val consoleLineToIndexCache = TIntIntHashMap()
  private val fileToAnnotations = THashMap<VirtualFile, MutableList<Annotation>>()

  var version = 1
    private set

  fun find(file: VirtualFile, line: Int, column: Int): Annotation? {
    // Searches newest first, so the most recently added annotation at that position wins.
    return fileToAnnotations.get(file)?.asReversed()?.firstOrNull { it.line == line && it.column == column }
  }

  fun add(consoleOffset: Int, annotation: LineAnnotation, addToFileMap: Boolean) {
    consoleOffsets.add(consoleOffset)
    consoleAnnotations.add(annotation)
    // Annotations without a position are kept only in the console lists.
    if (addToFileMap && annotation.anno.position != null) {
      fileToAnnotations.putValue(annotation.anno.file, annotation.anno)
    }
  }

  fun clear() {
    consoleOffsets.clear()
    consoleAnnotations.clear()
    fileToAnnotations.clear()
    synchronized(consoleLineToIndexCache) {
      consoleLineToIndexCache.clear()
    }
    // Bumped on every clear so callers can tell the contents were reset.
    version++
  }

  fun isEmpty(): Boolean {
    return consoleOffsets.isEmpty
  }

  fun get(line: Int, editor: Editor): LineAnnotation? {
    val document = editor.document
    synchronized(consoleLineToIndexCache) {
      try {
        @Suppress("ReplaceGetOrSet") // trove map
        run {
          // Converts only entries added since the last call; a later entry on the same line
          // overwrites the cached index.
          for (i in consoleLineToIndexCache.size() until consoleOffsets.size()) {
            consoleLineToIndexCache.put(document.getLineNumber(consoleOffsets.get(i)), i)
          }
        }
      }
      catch (e: IndexOutOfBoundsException) {
        // An offset past the document end yields null.
        return null
      }

      return if (consoleLineToIndexCache.containsKey(line)) consoleAnnotations.get(consoleLineToIndexCache.get(line)) else null
    }
  }

  /**
   * Returns the newest annotation with its console offset, or null when empty.
   */
  fun getLast(): Pair<Int, LineAnnotation>? =
    if (consoleAnnotations.isEmpty()) null else Pair(consoleOffsets.get(consoleOffsets.size() - 1), consoleAnnotations.last())
}
