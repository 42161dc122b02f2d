// Stand-in for the IDE's wildcard file name matchers.
package org.jetbrains.jps.model.fileTypes

import com.intellij.openapi.fileTypes.FileNameMatcher

object FileNameMatcherFactory {
  @JvmStatic fun getInstance() = this
  fun createMatcher(pattern: String): FileNameMatcher = object : FileNameMatcher {
    private val regex = Regex(pattern.split('*').joinToString(".*") { it.split('?').joinToString(".") { s -> Regex.escape(s) } })
    override fun acceptsCharSequence(fileName: CharSequence) = regex.matches(fileName)
  }
}
