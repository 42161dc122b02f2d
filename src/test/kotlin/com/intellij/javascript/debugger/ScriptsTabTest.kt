/*
 * Drives the Scripts tab of a debugger session window. Scripts are added to or removed from the
 * VM, and the tab's tree is read back as indented text and compared after each change. Helpers
 * select a node by the start of its label, then press Enter, double click or open the popup menu
 * through synthetic Swing events, and read the text area of the editor that opens. Swing access
 * goes through onEdt, and each check that depends on a refresh polls with waitFor until the
 * expected state appears. The tests cover layout and naming, opening project or VM-only sources,
 * popup actions and the read-only VM file editor.
 */
package com.intellij.javascript.debugger.scripts

import com.intellij.javascript.debugger.*
import com.intellij.execution.configurations.RunProfile
import com.intellij.javascript.debugger.execution.JavaScriptDebugConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.treeStructure.SimpleTree
import com.intellij.util.Urls
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebuggerManager
import example.Started
import example.start
import org.jetbrains.debugger.ScriptBase
import org.jetbrains.debugger.connection.ConnectionState
import org.jetbrains.wip.WipScript
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Container
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.*
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/**
 * The sample app's bundle, which the tab lists after each of its sources, greet.js and main.js.
 */
private const val BUNDLE = "http://localhost:63342/app/dist/bundle.js"

class ScriptsTabTest {
  // the session window's Scripts tab, selected
  private val Started.tree get() = onEdt {
    // The tab is selected by title first, so the selected scroll pane's view is the tree. The
    // casts fail the test if the layout differs.
    session.ui.tabs.run { selectedIndex = indexOfTab("Scripts"); selectedComponent as JScrollPane }.viewport.view as SimpleTree
  }

  /**
   * Registers the script with the VM's script manager, which is what the tab follows, and returns
   * it so a test can remove it later.
   */
  private fun Started.add(id: String, url: String, source: String) = WipScript(id, Urls.parseEncoded(url)!!, source, vm).also { vm.scriptManager.addScript(it, null) }

  private fun SimpleTree.text() = onEdt {
    val b = StringBuilder()
    // Depth-first: each child's user object goes on its own line, indented two more spaces per
    // level, so the text mirrors the nesting.
    fun walk(n: DefaultMutableTreeNode, indent: String): Unit = n.children().toList().forEach {
      b.append(indent).append((it as DefaultMutableTreeNode).userObject).append('\n')
      walk(it, "$indent  ")
    }
    (model.root as? DefaultMutableTreeNode)?.let { walk(it, "") }
    "$b"
  }

  // the tree as it is after the refresh
  private fun SimpleTree.shows(expected: String) {
    val e = expected.trimMargin()
    // Polls until the text matches. If the wait fails, it asserts again, so the failure shows the
    // expected and actual trees instead of a timeout.
    if (runCatching { waitFor { text().takeIf { it.trimEnd() == e } } }.isFailure) assertEquals(e, text().trimEnd())
  }

  // the sample app's scripts, as the tab lists them
  private val Started.page get() = "${project.basePath}/src\n  greet.js ($BUNDLE)\n  main.js ($BUNDLE)\nhttp://localhost:63342/app\n"

