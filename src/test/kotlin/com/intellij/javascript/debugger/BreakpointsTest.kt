/*
 * Tests for the JavaScript line breakpoint type and for how IDE breakpoints turn into VM
 * breakpoints. Some tests open a temporary project built from given texts. Others run the example
 * app through withApp, whose Started receiver gives them the project, session, process and vm. IDE
 * breakpoints are added and removed through the platform breakpoint manager, and VM breakpoints
 * are read from the VM's own manager. Pause checks block in waitFor until the session stops at the
 * expected line and file, so each resume or run-to is followed by such a check before VM
 * breakpoints are inspected.
 */
package com.intellij.javascript.debugger

import com.intellij.icons.AllIcons
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.breakpoints.JavaScriptLineBreakpointProperties
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.openapi.application.IdeStandIn
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase
import example.Started
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.debugger.ScriptRegExpBreakpointTarget
import org.jetbrains.wip.WipVm
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Paths

class BreakpointsTest {
  /**
   * The type is looked up from the extension point on every access. The !! fails the test if the
   * type is not registered.
   */
  private val type get() = XBreakpointType.EXTENSION_POINT_NAME.findExtension(JavaScriptBreakpointType::class.java)!!

  private fun tempProject(vararg files: Pair<String, String>): Project {
    IdeStandIn.start()
    val dir = Files.createTempDirectory("bp")
    files.forEach { (name, text) -> Files.writeString(dir.resolve(name), text) }
    return ProjectManager.getInstance().loadAndOpenProject(dir.toString())
  }

  /**
   * Names are relative to the project base directory, for example src/greet.js. A missing file
   * fails the test through !!.
   */
  private fun Project.file(name: String) = baseDir.findFileByRelativePath(name)!!

  /**
   * Properties default to whatever the type creates for that file and line. Callers pass explicit
   * properties to choose a lambda variant or an ordinal with no lambda.
   */
  private fun Project.add(file: VirtualFile, line: Int, properties: JavaScriptLineBreakpointProperties? = type.createBreakpointProperties(file, line)) =
    XDebuggerManager.getInstance(this).breakpointManager.addLineBreakpoint(type, file.url, line, properties)

  private fun Started.remove(breakpoint: XLineBreakpoint<*>) = XDebuggerManager.getInstance(project).breakpointManager.removeBreakpoint(breakpoint)

  private fun Started.vmBreakpoints() = vm.breakpointManager.breakpoints.toList()

  /**
   * Lines are zero-based here. The file is matched by bare name only, so pauseAt(2, "greet.js")
   * ignores the directory.
   */
  private fun Started.pauseAt(line: Int, name: String) = waitFor { pausedAt().takeIf { it.line == line && it.file.name == name } }

  private fun Started.resumeTo(line: Int, name: String) {
    session.resume()
    pauseAt(line, name)
  }

  private fun Started.runTo(line: Int, name: String) {
    process.runToPosition(XDebuggerUtil.getInstance().createPosition(project.file(name), line)!!, session.suspendContext)
    // runToPosition takes a project-relative path, but pauseAt matches a bare file name, hence
    // substringAfterLast('/').
    pauseAt(line, name.substringAfterLast('/'))
  }

  @Test
  fun `canPutAt takes code lines of JavaScript and HTML script blocks only`() {
    val project = tempProject("a.js" to "// note\nvar a = 1;\n\n", "page.html" to "<html>\n<script>\nvar x = 1;\n</script>\n</html>\n", "notes.txt" to "text\n")
    val js = project.file("a.js")
    val html = project.file("page.html")
    assertTrue(type.canPutAt(js, 1, project))
    assertFalse(type.canPutAt(js, 0, project))
    assertFalse(type.canPutAt(js, 2, project))
    assertTrue(type.canPutAt(html, 2, project))
    assertFalse(type.canPutAt(html, 0, project))
    assertFalse(type.canPutAt(project.file("notes.txt"), 0, project))
    val eval = EvalScriptVirtualFile("console.js").apply { setContent(null, "var a = 1;", false) }
    assertFalse(type.canPutAt(eval, 0, project))
  }

