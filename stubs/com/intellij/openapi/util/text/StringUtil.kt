// Stand-in for the IDE's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  fun isEmpty(s: String?) = s.isNullOrEmpty()
  @JvmStatic fun endsWith(text: CharSequence, suffix: CharSequence) = text.endsWith(suffix)
  fun startsWithChar(s: CharSequence?, c: Char) = s?.startsWith(c) == true
  fun convertLineSeparators(text: String) = StringUtilRt.convertLineSeparators(text)
  fun repeatSymbol(c: Char, count: Int) = "$c".repeat(count)
  fun trimMiddle(text: String, maxLength: Int) = shortenTextWithEllipsis(text, maxLength, maxLength / 2, true)
  fun shortenPathWithEllipsis(path: String, maxLength: Int, useEllipsisSymbol: Boolean) = shortenTextWithEllipsis(path, maxLength, maxLength * 7 / 10, useEllipsisSymbol)
  fun unquoteString(s: String) = if (s.length > 1 && s[0] in "\"'" && s.last() == s[0]) s.substring(1, s.length - 1) else s
  @JvmStatic @JvmOverloads
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int, useEllipsisSymbol: Boolean = false): String {
    val ellipsis = if (useEllipsisSymbol) "\u2026" else "..."
    return if (text.length <= maxLength) text else text.take(maxOf(0, maxLength - suffixLength - ellipsis.length)) + ellipsis + text.takeLast(suffixLength)
  }
}

object StringUtilRt {
  fun convertLineSeparators(text: String) = text.replace("\r\n", "\n").replace('\r', '\n')
}
