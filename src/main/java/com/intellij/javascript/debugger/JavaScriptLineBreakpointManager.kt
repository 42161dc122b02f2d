package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.sourcemap.getRawLocations
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSVarStatement
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.DocumentUtil
import com.intellij.util.SmartList
import com.intellij.util.Url
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.Breakpoint
import org.jetbrains.debugger.BreakpointManager
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.BreakpointTarget.ScriptId
import org.jetbrains.debugger.BreakpointTarget.ScriptName
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.PsiVisitors
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.sourcemap.SourceMap

class JavaScriptLineBreakpointManager(debugProcess: JavaScriptDebugProcess<*>) : JSLineBreakpointManagerBase(debugProcess) {
  /**
   * A concurrent list, so the loops in isUseScriptIdTarget and
   * setMeteorAnyClientScriptBreakpointIfNeeded can iterate while entries are added or removed.
   */
  private val anyFirstLineBreakpoints = ContainerUtil.createConcurrentList<Breakpoint>()

  override fun isAnyFirstLineBreakpoint(breakpoint: Breakpoint): Boolean {
    return anyFirstLineBreakpoints.contains(breakpoint)
  }

  override fun unregisterAnyFirstLineBreakpoint(breakpoint: Breakpoint) {
    anyFirstLineBreakpoints.remove(breakpoint)
  }

  /**
   * Sets a line-0 breakpoint for every script whose URL matches regExp, and asserts regexp support
   * first. The breakpoint is recorded only when the manager reports BreakpointCreated, so any
   * other result leaves the list unchanged.
   */
  public fun setAnyFirstLineBreakpoint(vm: Vm, regExp: String, condition: String? = null) {
    val breakpointManager = vm.breakpointManager
    LOG.assertTrue(breakpointManager.regExpBreakpointSupported)
    val setBreakpointResult = breakpointManager.setBreakpoint(ScriptRegExpBreakpointTarget(regExp), 0, url = null, condition = condition)
    if (setBreakpointResult is BreakpointManager.BreakpointCreated) {
     anyFirstLineBreakpoints.add(setBreakpointResult.breakpoint)
    }
  }

  /**
   * Compares regExp with the string form of each recorded target and returns early on a match, so
   * the same pattern is never set twice. The cast holds because setAnyFirstLineBreakpoint only
   * records regexp targets.
   */
  public fun setMeteorAnyClientScriptBreakpointIfNeeded(vm: Vm, regExp: String) {
    for (breakpoint in anyFirstLineBreakpoints) {
      val target = breakpoint.target as ScriptRegExpBreakpointTarget
      if (target.toString() == regExp) {
        return
      }
    }

    setAnyFirstLineBreakpoint(vm, regExp)
  }

  /**
   * The checks run in a fixed order. A "vm" scheme URL always binds to the script id. Otherwise
   * reloadable scripts never do, and local-only file setups always do. In any other case the id is
   * used only when a recorded first-line pattern matches the script's external URL.
   */
  private fun isUseScriptIdTarget(location: Location): Boolean {
    val url = location.url
    if (url.scheme == "vm") {
      return true
    }

    if (debugProcess.scriptsCanBeReloaded) {
      return false
    }
    if (debugProcess.isFilesOnlyInLocalFileSystem) {
      return true
    }

    if (!anyFirstLineBreakpoints.isEmpty()) {
      val scriptUrl = location.url.toExternalForm()
      for (breakpoint in anyFirstLineBreakpoints) {
        if (breakpoint.target is ScriptRegExpBreakpointTarget) {
          val pattern = breakpoint.target.toString()
          if (match(pattern, scriptUrl)) {
            return true
          }
        }
      }
    }
    return false
  }