  @Test
  fun `variants and highlight ranges follow the lambdas of a line`() {
    val project = tempProject("a.js" to "var d = items.map(x => x * 2).filter(y => y > 2);\nvar s = 0;\n")
    val file = project.file("a.js")
    val position = XDebuggerUtil.getInstance().createPosition(file, 0)!!
    val variants = type.computeVariants(project, position)
    val properties = variants.map { it.createProperties() as JavaScriptLineBreakpointProperties }
    assertEquals(listOf("All", "Line", "x => x * 2", "y => y > 2"), variants.map { it.text })
    // After dropping All, the Line variant has ordinal -1 and the two lambdas have 0 and 1.
    assertEquals(listOf(-1, 0, 1), properties.drop(1).map { it.lambdaOrdinal })
    assertEquals(listOf("Line"), type.computeVariants(project, XDebuggerUtil.getInstance().createPosition(file, 1)!!).map { it.text })
    val text = FileDocumentManager.getInstance().getDocument(file)!!.text
    // properties[3] is the second lambda, and its range cuts y => y > 2 out of the text. The Line
    // variant has no range, and neither does ordinal 2, which is past the last lambda.
    assertEquals("y => y > 2", type.getHighlightRange(project.add(file, 0, properties[3]))!!.substring(text))
    assertNull(type.getHighlightRange(project.add(file, 0, properties[1])))
    assertNull(type.getHighlightRange(project.add(file, 0, JavaScriptLineBreakpointProperties().apply { lambdaOrdinal = 2 })))
  }

  @Test
  fun `the startup listener marks breakpoints in template files invalid`() {
    val project = tempProject("t.hbs" to "<div>{{name}}</div>\n", "a.js" to "var a = 1;\n")
    // Adding a breakpoint in a .hbs file is enough for the startup listener to mark it. The cast
    // exposes icon and errorMessage.
    val template = project.add(project.file("t.hbs"), 0) as XBreakpointBase<*, *, *>
    assertSame(AllIcons.Debugger.Db_invalid_breakpoint, template.icon)
    assertEquals("Breakpoints in Handlebars files are not supported by IDE Stand-in", template.errorMessage)
    val js = project.add(project.file("a.js"), 0) as XBreakpointBase<*, *, *>
    // A JavaScript breakpoint keeps the default icon, so both the icon override and the error
    // message stay null.
    assertNull(js.icon)
    assertNull(js.errorMessage)
  }

  @Test
  fun `IDE breakpoints on a plain script become URL regexp VM breakpoints that equal ones share`() = withApp("app.js:3", "app.js:3") {
    assertEquals(2, pausedAt().line)
    val (first, second) = XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints.map { it as XLineBreakpoint<*> }
    val manager = process.lineBreakpointManager
    // Equal IDE breakpoints map to one shared VM breakpoint. Its target is a URL regexp that must
    // match the served app.js URL.
    val plain = manager.getVmBreakpoints(vm, first).single()
    assertTrue(match((plain.target as ScriptRegExpBreakpointTarget).regExp, "http://localhost:63342/app/app.js"))
    assertSame(plain, manager.getVmBreakpoints(vm, second).single())
    // The shared VM breakpoint stays while either IDE breakpoint still uses it. It leaves the VM
    // only when the last one is removed.
    remove(first)
    assertTrue(plain in vmBreakpoints())
    remove(second)
    assertFalse(plain in vmBreakpoints())
    // a lambda variant stands at the first code of the lambda's body
    val file = project.file("app.js")
    val lambda = project.add(file, 1, JavaScriptLineBreakpointProperties().apply { lambdaOrdinal = 1 })
    val line = FileDocumentManager.getInstance().getDocument(file)!!.text.lines()[1]
    assertEquals(line.indexOf("y > 2"), manager.getVmBreakpoints(vm, lambda).single().column)
  }

