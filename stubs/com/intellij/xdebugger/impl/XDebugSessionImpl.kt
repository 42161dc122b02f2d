// Stand-in for the IDE's debug session and its window: console and registered tabs, frames and variables, stepping buttons, editors.
package com.intellij.xdebugger.impl

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.execution.ui.layout.PlaceInGrid
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import java.awt.BorderLayout
import java.awt.Color
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.*
import javax.swing.SwingUtilities.invokeLater
import javax.swing.text.DefaultHighlighter
import javax.swing.text.JTextComponent

class XDebugSessionImpl(private val project: Project, private val runProfile: RunProfile, private val manager: XDebuggerManager) : XDebugSession {
  private lateinit var process: XDebugProcess
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  // an object: a lambda that captures nothing would be one instance shared by every session
  private val disposable = object : Disposable { override fun dispose() {} }
  private val ui = RunnerLayoutUi(disposable)
  @Volatile private var paused = false
  @Volatile private var stopped = false
  @Volatile private var context: XSuspendContext? = null
  @Volatile private var frame: XStackFrame? = null
  private val frames = DefaultListModel<XStackFrame>()
  private val frameList = JList(frames)
  private val tree = XDebuggerTree(project)
  private val status = JLabel(" ")
  private val buttons = ArrayList<JButton>()

  // the process's handlers get every breakpoint of their type now and each one added or removed later
  fun init(process: XDebugProcess) {
    this.process = process
    manager.sessionStarted(this)
    manager.breakpointManager.allBreakpoints.forEach(::register)
    // Only additions and removals are followed. A breakpointChanged event does not register the
    // breakpoint again, unlike the IDE's session, which passes changed breakpoints to the handlers
    // again.
    manager.breakpointManager.addBreakpointListener(null, object : XBreakpointListener<XBreakpoint<*>> {
      override fun breakpointAdded(breakpoint: XBreakpoint<*>) = register(breakpoint)
      override fun breakpointRemoved(breakpoint: XBreakpoint<*>) = unregister(breakpoint)
    }, disposable)
    createWindow()
    process.sessionInitialized()
  }

  @Suppress("UNCHECKED_CAST")
  private fun handlers(b: XBreakpoint<*>) = process.breakpointHandlers.filter { it.breakpointTypeClass.isInstance(b.type) } as List<XBreakpointHandler<XBreakpoint<*>>>

  private fun register(b: XBreakpoint<*>) {
    if (b.isEnabled) handlers(b).forEach { it.registerBreakpoint(b) }
  }

  private fun unregister(b: XBreakpoint<*>) = handlers(b).forEach { it.unregisterBreakpoint(b, false) }