  /**
   * For a non-temporary location with a script, the target is ScriptId when isUseScriptIdTarget
   * agrees, else ScriptName of the decoded URL if that is not empty. A temporary location with a
   * script always gets ScriptId. With no script, a regexp is tried, and ScriptName of the URL is
   * the last resort.
   */
  override fun createTarget(breakpoint: XLineBreakpoint<*>?, breakpointManager: BreakpointManager, location: Location, isTemporary: Boolean): BreakpointTarget {
    val script = location.script
    if (!isTemporary && script != null) {
      if (isUseScriptIdTarget(location)) {
        return ScriptId(script)
      }

      val name = script.url.toDecodedForm()
      if (!name.isEmpty()) {
        return ScriptName(name)
      }
    }

    if (isTemporary && script != null) {
      return ScriptId(script)
    }

    if (breakpointManager.regExpBreakpointSupported) {
      val url = location.url
      // A regexp is used only for local files or URLs with a non-empty authority; other URLs fall
      // through to the final return.
      val useRegExp = url.isInLocalFileSystem || !location.url.authority.isNullOrEmpty()
      if (useRegExp) {
        return ScriptRegExpBreakpointTarget(createNameRegExp(location), debugProcess.getBreakpointLanguageHint(breakpoint, location))
      }
    }

    return if (script == null) ScriptName(location.url.toDecodedForm()) else ScriptId(script)
  }

  /**
   * A regexp target for a resolved script first tries to reuse an existing regexp breakpoint at
   * the same place. Only when none is found does the base check run.
   */
  override fun checkDuplicates(newTarget: BreakpointTarget, location: Location, breakpointManager: BreakpointManager): Breakpoint? {
    if (location.script != null && newTarget is ScriptRegExpBreakpointTarget) {
      val breakpoint = findExisting(breakpointManager, location, newTarget)
      if (breakpoint != null) {
        return breakpoint
      }
    }
    return super.checkDuplicates(newTarget, location, breakpointManager)
  }

  private fun findExisting(breakpointManager: BreakpointManager, location: Location, newTarget: ScriptRegExpBreakpointTarget): Breakpoint? {
    for (breakpoint in breakpointManager.breakpoints) {
      val target = breakpoint.target
      // Skips non-regexp targets, first-line breakpoints, disabled ones and other lines. A stored
      // column of -1 matches any column.
      if (target !is ScriptRegExpBreakpointTarget
          || isAnyFirstLineBreakpoint(breakpoint)
          || !breakpoint.enabled
          || breakpoint.line != location.line
          || (breakpoint.column != -1 && breakpoint.column != location.column)) {
        continue
      }

      val newPattern = newTarget.toString()
      val pattern = target.toString()
      // An existing pattern that is a suffix of the new one counts as the same target, and the
      // first such breakpoint wins.
      if (newPattern.endsWith(pattern)) {
        return breakpoint
      }
    }
    return null
  }

  /**
   * In local-only setups, a URL whose authority is set and is not "file" gets a URL regexp. Other
   * URLs get a file-path regexp, with a URL regexp as fallback when that is null.
   */
  private fun createNameRegExp(location: Location): String {
    val useCaseSensitiveUrl = debugProcess.isUrlsCaseSensitive
    if (debugProcess.isFilesOnlyInLocalFileSystem) {
      if (location.url.authority != "file" && location.url.authority != null) {
        return createUrlRegExp(location, useCaseSensitiveUrl)
      }
      val s = debugProcess.createFilePathRegExp(location.url, false, useCaseSensitiveUrl)
      if (s != null) {
        return s
      }
    }
    return createUrlRegExp(location, useCaseSensitiveUrl)
  }

  public data class VmBreakpointLocation(val breakpoint: XLineBreakpoint<*>, val actualLocations: List<Location>)

