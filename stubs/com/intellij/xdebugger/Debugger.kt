// Stand-in for the IDE's debugger utilities (positions over the file's document), session listener and process starter.
package com.intellij.xdebugger

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.ui.XBreakpointGroupingRule

interface XDebugSessionListener {
  fun sessionPaused() {}
  fun sessionResumed() {}
  fun sessionStopped() {}
  fun stackFrameChanged() {}
}

fun interface XDebugProcessStarter {
  fun start(session: XDebugSession): XDebugProcess
}

class XDebuggerUtil {
  fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? {
    if (file == null || line < 0) return null
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return Position(file, line, -1)
    return if (line < document.lineCount) Position(file, line, document.getLineStartOffset(line)) else null
  }

  fun createPositionByOffset(file: VirtualFile?, offset: Int): XSourcePosition? {
    val document = file?.let { FileDocumentManager.getInstance().getDocument(it) } ?: return null
    return if (offset < 0) null else Position(file, document.getLineNumber(minOf(offset, document.textLength)), offset)
  }

  /**
   * The rule here groups nothing, whereas the IDE's rule groups line breakpoints by file.
   */
  fun <B : XLineBreakpoint<*>> getGroupingByFileRuleAsList(): List<XBreakpointGroupingRule<B, *>> = listOf(object : XBreakpointGroupingRule<B, String>() {})

  private class Position(private val file: VirtualFile, private val line: Int, private val offset: Int) : XSourcePosition {
    override fun getLine() = line
    override fun getOffset() = offset
    override fun getFile() = file
    override fun createNavigatable(project: Project) = if (offset < 0) OpenFileDescriptor(project, file, line, 0) else OpenFileDescriptor(project, file, offset)
    override fun toString() = "${file.path}:${line + 1}"
  }

  companion object {
    private val instance = XDebuggerUtil()
    @JvmStatic fun getInstance() = instance
  }
}