  /**
   * Selects first, because the key press acts on the selected node.
   */
  private fun SimpleTree.enter(name: String) = onEdt { select(name); dispatchEvent(KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')) }

  private fun SimpleTree.select(name: String): FileNode {
    // depthFirstEnumeration visits children before their parent, so when a folder and a descendant
    // share the prefix, the descendant is picked.
    val node = (model.root as DefaultMutableTreeNode).depthFirstEnumeration().toList().first { "${(it as DefaultMutableTreeNode).userObject}".startsWith(name) }
    selectionPath = TreePath((node as DefaultMutableTreeNode).path)
    // The cast fails the test if the node holds anything other than a FileNode.
    return node.userObject as FileNode
  }

  // the popup menu shown on the node
  private fun SimpleTree.popup(name: String) = onEdt {
    select(name)
    // A mouse release at 5,5 with one click and the popup-trigger flag set opens the context menu.
    dispatchEvent(MouseEvent(this, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true))
    val menu = MenuSelectionManager.defaultManager().selectedPath.firstOrNull() as? JPopupMenu
    // Clearing the selected path closes the menu, so the next popup starts from nothing.
    MenuSelectionManager.defaultManager().clearSelectedPath()
    // Items are keyed by their text. When no menu opened, the result is an empty map.
    menu?.components.orEmpty().map { it as JMenuItem }.associateBy { it.text }
  }

  private fun Started.editorText(title: String) = waitFor {
    // Looks for the editor tab by its title and digs out its text area; waitFor retries until the
    // editor has opened.
    onEdt { FileEditorManager.getInstance(project).component.run { (0 until tabCount).firstOrNull { getTitleAt(it) == title }?.let { (getComponentAt(it) as Container).textArea() } } }
  }

  /**
   * Returns the first JTextArea in a depth-first walk of the component tree, or null.
   */
  private fun Container.textArea(): JTextArea? = components.firstNotNullOfOrNull { it as? JTextArea ?: (it as? Container)?.textArea() }

  @Test
  fun `the tab lists the scripts by host and folder, bundles by their sources, VM scripts in groups, and follows the VM`() = withApp {
    val tree = tree
    tree.shows(page + "  app.js")
    // VM URLs, a URL without a host and extension URLs go to the (evaluated), (no domain) and
    // Libraries groups, and only VM12 appears under (evaluated).
    val evaluated = add("e1", "vm://VM12", "a()\nb()\nc()")
    add("e2", "vm://VM13", "1 + 1")
    val noDomain = add("e3", "nodomain.js", "")
    add("e4", "ext://abc/lib.js", "")
    add("e5", "ext://def/x.js", "")
    tree.shows(page + """  app.js
      |(evaluated)
      |  vm://VM12
      |(no domain)
      |  nodomain.js
      |Libraries
      |  ext://abc
      |    lib.js
      |  ext://def
      |    x.js""")
    vm.debugListener.scriptRemoved(evaluated)
    vm.debugListener.scriptRemoved(noDomain)
    // Removing the bundle also removes greet.js and main.js.
    vm.debugListener.scriptRemoved(vm.scriptManager.findScriptByUrl("http://localhost:63342/app/dist/bundle.js")!!)
    // emptied folders go, but for the top one
    tree.shows("""
      |/${project.basePath.split('/')[1]}
      |http://localhost:63342/app
      |  app.js
      |Libraries
      |  ext://abc
      |    lib.js
      |  ext://def
      |    x.js""")
    // navigation clears the tab; the page's scripts come again
    vm.reload()
    tree.shows(page + "  app.js")
  }

  @Test
  fun `file names follow the URL forms`() = withApp(run = false) {
    // Two identical b.js URLs merge into one node listing both. A trailing slash shows as
    // (program) under dir, and x holds both the script x and y.js.
    for ((i, url) in listOf("http://h/a.js?v=2", "http://h/page?x=1", "http://h/dir/", "http://h/b.js", "http://h/b.js", "http://h/x", "http://h/x/y.js").withIndex()) add("$i", url, "")
    // The label adds one to the first two numbers, so 9 and 4 show as index.html:10:5.
    vm.debugListener.scriptAdded(vm, object : ScriptBase("9", Urls.parseEncoded("http://h/index.html")!!, 9, 4, 12, vm) {}, null)
    tree.shows("""
      |http://h
      |  dir
      |    (program)
      |  x
      |    x
      |    y.js
      |  a.js
      |  b.js (http://h/b.js, http://h/b.js)
      |  index.html:10:5
      |  page?x=1""")
    // The merged b.js node has Open Actual Source disabled.
    assertFalse(tree.popup("b.js").getValue("Open Actual Source").isEnabled)
  }

  @Test
  fun `Enter or a double click opens the project file, else the VM source read-only`() = withApp {
    val tree = tree
    tree.shows(page + "  app.js")
    val only = add("v1", "http://localhost:63342/app/gen/only.js", "var only = 1;\n")
    tree.shows(page + """  gen
      |    only.js
      |  app.js""")
    val editors = FileEditorManager.getInstance(project)
    tree.enter("app.js")
    assertTrue(editors.isFileOpen(project.baseDir.findChild("app.js")!!))
    // A double click (click count 2) on greet.js opens the project file under src.
    onEdt { tree.select("greet.js"); tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)) }
    assertTrue(editors.isFileOpen(project.baseDir.findFileByRelativePath("src/greet.js")!!))
    // only.js has no project file, so its VM source opens read-only in a VmFileEditor.
    tree.enter("only.js")
    val text = editorText("only.js")
    assertEquals("var only = 1;\n", text.text)
    assertFalse(text.isEditable)
    assertTrue(editors.openFile(getVmFile(only), false).single() is VmFileEditor)
  }

