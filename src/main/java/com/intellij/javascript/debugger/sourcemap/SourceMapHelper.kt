/*
 * Maps a line in a source file to locations in generated scripts by searching source maps. Every
 * public overload ends in the private getRawLocations. That function adjusts the file's URLs for
 * maps that use the webpack scheme. It then searches either one given map, or the preloaded maps
 * plus the maps attached to scripts in the VM, and gathers the hits in a
 * GeneratedLocationsCollector. findMapping works the other way, from a generated position to a
 * mapping entry.
 */
package com.intellij.javascript.debugger.sourcemap

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.hasWebpackScheme
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.impl.DirectoryIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.javascript.debugger.FileUrlMapper
import gnu.trove.TObjectObjectProcedure
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.SourceFileResolver
import org.jetbrains.debugger.sourcemap.SourceMap

fun getRawLocations(
  debugProcess: JavaScriptDebugProcess<*>,
  vm: Vm?,
  sourcePosition: XSourcePosition,
  map: SourceMap? = null,
  script: Script? = null,
  scriptUrl: Url? = null
): List<Location> = getRawLocations(debugProcess, vm, sourcePosition.file, sourcePosition.line, map, script, scriptUrl)

fun getRawLocations(
  debugProcess: JavaScriptDebugProcess<*>,
  vm: Vm?,
  sourceFile: VirtualFile,
  sourceLine: Int,
  map: SourceMap? = null,
  script: Script? = null,
  scriptUrl: Url? = null,
  sourceColumn: Int = -1
): List<Location> =
  getRawLocations(
    debugProcess,
    debugProcess.session.project,
    vm,
    debugProcess.preloadedSourceMaps,
    sourceFile,
    sourceLine,
    map,
    script,
    scriptUrl,
    sourceColumn
  )

/**
 * Passes null for the debug process and VM, so only preloaded maps are searched and the file's
 * only URL is the one built from the virtual file.
 */
fun getRawLocations(
  project: Project,
  preloadedSourceMaps: PreloadedSourceMapList,
  sourceFile: VirtualFile,
  sourceLine: Int,
  map: SourceMap? = null,
  scriptUrl: Url? = null,
  sourceColumn: Int = -1
): List<Location> =
  getRawLocations(null, project, null, preloadedSourceMaps, sourceFile, sourceLine, map, scriptUrl = scriptUrl, sourceColumn = sourceColumn)

private fun getRawLocations(
  debugProcess: JavaScriptDebugProcess<*>?,
  project: Project,
  vm: Vm?,
  preloadedSourceMaps: PreloadedSourceMapList,
  sourceFile: VirtualFile,
  sourceLine: Int,
  map: SourceMap? = null,
  script: Script? = null,
  scriptUrl: Url? = null,
  sourceColumn: Int = -1
): List<Location> {
  // With no debug process, or no finder, the file's only candidate URL is built from the virtual
  // file.
  val sourceUrls = debugProcess?.finder?.getRemoteUrls(sourceFile) ?: listOf(Urls.newFromVirtualFile(sourceFile))

  val locations = GeneratedLocationsCollector(sourceColumn)
  // With no explicit map, the sources of every preloaded map decide whether the webpack rewrite
  // below applies.
  val mapUrls: List<Url> = map?.sources?.toList() ?: preloadedSourceMaps.allMaps.flatMap { it.sources.asList() }
  val replacedUrls = replaceWebpackUrls(sourceUrls, mapUrls, sourceFile, project)
  // One map is searched only when there is also a script or script URL to tag its entries with;
  // otherwise every known map is searched.
  if (map == null || (script == null && scriptUrl == null)) {
    if (debugProcess == null) {
      locations.addAll(getPreloadedMappingsInLine(preloadedSourceMaps, project, replacedUrls, sourceFile, sourceLine, true))
    }
    else {
      locations.addAll(getMappingsInLine(debugProcess, vm, replacedUrls, sourceFile, sourceLine))
    }
  }
  else {
    // Defaults to false when there is no debug process.
    val localFileUrlOnly = debugProcess?.isFilesOnlyInLocalFileSystem ?: false
    for (sourceUrl in replacedUrls) {
      val mappings = map.getSourceMappingsInLine(sourceUrl, sourceLine, sourceFile, createResolver(project, sourceFile), localFileUrlOnly)
      // scriptUrl cannot be null here, because this branch runs only when script or scriptUrl is
      // set.
      locations.add(if (script != null) ScriptMappingEntriesInLine(mappings, script) else ScriptMappingEntriesInLine(mappings, scriptUrl!!))
    }
  }

  return locations.locations
}

