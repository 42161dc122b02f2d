/*
 * Builds and prunes the Scripts tab tree, where each directory maps display names to child
 * entries. addEntry splits a script URL into segments with splitUrl, creates or reuses a
 * DirectoryInfo for every segment but the last, and puts a FileInfo leaf at the end. removeEntry
 * walks the same segments, drops the leaf and then removes directories left empty. Children live
 * in a ConcurrentHashMap, and updateUI only queues a tree rebuild when the structure changed.
 */
package com.intellij.javascript.debugger.scripts

import com.google.common.base.CharMatcher
import com.google.common.base.Splitter
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PlatformIcons
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.containers.ContainerUtil
import com.intellij.ui.treeStructure.SimpleTreeBuilder
import org.jetbrains.debugger.Script
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

/**
 * Splits on both slash kinds and drops empty pieces, so "a//b/" gives "a" and "b".
 */
private val PATH_SPLITTER = Splitter.on(CharMatcher.anyOf("/\\")).omitEmptyStrings()

private val LOG = Logger.getInstance(DirectoryInfo::class.java)

// a directory of the Scripts tab, its children by name
open class DirectoryInfo(name: String, url: Url, icon: Icon = PlatformIcons.FOLDER_ICON) : FileInfo(name, url, SmartList()) {
  init {
    _icon = icon
  }

  // Keys are display names from splitUrl, which may carry a scheme, authority, query parameters or
  // a line:column suffix.
  val childNameToInfo: MutableMap<String, FileInfo> = ConcurrentHashMap()

  override val isFile get() = false
  override val weight get() = 0
  override val children get() = childNameToInfo.values.toList()
  // Null when there are zero or several children; FileNode relies on this to merge chains of
  // single-child directories.
  override val singleChild get() = childNameToInfo.values.singleOrNull()

  fun hasChildren() = childNameToInfo.isNotEmpty()

  // No VirtualFile is passed, so a new leaf keeps the default FileInfo icon.
  fun addChild(script: Script, url: Url) = addEntry(script, url, this, null)

  fun removeChild(url: Url) = removeEntry(url, this)

  fun updateUI(treeBuilder: SimpleTreeBuilder, updateStructure: Boolean) {
    if (updateStructure) treeBuilder.queueUpdate()
  }
}

/**
 * Returns without changes as soon as an intermediate segment is missing or is not a directory.
 */
internal fun removeEntry(url: Url, directoryInfo: DirectoryInfo) {
  val path = splitUrl(url)
  var i = 0
  var child: DirectoryInfo? = directoryInfo
  val parents = SmartList<DirectoryInfo>()
  while (true) {
    val name = path[i++]
    if (path.size == i) {
      child?.childNameToInfo?.remove(name)
      break
    }
    else {
      child = child?.childNameToInfo?.get(name) as? DirectoryInfo ?: return
      parents.add(child)
    }
  }

  // Prunes bottom-up so removals cascade: for a/b/c.js, parents is [a, b]; if b becomes empty it
  // leaves a, but a itself (index 0) is never removed from directoryInfo.
  var j = parents.size - 1
  while (j >= 1) {
    val parent = parents[j]
    if (!parent.hasChildren()) {
      parents[j - 1].childNameToInfo.remove(parent.name)
    }
    j--
  }
}

internal fun addEntry(script: Script, url: Url, parentInfo: DirectoryInfo, file: VirtualFile?) {
  var parent = parentInfo
  // Directories created below a library node get the library folder icon; all others get the plain
  // folder icon.
  val directoryIcon = if (parent.icon === PlatformIcons.LIBRARY_ICON || parent.icon === AllIcons.Nodes.PpLibFolder) AllIcons.Nodes.PpLibFolder else PlatformIcons.FOLDER_ICON
  val path = splitUrl(url)
  if (path.isEmpty()) {
    return
  }

  var hadSlash = false
  val urlBuilder = StringBuilder()
  for (i in path.indices) {
    var name = path[i]
    if (hadSlash) {
      urlBuilder.append('/')
    }
    else {
      hadSlash = true
    }

    if (path.size - 1 == i) {
      if (script.line > 0 && script.url == url) {
        name += ":" + (script.line + 1).toString() + ':' + (script.column + 1)
      }

      var fileInfo: FileInfo? = parent.childNameToInfo.get(name)
      if (fileInfo == null) {
        fileInfo = FileInfo(name, url, SmartList(script))
        if (file != null) {
          fileInfo._icon = file.fileType.icon
        }
        parent.childNameToInfo.put(name, fileInfo)
      }
      else {
        // URLs that differ even after their parameters are trimmed are logged as errors, but the
        // script is still attached.
        if (fileInfo.url.trimParameters() != url.trimParameters()) {
          LOG.error("fileInfo.url: ${fileInfo.url}, url: $url")
        }

        // When a directory already has this name, the script goes into a same-named file entry
        // inside that directory.
        if (fileInfo is DirectoryInfo) {
          fileInfo.childNameToInfo.put(fileInfo.name, FileInfo(fileInfo.name, fileInfo.url, SmartList<Script>(script)))
        }
        else {
          fileInfo.addScript(script)
        }
      }
      break
    }
    else {
      urlBuilder.append(name)
      val fileInfo = parent.childNameToInfo.get(name)
      var child = fileInfo as? DirectoryInfo
      if (child == null) {
        child = DirectoryInfo(name, Urls.newFromIdea(urlBuilder), directoryIcon)
        // A file already sitting at this name moves into the new directory under the same name, so
        // both it and deeper entries are kept.
        if (fileInfo != null) {
          child.childNameToInfo.put(name, fileInfo)
        }
        parent.childNameToInfo.put(name, child)
      }
      parent = child
    }
  }
}

private fun splitUrl(url: Url): List<String> {
  val path = url.path
  val result: MutableList<String>
  if (path == "/") {
    result = ArrayList()
    result.add("${url.scheme!!}://${url.authority}")
  }
  else {
    val strings = PATH_SPLITTER.split(path)
    if (url.authority == null) {
      result = ContainerUtil.newArrayList(strings)
      if (result.isEmpty()) {
        LOG.warn("url: ${url.toExternalForm()}, path: $path")
      }

      if (url.scheme != null) {
        result[0] = "${url.scheme!!}:${result[0]}"
      }
      else if (url.isInLocalFileSystem && StringUtil.startsWithChar(path, '/')) {
        result[0] = "/" + result[0]
      }
    }
    else {
      result = ArrayList()
      result.add("${url.scheme!!}://${url.authority}")
      ContainerUtil.addAll(result, strings)
    }
  }

  // A path ending in a slash with no parameters gets a "(program)" leaf.
  if (path.endsWith('/') && url.parameters == null) {
    result.add("(program)")
  }

  // Parameters of non-.js and non-.dart URLs are appended to the last segment, or become their own
  // segment when only the host segment exists.
  if (url.parameters != null && !path.endsWith(".js") && !path.endsWith(".dart")) {
    val lastIndex = result.size - 1
    if (lastIndex == 0 && url.authority != null) {
      result.add(url.parameters!!)
    }
    else {
      result[lastIndex] = result[lastIndex] + url.parameters!!
    }
  }
  return result
}
