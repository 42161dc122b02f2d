// The start: does the host's part (the IDE and the browser are stand-ins from stubs/) and no more.
// Arguments: <app folder> <page> [file:line ...] (line 1-based, file relative to the app folder).
package example

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.openapi.application.IdeStandIn
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointType
import org.jetbrains.wip.WipVm
import java.nio.file.Paths
import kotlin.system.exitProcess

/**
 * Bundles what start opened, so a caller can reach the project, the page VM and the debug session
 * together.
 */
class Started(val project: Project, val vm: WipVm, val session: XDebugSession) {
  /**
   * Read from the session on each access; the cast holds because start builds the session's
   * process as a JavaScriptDebugProcess.
   */
  val process: JavaScriptDebugProcess<*>
    get() = session.debugProcess as JavaScriptDebugProcess<*>
}

/**
 * The breakpoints are put into the project before the session starts, so they already exist when
 * it begins. With run false the VM is built but not started, and the caller must call vm.start.
 */
fun start(appDir: String, page: String, breakpoints: List<String> = emptyList(), run: Boolean = true): Started {
  IdeStandIn.start()
  val project = ProjectManager.getInstance().loadAndOpenProject(Paths.get(appDir).toAbsolutePath().normalize().toString())
  val type = XBreakpointType.EXTENSION_POINT_NAME.findExtension(JavaScriptBreakpointType::class.java)!!
  for (spec in breakpoints) {
    // A path that is not found under the app folder ends the start with an IllegalStateException.
    val file = project.baseDir.findFileByRelativePath(spec.substringBeforeLast(':')) ?: error("No file in $spec")
    val line = spec.substringAfterLast(':').toInt() - 1
    // A line where this type cannot place a breakpoint is reported and skipped, and the remaining
    // specs are still handled.
    if (!type.canPutAt(file, line, project)) {
      System.err.println("No breakpoint can stand at $spec")
      continue
    }
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(type, file.url, line, type.createBreakpointProperties(file, line))
  }
  val vm = WipVm(project, page)
  val configuration = JavaScriptDebugConfiguration(project.name, vm.pageUrl)
  val session = XDebuggerManager.getInstance(project).startSession(configuration) { session ->
    JavaScriptDebugProcess(session, RemoteDebuggingFileFinder(configuration, project, vm.pageUrl), vm.connection)
  }
  if (run) {
    // Started after the session exists, so the process's listener is already on the connection
    // when the page runs.
    vm.start()
  }
  return Started(project, vm, session)
}

fun main(args: Array<String>) {
  // Fewer than two arguments throws IllegalArgumentException with the usage text.
  require(args.size >= 2) { "Usage: <app folder> <page> [file:line ...]" }
  // closing the session window ends the program
  start(args[0], args[1], args.drop(2)).session.addSessionListener(object : XDebugSessionListener {
    // Exits with status 0 whenever the session stops, whatever the reason.
    override fun sessionStopped() = exitProcess(0)
  })
}
