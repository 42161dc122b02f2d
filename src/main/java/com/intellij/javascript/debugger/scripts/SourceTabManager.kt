/*
 * Keeps the model behind the Scripts tab. addScript and removeScript place the script URL, or each
 * source-map source, under a grouping node chosen by suggestRootNode. Every change reschedules a
 * UI refresh. The refresh alarm exists only after setTreeBuilder, whose own request picks up any
 * earlier changes.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.hasWebpackScheme
import com.intellij.javascript.debugger.nodejs.NodeDebugConnector
import com.intellij.openapi.Disposable
import com.intellij.ui.treeStructure.SimpleTreeBuilder
import com.intellij.util.PlatformIcons
import com.intellij.util.SingleAlarm
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.pooledThreadSingleAlarm

import org.jetbrains.debugger.Script
import org.jetbrains.debugger.isSpecial

class SourceTabManager(val debugProcess: JavaScriptDebugProcess<*>) {
  /**
   * Grouping nodes are direct children of this root, keyed by name.
   */
  val root = DirectoryInfo("<root>", Urls.newUnparsable(""))
  /**
   * Null until setTreeBuilder runs; volatile so threads reporting scripts see the assigned alarm.
   */
  @Volatile private var updateScriptsAlarm: SingleAlarm? = null

  fun addScript(script: Script) {
    if (isEvaluatedOneLineScript(script)) {
      return
    }

    // nodejs debugger
    if (NodeDebugConnector.isDebugConnectorFile(script.url)) {
      return
    }

    if (script.sourceMap == null) {
      doAddScript(script, script.url)
    }
    else {
      // A mapped script is listed by its original sources, not by its generated URL.
      for (source in script.sourceMap!!.sources) {
        doAddScript(script, source)
      }
    }

    updateScriptsAlarm?.cancelAndRequest()
  }

  private fun isEvaluatedOneLineScript(script: Script): Boolean {
    return script.sourceMap == null && "vm" == script.url.scheme && script.endLine - script.line < 2
  }

  fun removeScript(script: Script) {
    if (isEvaluatedOneLineScript(script)) {
      return
    }

    if (script.sourceMap != null) {
      for (source in script.sourceMap!!.sources) {
        doRemoveScript(script, source)
      }
    }
    // The generated URL is removed even for mapped scripts, although addScript never added it.
    doRemoveScript(script, script.url)

    updateScriptsAlarm?.cancelAndRequest()
  }

  private fun doAddScript(script: Script, url: Url) {
    suggestRootNode(script, url).addChild(script, url)
  }

  private fun doRemoveScript(script: Script, url: Url) {
    val root = suggestRootNode(script, url)
    root.removeChild(url)
    // An emptied grouping node is dropped; the root itself never is.
    if (root !== this.root && !root.hasChildren()) {
      this.root.childNameToInfo.remove(root.name)
    }
  }

  private fun suggestRootNode(script: Script, url: Url): DirectoryInfo {
    var rootName: String? = null
    var icon = PlatformIcons.FOLDER_ICON
    var weight = 5
    // Weights give (evaluated) 4, (no domain) 5 and Libraries 6, which orders the groups in the
    // tree.
    if (url.scheme == null && !url.isInLocalFileSystem) {
      rootName =  "(no domain)"
    }
    else if ("vm" == url.scheme) {
      rootName = "(evaluated)"
      weight--
    }
    else if (hasWebpackScheme(url) || !isSpecial(url)) {
      // Webpack and ordinary URLs go straight under the root.
      return root
    }
    else {
      rootName = "Libraries"
      icon = PlatformIcons.LIBRARY_ICON
      weight++
    }

    // An entry with this name that is not a DirectoryInfo yields null and is replaced.
    var child = root.childNameToInfo.get(rootName) as? DirectoryInfo
    if (child == null) {
      val url = Urls.newUnparsable(rootName)
      child = LazyDirectoryInfo(rootName, url, icon, debugProcess, weight)
      root.childNameToInfo.put(rootName, child)
    }
    return child
  }

  fun setTreeBuilder(treeBuilder: SimpleTreeBuilder) {
    // With a 500 ms delay and cancelAndRequest on each change, a burst of script events produces
    // one refresh. The alarm is tied to the builder's disposal.
    updateScriptsAlarm = pooledThreadSingleAlarm(500, treeBuilder as Disposable) { root.updateUI(treeBuilder, true) }
    updateScriptsAlarm?.cancelAndRequest()
  }

  fun clear() {
    root.childNameToInfo.clear()
    updateScriptsAlarm?.cancelAndRequest()
  }
}