  @Test
  fun `a source that only the map holds opens as its embedded content`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("index.html"), "<script src=\"b.js\"></script>")
    Files.writeString(dir.resolve("b.js"), "var a = 1;\n//# sourceMappingURL=b.js.map\n")
    // orig/a.js exists only in the map's sourcesContent, not on disk.
    Files.writeString(dir.resolve("b.js.map"), """{"version":3,"file":"b.js","sources":["orig/a.js"],"sourcesContent":["let a = 1;\n"],"names":[],"mappings":"AAAA"}""")
    val started = start(dir.toString(), "index.html")
    try {
      with(started) {
        val tree = tree
        tree.shows("""
          |${project.basePath}/orig
          |  a.js (http://localhost:63342/${project.name}/b.js)""")
        tree.enter("a.js")
        // The editor shows the embedded text, not b.js.
        assertEquals("let a = 1;\n", editorText("a.js").text)
      }
    }
    finally {
      started.session.stop()
    }
  }

  @Test
  fun `the popup offers the actions that apply`() = withApp {
    val tree = tree
    tree.shows(page + "  app.js")
    val app = tree.popup("app.js")
    // For app.js every item except Visualize Source Map is enabled.
    assertEquals(mapOf("Open Source" to true, "Open Actual Source" to true, "Visualize Source Map" to false, "Specify Local Path..." to true), app.mapValues { it.value.isEnabled })
    onEdt { app.getValue("Open Actual Source").doClick() }
    val appScript = onEdt { tree.select("app.js") }.fileInfo.firstScript
    assertEquals(Files.readString(Path.of(project.basePath, "app.js")), editorText("app.js").text)
    assertTrue(FileEditorManager.getInstance(project).isFileOpen(getVmFile(appScript)))
    tree.popup("greet.js").getValue("Visualize Source Map").let { onEdt { it.doClick() } }
    // The first line of the mappings view pairs a generated position with greet.js:1:1, separated
    // by a tab.
    assertEquals("2:3\t${project.basePath}/src/greet.js:1:1 ", editorText("greet.js.mappings").text.lines()[0])
    // A host node offers only Specify Local Path...
    assertEquals(listOf("Specify Local Path..."), tree.popup("http://").keys.toList())
    FileChooser.testChoice = { project.baseDir }
    try {
      tree.popup("http://").getValue("Specify Local Path...").let { onEdt { it.doClick() } }
    }
    finally {
      FileChooser.testChoice = null
    }
    // Choosing the base directory for the host node stores one folder mapping in the run
    // configuration.
    assertEquals(listOf(project.basePath to "http://localhost:63342/app"), (session.runProfile as JavaScriptDebugConfiguration).mappings.map { it.localFilePath to it.remoteUrl })
    vm.connection.state = ConnectionState(ConnectionStatus.DISCONNECTED)
    // After the connection is marked disconnected, Open Actual Source is disabled.
    assertFalse(tree.popup("app.js").getValue("Open Actual Source").isEnabled)
    // Set Local Path only for a JavaScriptDebugConfiguration
    val other = XDebuggerManager.getInstance(project).startSession(RunProfile { "other" }) {
      // The second session shares the VM and connection but has a run profile that is not a
      // JavaScriptDebugConfiguration.
      JavaScriptDebugProcess(it, RemoteDebuggingFileFinder(session.runProfile as JavaScriptDebugConfiguration, project, vm.pageUrl), vm.connection)
    }
    try {
      val otherTree = Started(project, vm, other).tree
      add("x", "http://localhost:63342/app/x.js", "")
      otherTree.shows("http://localhost:63342/app\n  x.js")
      // The script node still offers the three open actions.
      assertEquals(listOf("Open Source", "Open Actual Source", "Visualize Source Map"), otherTree.popup("x.js").keys.toList())
      assertEquals(emptySet<String>(), otherTree.popup("http://").keys)
    }
    finally {
      other.stop()
    }
  }

  @Test
  fun `VM-only scripts open read-only through the registered editor provider and the vmscript file system`() {
    lateinit var provider: FileEditorProvider
    lateinit var started: Started
    withApp(run = false) {
      // single fails unless the provider is registered exactly once.
      provider = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider").extensionList.single { it is VmFileEditorProvider }
      started = this
      val first = add("o1", "http://localhost:63342/app/gen/vmonly.js?v=1", "one()\n")
      val file = getVmFile(first)
      // getVmFile gives the same object for the same script, and the content is not loaded until
      // an editor needs it.
      assertSame(file, getVmFile(first))
      assertFalse(file.isLoaded)
      assertTrue(provider.accept(project, file))
      assertFalse(provider.accept(project, project.baseDir.findChild("app.js")!!))
      // The editor starts with no children and adds its text area later, which is why the next
      // line waits.
      val editor = onEdt { (provider.createEditor(project, file) as VmFileEditor).also { assertEquals(0, it.getComponent().componentCount) } }
      val text = waitFor { onEdt { editor.getComponent().textArea() } }
      assertEquals("one()\n", text.text)
      assertFalse(text.isEditable)
      assertTrue(editor.isValid())
      // The file can be found by its URL through the vmscript file system.
      assertSame(file, VirtualFileManager.getInstance().findFileByUrl(file.url))
      val second = add("o2", "http://localhost:63342/app/gen/vmonly.js?v=2", "two()\n")
      // A script whose URL differs only in its query maps to the same file, and the file's content
      // follows the newer script.
      assertSame(file, getVmFile(second))
      waitFor { file.content.takeIf { it == "two()\n" } }
      assertFalse(onEdt { provider.createEditor(project, file) } is VmFileEditor)
    }
    // no session any more
    val unloaded = getVmFile(WipScript("o3", Urls.parseEncoded("http://localhost:63342/app/gen/gone.js")!!, "three()\n", started.vm))
    assertFalse(provider.accept(started.project, unloaded))
    assertFalse(onEdt { provider.createEditor(started.project, unloaded) }.isValid())
  }
}