  @Test
  fun `breakpoints in the bundle's original source are set in the VM through its source map`() = withApp("src/greet.js:3") {
    // set before the bundle loaded: set in the VM once the bundle's map is found
    assertEquals("greet.js", pausedAt().file.name)
    assertEquals(2, pausedAt().line)
    val greet = XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints.single() as XLineBreakpoint<*>
    val manager = process.lineBreakpointManager
    val mapped = manager.getVmBreakpoints(vm, greet).single { it.target is BreakpointTarget.ScriptName }
    assertEquals(listOf("http://localhost:63342/app/dist/bundle.js", 3, 4), listOf(mapped.target.toString(), mapped.line, mapped.column))
    // set while the bundle is loaded: mapped at once
    val next = project.add(project.file("src/greet.js"), 3)
    assertEquals(listOf(4, 4), manager.getVmBreakpoints(vm, next).single().let { listOf(it.line, it.column) })
    resumeTo(3, "greet.js")
    remove(next)
    resumeTo(2, "greet.js")
    // a reload finds the map again: no second VM breakpoint, but one for a breakpoint added before the bundle reloaded
    val count = manager.getVmBreakpoints(vm, greet).size
    // The app.js breakpoint pauses the reload before the bundle loads again. late is added in that
    // window and must still be mapped once the bundle arrives.
    project.add(project.file("app.js"), 2)
    session.resume()
    vm.reload()
    pauseAt(2, "app.js")
    val late = project.add(project.file("src/greet.js"), 3)
    resumeTo(2, "greet.js")
    assertEquals(count, manager.getVmBreakpoints(vm, greet).size)
    resumeTo(3, "greet.js")
    remove(late)
    remove(greet)
    // With both IDE breakpoints gone, greet maps to nothing, and the bundle-targeted VM breakpoint
    // has left the VM.
    assertTrue(manager.getVmBreakpoints(vm, greet).isEmpty())
    assertFalse(mapped in vmBreakpoints())
  }

  /**
   * Three user breakpoints are set. After each run to cursor, the VM's breakpoint list must be the
   * same as before.
   */
  @Test
  fun `run to cursor sets temporary VM breakpoints that the next pause removes`() = withApp("app.js:3", "app.js:7", "src/greet.js:3") {
    pauseAt(2, "app.js")
    val user = vmBreakpoints()
    runTo(4, "app.js")
    assertEquals(user, vmBreakpoints())
    // a user breakpoint already at the place is not taken as a temporary one
    runTo(6, "app.js")
    assertEquals(user, vmBreakpoints())
    resumeTo(2, "greet.js")
    val mapped = vmBreakpoints()
    // The temporary breakpoint is placed in the bundle through the source map and is also gone
    // after the pause.
    runTo(3, "src/greet.js")
    assertEquals(mapped, vmBreakpoints())
  }

  @Test
  fun `run to an unmapped position of a file with only source-mapped breakpoints reports an error`() {
    IdeStandIn.start()
    // The example app is opened directly rather than through withApp, so the session can be built
    // with a custom finder.
    val project = ProjectManager.getInstance().loadAndOpenProject(Paths.get("example/app").toAbsolutePath().toString())
    val vm = WipVm(project, "index.html")
    // Every file is reported as taking only source-mapped breakpoints, so run to cursor has to go
    // through a source map.
    val finder = object : DebuggableFileFinderImpl(project, vm.pageUrl) {
      override fun isOnlySourceMappedBreakpoints(file: VirtualFile) = true
    }
    val session = XDebuggerManager.getInstance(project).startSession(JavaScriptDebugConfiguration(project.name, vm.pageUrl)) { JavaScriptDebugProcess(it, finder, vm.connection) }
    // The error goes to System.err, which is redirected into a buffer. The finally block restores
    // it and stops the session.
    val err = ByteArrayOutputStream()
    val old = System.err
    System.setErr(PrintStream(err, true))
    try {
      // The VM was never started, so there is no suspend context and null is passed.
      session.debugProcess.runToPosition(XDebuggerUtil.getInstance().createPosition(project.file("src/greet.js"), 2)!!, null)
    }
    finally {
      System.setErr(old)
      session.stop()
    }
    assertTrue("Debugger: Cannot run to location, source location is not mapped" in err.toString())
    // The failed run leaves no temporary breakpoint in the VM.
    assertTrue(vm.breakpointManager.breakpoints.none())
  }

