// Stand-in for the IDE's similarity score (4-grams).
package com.intellij.openapi.util.text

class SimilarityIndex(private val bytes: ByteArray) {
  private val grams by lazy { (0..bytes.size - 4).groupingBy { i -> (0..3).fold(0) { h, k -> h * 257 + bytes[i + k] } }.eachCount() }
  fun score(other: SimilarityIndex): Int {
    if (bytes.contentEquals(other.bytes)) return 10000
    val total = grams.values.sum() + other.grams.values.sum()
    return if (total == 0) 0 else (20000L * grams.entries.sumOf { (h, n) -> minOf(n, other.grams[h] ?: 0) } / total).toInt()
  }
}