  /**
   * Returns a list per IDE line breakpoint that still needs VM breakpoints under the newly found
   * map. The list is allocated lazily, and emptyList() is returned when no breakpoint qualifies.
   */
  fun sourceMapFound(vm: Vm, map: SourceMap, script: Script?, scriptUrl: Url?): List<VmBreakpointLocation> {
    var result: MutableList<VmBreakpointLocation>? = null

    /**
     * When the script sits under node_modules, only breakpoints in files under node_modules are
     * considered.
     */
    val isScriptInNodeModules = debugProcess.isFilesOnlyInLocalFileSystem && script?.url?.path?.contains("/node_modules/") ?: false
    /**
     * The IDE breakpoint list is read inside a read action.
     */
    for (breakpoint in ApplicationManager.getApplication().runReadAction(Computable<Array<XBreakpoint<*>>> {
      val session = debugProcess.getSession()!!
      val breakpointManager = XDebuggerManager.getInstance(session.project)!!.getBreakpointManager()
      breakpointManager.allBreakpoints
    })) {
      if (breakpoint !is XLineBreakpoint<*>) {
        continue
      }
      val breakpointLocation = breakpoint.sourcePosition ?: continue
      if (isScriptInNodeModules && !breakpointLocation.file.path.contains("/node_modules/")) {
        continue
      }

      val sourceMappedLocationFound = Ref.create(false)
      // Locations that a VM breakpoint already serves (same target and place) are dropped, so a
      // breakpoint set before the source map was found is not created twice.
      val actualLocations = getActualLocations(breakpoint, vm, map, script, scriptUrl, sourceMappedLocationFound).filter {
        val newTarget = createTarget(breakpoint, vm.breakpointManager, it, false)
        checkDuplicates(newTarget, it, vm.breakpointManager) == null
      }
      if (actualLocations.isEmpty()) {
        continue
      }

      // A breakpoint is kept when some location came through the source map, or when the VM holds
      // no breakpoint for it yet.
      if (sourceMappedLocationFound.get() || getVmBreakpoints(vm, breakpoint).isEmpty()) {
        if (result == null) {
          result = SmartList()
        }
        result.add(VmBreakpointLocation(breakpoint, actualLocations))
      }
    }
    if (result == null) {
      return emptyList()
    }
    return result
  }

  /**
   * Collects VM locations for every position on the breakpoint's line.
   * outSourceMappedLocationFound becomes true once any position maps. With
   * keepEmptySourceMappedLocation, an unmapped position still yields its original URL, or one
   * location per remote URL of the file. Otherwise it yields nothing.
   */
  fun getActualLocations(breakpoint: XLineBreakpoint<*>, vm: Vm, map: SourceMap? = null, script: Script? = null, scriptUrl: Url? = null, outSourceMappedLocationFound: Ref<Boolean>? = null, keepEmptySourceMappedLocation: Boolean = false): List<Location> {
    val project = debugProcess.getSession()!!.project
    val sourcePositions = getPositionsInLine(breakpoint, project)
    val destination = ArrayList<Location>()
    for (sourceInfo in sourcePositions) {
      var rawLocations = getRawLocations(debugProcess, vm, sourceInfo.file, sourceInfo.line, map, script, scriptUrl, sourceInfo.column)
      // several locations for a whole line: prefer the ones at the first variable declaration, if any
      if (rawLocations.size > 1 && sourceInfo.column == -1) {
        val exactPosition = findRawLocationsFromExactPosition(sourceInfo, vm, map, script, scriptUrl)
        if (!exactPosition.isEmpty()) {
          rawLocations = exactPosition
        }
      }

      if (outSourceMappedLocationFound != null && !rawLocations.isEmpty()) {
        outSourceMappedLocationFound.set(true)
      }
      if (keepEmptySourceMappedLocation && rawLocations.isEmpty()) {
        val originalUrl = sourceInfo.url
        if (originalUrl != null) {
          destination.add(Location(originalUrl, sourceInfo.line, sourceInfo.column))
        }
        else {
          debugProcess.finder.getRemoteUrls(sourceInfo.file).mapTo(destination) { Location(it, sourceInfo.line, sourceInfo.column) }
        }
      }
      else {
        destination.addAll(rawLocations)
      }
    }
    return destination
  }