// when only the source map uses the webpack scheme, take its urls that end with the file path relative to the content root
fun replaceWebpackUrls(
  sourceUrls: List<Url>,
  mapUrls: List<Url>,
  sourceFile: VirtualFile,
  project: Project,
): List<Url> {
  // URLs are rewritten only when none of the file's URLs uses the webpack scheme and at least one
  // map URL does.
  if (sourceUrls.any { hasWebpackScheme(it) } || mapUrls.none { hasWebpackScheme(it) }) return sourceUrls

  val directoryInfo = DirectoryIndex.getInstance(project).getInfoForFile(sourceFile)
  val contentRootUrl = directoryInfo.contentRoot ?: return sourceUrls
  val relativeUrl = VfsUtil.getRelativeLocation(sourceFile, contentRootUrl) ?: return sourceUrls

  val matchedUrls = mapUrls.filter {
    val path = it.path
    val index = path.indexOf(relativeUrl)
    // A map URL matches when its path ends with the file's path relative to the content root, it
    // has no parameters, and the part before the match has no letters or digits. For relative path
    // "src/app.ts", a path "/./src/app.ts" matches, but "/lib/src/app.ts" does not.
    index >= 0 && index + relativeUrl.length == it.path.length && it.parameters == null && path.substring(0, index).none { char -> char.isLetterOrDigit() }
  }
  // If no map URL matches, the file's own URLs are used unchanged.
  return matchedUrls.ifEmpty { sourceUrls }
}

fun getMappingsInLine(
  debugProcess: JavaScriptDebugProcess<*>,
  vm: Vm?,
  sourceUrls: List<Url>,
  sourceFile: VirtualFile,
  sourceLine: Int
): Iterable<ScriptMappingEntriesInLine> {
  val scriptsAndSourcesInLine = ArrayList<ScriptMappingEntriesInLine>()
  val preloadedSourceMaps = debugProcess.preloadedSourceMaps
  val localFileUrlOnly = debugProcess.isFilesOnlyInLocalFileSystem
  val project = debugProcess.session.project
  scriptsAndSourcesInLine.addAll(getPreloadedMappingsInLine(preloadedSourceMaps, project, sourceUrls, sourceFile, sourceLine, localFileUrlOnly))

  // One lazy resolver is shared by every script and URL below, so it is built at most once.
  val resolver = createResolver(project, sourceFile)
  (vm ?: debugProcess.activeOrMainVm)?.scriptManager?.forEachScript { script ->
    val map = script.sourceMap
    // Preloaded maps were already searched above, so skipping them avoids duplicate entries for
    // the same map.
    if (map != null && !preloadedSourceMaps.containsMap(map)) {
      for (sourceUrl in sourceUrls) {
        scriptsAndSourcesInLine.add(ScriptMappingEntriesInLine(map.getSourceMappingsInLine(sourceUrl, sourceLine, sourceFile, resolver, localFileUrlOnly), script))
      }
    }
    // Returning true keeps forEachScript going through the remaining scripts.
    true
  }
  return scriptsAndSourcesInLine
}

fun getPreloadedMappingsInLine(
  preloadedSourceMaps: PreloadedSourceMapList,
  project: Project,
  sourceUrls: List<Url>,
  sourceFile: VirtualFile,
  sourceLine: Int,
  isFilesOnlyInLocalFileSystem: Boolean
): Iterable<ScriptMappingEntriesInLine> {
  // One lazy resolver is shared by every map, so it is built at most once.
  val resolverLazyValue = createResolver(project, sourceFile)
  val scriptsAndSourcesInLine = ArrayList<ScriptMappingEntriesInLine>()
  preloadedSourceMaps.process(TObjectObjectProcedure { url: Url, sourceMap: SourceMap ->
    for (sourceUrl in sourceUrls) {
      val sourceIndex = sourceMap.findSourceIndex(sourceUrl, sourceFile, resolverLazyValue, isFilesOnlyInLocalFileSystem)
      // A negative index means this map does not list the source, so it adds nothing.
      if (sourceIndex >= 0) {
        scriptsAndSourcesInLine.add(ScriptMappingEntriesInLine(sourceMap.getSourceMappingsInLine(sourceIndex, sourceLine), url))
      }
    }
    // Returning true lets process go on to the next preloaded map.
    true
  })
  return scriptsAndSourcesInLine
}

/**
 * With LazyThreadSafetyMode.NONE the value is computed without locking, so each returned Lazy
 * should be read from one thread.
 */
fun createResolver(project: Project, sourceFile: VirtualFile): Lazy<SourceFileResolver?>? {
  // first resolver offered by a FileUrlMapper extension, computed on first use
  return lazy(LazyThreadSafetyMode.NONE) { FileUrlMapper.EP_NAME.extensions.firstNotNullOfOrNull { it.createSourceResolver(sourceFile, project) } }
}

fun findMapping(sourceMap: SourceMap, line: Int, column: Int): MappingEntry? {
  // A column of -1 means no column was given, and it is looked up as column 0.
  val actualColumn = if (column == -1) 0 else column
  return sourceMap.generatedMappings.get(line, actualColumn) ?: sourceMap.generatedMappings.get(line - 1, actualColumn)
}
