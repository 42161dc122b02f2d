/*
 * Shows a FileInfo entry as a node in the Scripts tree and opens its source on demand. update
 * draws the name, plus the script URLs in gray when they differ from the entry. buildChildren
 * wraps each child entry and merges chains of single-child directories into one "a/b/c" label.
 * Double-click or Enter on a file runs navigateToSource. It tries the finder first, then loads the
 * VM source asynchronously, or falls back to a remote file or to content embedded in a source map.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.treeStructure.CachingSimpleNode
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTree
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.SourceMap
import java.awt.event.InputEvent

internal open class FileNode(private val _name: String, val fileInfo: FileInfo, protected val debugProcess: JavaScriptDebugProcess<*>, parent: NodeDescriptor<Any>?) : CachingSimpleNode(debugProcess.session.project, parent) {
  override fun update(presentation: PresentationData) {
    presentation.addText(_name, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    if (fileInfo.isFile) {
      val scripts = fileInfo.scripts
      // Identity check: URLs are listed when several scripts share the entry or when the single
      // script's Url object is not the entry's own.
      if (scripts.size > 1 || scripts[0].url !== fileInfo.url) {
        presentation.addText(" (", SimpleTextAttributes.GRAY_ATTRIBUTES)
        for (script in scripts) {
          // Each URL is shortened in the middle to at most 60 characters.
          presentation.addText(StringUtil.trimMiddle(script.url.toDecodedForm(), 60), SimpleTextAttributes.GRAY_ATTRIBUTES)
          presentation.addText(if (script === scripts[scripts.size - 1]) ")" else ", ", SimpleTextAttributes.GRAY_ATTRIBUTES)
        }
      }
    }
    presentation.setIcon(fileInfo.icon)
  }

  override fun isAlwaysLeaf() = fileInfo.isFile

  override fun getWeight() = fileInfo.weight

  override fun getEqualityObjects() = arrayOf<Any>(fileInfo.url)

  override fun buildChildren(): Array<SimpleNode> {
    val children = fileInfo.children
    var nodes: Array<SimpleNode>
    if (children.isNotEmpty()) {
      nodes = Array(children.size) {
        var child = children[it]
        val nameBuilder = StringBuilder()
        nameBuilder.append(child.name)
        var next = child.singleChild
        // If directory a holds only b, which holds only directory c, the label becomes "a/b/c" and
        // the node wraps c; the merge stops at a file.
        while (next != null && !next.isFile) {
          nameBuilder.append('/').append(next.name)
          child = next
          next = next.singleChild
        }
        FileNode(nameBuilder.toString(), child, debugProcess, this)
      }
    }
    else {
      nodes = SimpleNode.NO_CHILDREN
    }
    return nodes
  }

  override fun handleDoubleClickOrEnter(tree: SimpleTree, inputEvent: InputEvent) {
    if (fileInfo.isFile) {
      navigateToSource()
    }
  }

  fun navigateToSource() {
    val script = fileInfo.firstScript
    val url = fileInfo.url
    val project = debugProcess.session.project
    var navigatable: Navigatable? = debugProcess.finder.findNavigatable(url, project)
    if (navigatable == null) {
      val vm = debugProcess.vm
      // Only when the entry is the script's own URL and a VM is attached: the source is fetched,
      // findFile rejects the promise when no file exists, and the error path opens a VM file
      // instead.
      if (url == script.url && vm != null) {
        debugProcess.getScriptSource(script).thenAsync {
          val file = debugProcess.findFile(script)
          if (file == null) Promises.rejectedPromise() else Promises.resolvedPromise(file)
        }.onSuccess {
          // Opening an editor is posted to the event dispatch thread, since promise callbacks may
          // run on other threads.
          ApplicationManager.getApplication().invokeLater {
            OpenFileDescriptor(project, it).navigateInEditor(project, true)
          }
        }.onError {
          ApplicationManager.getApplication().invokeLater {
            val errorNavigatable = OpenFileDescriptor(project, getVmFile(script))
            errorNavigatable.navigateInEditor(project, true)
          }
        }
        return
      }
      else {
        var file: VirtualFile? = findRemoteFile(script, url)
        // A URL different from the script's is treated as a source-map source; a VM file is
        // created only if the map embeds that source's content.
        if (file == null && url !== script.url) {
          val sourceMap: SourceMap? = script.sourceMap
          if (sourceMap != null) {
            val sourceIndex = sourceMap.sourceResolver.getSourceIndex(url)
            val sourceContent = sourceMap.getSourceContent(sourceIndex)
            if (sourceContent != null) {
              file = createVmFile(url, script, sourceContent, sourceIndex)
            }
          }
        }
        navigatable = file?.let { OpenFileDescriptor(project, it) }
      }
    }

    // File descriptors open in the editor with focus, other navigatables navigate themselves, and
    // null does nothing.
    when (navigatable) {
      is OpenFileDescriptor -> navigatable.navigateInEditor(project, true)
      null -> {}
      else -> navigatable.navigate(true)
    }
  }
}