  private fun createWindow() {
    process.createConsole()?.let { ui.addContent(ui.createContent("Console", consolePanel(it), "Console", null, null), 0, PlaceInGrid.bottom, false) }
    process.createTabLayouter().registerAdditionalContent(ui)
    frameList.addListSelectionListener {
      val f = frameList.selectedValue
      if (f != null && f !== frame) {
        frame = f
        listeners.forEach { l -> l.stackFrameChanged() }
        showFrame(true)
      }
    }
    ui.addContent(ui.createContent("Variables", JSplitPane(1, JScrollPane(frameList), JScrollPane(tree)), "Variables", null, null), 0, PlaceInGrid.bottom, false)
    val toolbar = JToolBar()
    mapOf("Resume" to ::resume, "Step Over" to { stepOver(false) }, "Step Into" to ::stepInto, "Step Out" to ::stepOut, "Stop" to ::stop).forEach { (name, action) ->
      buttons.add(JButton(name).apply { addActionListener { action() } }.also { toolbar.add(it) })
    }
    val root = object : JPanel(BorderLayout()), DataProvider {
      override fun getData(dataId: String) = if (dataId == XDebugSession.DATA_KEY.name) this@XDebugSessionImpl else null
    }
    root.add(toolbar, BorderLayout.NORTH)
    root.add(JSplitPane(0, FileEditorManager.getInstance(project).component, ui.tabs).apply { resizeWeight = 0.6 })
    root.add(status, BorderLayout.SOUTH)
    updateViews()
    if (!GraphicsEnvironment.isHeadless()) invokeLater {
      JFrame(runProfile.name).apply {
        contentPane = root
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
          override fun windowClosed(e: WindowEvent) = stop()
        })
        setSize(1100, 800)
        isVisible = true
      }
    }
  }

  // the console's own actions in a toolbar beside it, updated after a click and twice a second as the IDE's toolbars are
  private fun consolePanel(console: ExecutionConsole): JComponent {
    val actions = (console as? LanguageConsoleView)?.createConsoleActions() ?: return console.component
    val bar = JToolBar(JToolBar.VERTICAL).apply { isFloatable = false }
    val update = { bar.components.forEachIndexed { i, b -> actions[i].createEvent(b, "ConsoleToolbar").presentation.let { (b as JToggleButton).isEnabled = it.isEnabled; b.isSelected = it.getClientProperty("selected") == true } } }
    for (a in actions) bar.add(JToggleButton(a.getTemplatePresentation().icon).apply {
      toolTipText = a.getTemplatePresentation().text
      addActionListener { a.createEvent(this, "ConsoleToolbar").let { if (it.presentation.isEnabled) a.actionPerformed(it) }; update() }
    })
    Timer(500) { update() }.also { it.start(); Disposer.register(disposable) { it.stop() } }
    return JPanel(BorderLayout()).apply { add(bar, BorderLayout.WEST); add(console.component) }
  }

  // on the Swing thread: the buttons, the active stack's frames, the current frame's variables and line;
  // the frames are listed for the frame of the call, so an update queued by a resume lists none
  private fun updateViews(f: XStackFrame? = frame) = invokeLater {
    buttons.forEachIndexed { i, b -> b.isEnabled = if (i < 4) paused else !stopped }
    frames.clear()
    context?.activeExecutionStack?.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
      // under the lock: a pause or resume meanwhile cannot make the selected frame of an old pause current again
      override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) = invokeLater {
        synchronized(this@XDebugSessionImpl) {
          if (f != null && frame === f) stackFrames.forEach(frames::addElement)
          frameList.setSelectedValue(f, false)
        }
      }
    })
    showFrame(true)
  }

  private fun showFrame(navigate: Boolean) = invokeLater {
    (tree.treeModel.root as? XValueContainerNode<*>)?.setObsolete()
    val node = frame?.let { XValueContainerNode(tree, null, false, it) }
    tree.treeModel.setRoot(node)
    node?.children // computed once: the first read starts them, the tree may have read them already
    val position = frame?.sourcePosition
    if (navigate || position == null) mark?.let { (c, h) -> c.highlighter.removeHighlight(h) }.also { mark = null }
    if (navigate && position != null) {
      OpenFileDescriptor(project, position.file, position.line, 0).navigate(true)
      // the execution point: the paused line is marked in its editor
      val editor = (FileEditorManager.getInstance(project).openFile(position.file, false).firstOrNull() as? TextEditor)?.getEditor()
      val text = editor?.contentComponent as? JTextComponent
      if (text != null && position.line < editor.document.lineCount) {
        val document = editor.document
        mark = text to text.highlighter.addHighlight(document.getLineStartOffset(position.line), document.getLineEndOffset(position.line), DefaultHighlighter.DefaultHighlightPainter(Color(0xC9D7F1)))
      }
    }
  }

  private var mark: Pair<JTextComponent, Any>? = null

  override fun getProject() = project

  override fun getDebugProcess() = process

  override fun getRunProfile() = runProfile

  override fun isStopped() = stopped

  override fun isPaused() = paused

  override fun getCurrentPosition() = frame?.sourcePosition

  override fun getCurrentStackFrame() = frame

  override fun getSuspendContext() = context

  override fun getUI() = ui

  override fun positionReached(suspendContext: XSuspendContext) {
    synchronized(this) {
      context = suspendContext
      frame = suspendContext.activeExecutionStack?.topFrame
      paused = true
    }
    listeners.forEach { it.sessionPaused() }
    listeners.forEach { it.stackFrameChanged() }
    updateViews()
  }

  /**
   * Always pauses and returns true, ignoring the condition, the log expression and the suspend
   * policy. The IDE's session checks them and may return false to let the process go on.
   */
  override fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean {
    positionReached(suspendContext)
    return true
  }

  // leaves the paused state; the returned context goes to the process's resume or step
  private fun doResume(): XSuspendContext? {
    val c = synchronized(this) {
      context.takeIf { paused }?.also {
        paused = false
        context = null
        frame = null
      }
    } ?: return null
    listeners.forEach { it.sessionResumed() }
    updateViews()
    return c
  }

  override fun resume() {
    doResume()?.let(process::resume)
  }

  /**
   * ignoreBreakpoints has no effect here. The IDE's session keeps breakpoints from stopping the
   * step when it is true.
   */
  override fun stepOver(ignoreBreakpoints: Boolean) {
    doResume()?.let(process::startStepOver)
  }

  override fun stepInto() {
    doResume()?.let(process::startStepInto)
  }

  override fun stepOut() {
    doResume()?.let(process::startStepOut)
  }

  override fun stop() {
    if (stopped) return
    stopped = true
    paused = false
    context = null
    frame = null
    process.stop()
    Disposer.dispose(disposable)
    manager.sessionStopped(this)
    listeners.forEach { it.sessionStopped() }
    updateViews()
  }

  override fun rebuildViews() = showFrame(false)

  /**
   * Goes to the error stream and the status label, where the IDE's session shows a notification
   * instead.
   */
  override fun reportError(message: String) {
    System.err.println("Debugger: $message")
    invokeLater { status.text = message }
  }

  override fun addSessionListener(listener: XDebugSessionListener) {
    listeners.add(listener)
  }

  override fun setBreakpointVerified(breakpoint: XLineBreakpoint<*>) =
    manager.breakpointManager.updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_verified_breakpoint, null)

  override fun setBreakpointInvalid(breakpoint: XLineBreakpoint<*>, errorMessage: String?) =
    manager.breakpointManager.updateBreakpointPresentation(breakpoint, AllIcons.Debugger.Db_invalid_breakpoint, errorMessage)
}
