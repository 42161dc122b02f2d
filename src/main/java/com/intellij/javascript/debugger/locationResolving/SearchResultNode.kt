/*
 * Orders location search results: a result with a file beats any result with lower or equal
 * accuracy ordinal, and results without files only replace other fileless ones.
 */
package com.intellij.javascript.debugger.locationResolving

internal class SearchResultNode(private val fileFound: Boolean, private val accuracy: SearchAccuracy) {
  // whether this search result should replace the other one
  fun dominates(other: SearchResultNode): Boolean {
    if (fileFound) {
      if (accuracy.ordinal <= other.accuracy.ordinal) {
        return true
      }
    }
    else {
      // A fileless result wins only against another fileless one, and only when it is BY_NAME or
      // equally accurate.
      if (!other.fileFound && (accuracy === SearchAccuracy.BY_NAME || accuracy === other.accuracy)) {
        return true
      }
    }
    return false
  }
}