  /**
   * Visits the line's PSI. Only the first visited element is examined, because isStopped is set
   * unconditionally. If that element is a var statement, its first variable's column is used. For
   * example, a start offset of 110 on a line starting at 100 gives column 10. Without such a
   * column the result is empty.
   */
  private fun findRawLocationsFromExactPosition(position: SourceInfo, vm: Vm, map: SourceMap?, script: Script?, scriptUrl: Url?): List<Location> {
    val firstVarColumn = Ref(-1)
    PsiVisitors.visit(position as XSourcePosition, debugProcess.session!!.project, object : LineVisitor() {
      override fun visitJSElement(node: JSElement?) {
        if (node is JSVarStatement) {
          val variables = node.getVariables()
          if (variables.size > 0) {
            val session = debugProcess.getSession()
            val document = PsiDocumentManager.getInstance(session!!.project)!!.getDocument(node.getContainingFile())
            if (document != null) {
              val variable = variables.get(0)
              val textRange = variable.textRange
              val offset = textRange!!.startOffset
              firstVarColumn.set(offset - DocumentUtil.getLineStartOffset(offset, document))
            }
          }
        }
        isStopped = true
      }
    })

    if (firstVarColumn.get() != -1) {
      return getRawLocations(debugProcess, vm, position.getFile(), position.getLine(), map, script, scriptUrl, firstVarColumn.get())
    }
    else {
      return emptyList()
    }
  }

  fun findTopFirstLineBreakpoints(context: SuspendContext<*>, scriptName: String): List<XLineBreakpoint<*>> {
    val topFrame = context.topFrame
    val breakLine = if (topFrame == null) 0 else topFrame.line
    val vm = context.vm
    for (breakpoint in vm!!.breakpointManager.breakpoints) {
      if (isAnyFirstLineBreakpoint(breakpoint)
          || !breakpoint.enabled
          || (breakpoint.line != 0 && breakpoint.line != breakLine)) {
        continue
      }

      val breakpointTarget = breakpoint.target
      val isSuitable: Boolean
      if (breakpointTarget is ScriptRegExpBreakpointTarget) {
        isSuitable = match(breakpointTarget.toString(), scriptName)
      }
      else if (breakpointTarget is ScriptName) {
        isSuitable = scriptName == breakpointTarget.toString()
      }
      else if (breakpointTarget is ScriptId) {
        val script = breakpointTarget.script
        // The script name may match either the external or the decoded form of the URL with its
        // parameters trimmed.
        isSuitable = scriptName == script!!.url.trimParameters().toExternalForm() || scriptName == script.url.trimParameters().toDecodedForm()
      }
      else {
        isSuitable = false
      }

      if (isSuitable) {
        return vmToIdeBreakpoints.get(breakpoint) ?: return emptyList()
      }
    }

    return emptyList()
  }

  /**
   * Sets temporary breakpoints in the active or main VM. An unmapped position in a file that
   * allows only source-mapped breakpoints is reported to the session and logged, and nothing is
   * set.
   */
  override fun doRunToLocation(position: XSourcePosition): List<Breakpoint> {
    val activeVm = debugProcess.getActiveOrMainVm()!!
    var locations = getRawLocations(debugProcess, activeVm, position)
    if (locations.isEmpty() && debugProcess.finder.delegate.isOnlySourceMappedBreakpoints(position.file)) {
      val message = "Cannot run to location, source location is not mapped: " + position
      debugProcess.session!!.reportError(message)
      LOG.warn(message)
      return emptyList()
    }

    if (locations.isEmpty()) {
      val urls = debugProcess.finder.getRemoteUrls(position.file)
      // With no mapped location, the position is targeted at the first remote URL of the file. The
      // column is -1 unless the position is a SourceInfo.
      locations = SmartList(Location(urls.first(), position.line, (position as? SourceInfo)?.column ?: -1))
    }

    // Locations where doSetBreakpoint returns null are dropped from the result.
    return locations.mapNotNull {
      doSetBreakpoint(activeVm, null, it, isTemporary = true)
    }
  }
}