  /**
   * run = false keeps the VM unstarted, so first-line breakpoints are in place before any script
   * loads.
   */
  @Test
  fun `first-line breakpoints pause each matching script and find the IDE breakpoints on its first line`() = withApp("dist/bundle.js:1", run = false) {
    val manager = process.lineBreakpointManager
    manager.setAnyFirstLineBreakpoint(vm, "app\\.js$")
    manager.setAnyFirstLineBreakpoint(vm, "bundle\\.js$")
    manager.setMeteorAnyClientScriptBreakpointIfNeeded(vm, "app\\.js$")
    val firstLine = vmBreakpoints().filter { manager.isAnyFirstLineBreakpoint(it) }
    assertEquals(listOf(0, 0), firstLine.map { it.line })
    vm.start()
    assertEquals(listOf("app.js", 1), pausedAt().let { listOf(it.file.name, it.line) })
    val context = vm.suspendContextManager.context!!
    // No IDE breakpoint sits on app.js's first code line, so nothing is found.
    assertTrue(manager.findTopFirstLineBreakpoints(context, "http://localhost:63342/app/app.js").isEmpty())
    // app.js's first line with code is total's first statement, and the arrow functions called there stand on it too
    do session.resume() while (pausedAt().file.name == "app.js")
    pauseAt(0, "bundle.js")
    val ide = XDebuggerManager.getInstance(project).breakpointManager.allBreakpoints.single()
    assertEquals(listOf(ide), manager.findTopFirstLineBreakpoints(vm.suspendContextManager.context!!, "http://localhost:63342/app/dist/bundle.js"))
  }

  @Test
  fun `the popup offers to specify the remote URL of a file the session cannot map`() = withApp(run = false) {
    // A temp file outside the project gives a breakpoint whose file the session cannot map to a
    // URL.
    val outside = Files.createTempFile("outside", ".js").also { Files.writeString(it, "var o = 1;\n") }
    val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(outside.toString())!!
    val breakpoint = project.add(file, 0)
    // A project file already maps to a URL, so its breakpoint gets no extra actions.
    assertTrue(type.getAdditionalPopupMenuActions(project.add(project.file("app.js"), 2), session).isEmpty())
    val action = type.getAdditionalPopupMenuActions(breakpoint, session).single()
    assertEquals("Specify Remote URL for ${file.name}", action.getTemplatePresentation().text)
    // testInputDialog supplies the dialog's answer without showing the dialog. It is reset to null
    // in finally so later tests are unaffected.
    Messages.testInputDialog = { "http://localhost:63342/app/other.js" }
    try {
      action.actionPerformed(action.createEvent(null, "popup"))
    }
    finally {
      Messages.testInputDialog = null
    }
    // The answer is stored as a mapping on the session's run profile, keyed by the file's path.
    val mapping = (session.runProfile as JavaScriptDebugConfiguration).mappings.single()
    assertEquals(listOf(file.path, "http://localhost:63342/app/other.js"), listOf(mapping.localFilePath, mapping.remoteUrl))
    // Once the file is mapped, its breakpoint no longer offers the action.
    assertTrue(type.getAdditionalPopupMenuActions(breakpoint, session).isEmpty())
  }
}
