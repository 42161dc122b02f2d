// Stand-in for the IDE's console output filters and hyperlinks.
package com.intellij.execution.filters

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import java.awt.Desktop
import java.net.URI

fun interface HyperlinkInfo { fun navigate(project: Project) }

class OpenFileHyperlinkInfo(private val descriptor: OpenFileDescriptor) : HyperlinkInfo {
  override fun navigate(project: Project) { descriptor.navigateInEditor(project, true) }
}

interface Filter {
  fun applyFilter(line: String, entireLength: Int): Result?
  class ResultItem(private val start: Int, private val end: Int, private val info: HyperlinkInfo?) {
    fun getHighlightStartOffset() = start
    fun getHighlightEndOffset() = end
    fun getHyperlinkInfo() = info
  }
  class Result(private val items: List<ResultItem>) { fun getResultItems() = items }
}

class UrlFilter : Filter {
  override fun applyFilter(line: String, entireLength: Int) = Regex("\\b(https?|ftp|file)://[^\\s\"'<>()\\[\\]{}]*[^\\s\"'<>()\\[\\]{}.,;:!?]").findAll(line).map {
    // Opens links through java.awt.Desktop, not the IDE's browser launcher.
    Filter.ResultItem(entireLength - line.length + it.range.first, entireLength - line.length + it.range.last + 1, HyperlinkInfo { _ -> Desktop.getDesktop().browse(URI(it.value)) })
  }.toList().let { if (it.isEmpty()) null else Filter.Result(it) }
}
