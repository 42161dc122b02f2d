/*
 * Implements the JavaScript debugger console as a Swing panel: a history view fills the center,
 * and an input editor with a prompt icon sits below it. Output is never written to the history
 * view directly. Printing, message starts, traces and repeat counts each append a Runnable to
 * deferredTasks and may schedule a FlushRequest on a Swing-thread Alarm. That request drains the
 * queue, merges runs of consecutive print tasks, and runs the result as one batch in the history
 * view. MessageBuilder records a message as tasks and later replays them into a printer, which
 * splits ANSI escapes and URLs into styled text and link tokens.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.ExecutionBundle
import com.intellij.execution.console.ConsoleExecutionEditor
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.execution.filters.UrlFilter
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.icons.AllIcons
import com.intellij.ide.highlighter.HighlighterFactory
import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.idea.ActionsBundle
import com.intellij.injected.editor.EditorWindow
import com.intellij.javascript.debugger.JSDebuggerBundle
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.lang.Language
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil
import com.intellij.ui.SimpleColoredText
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.border.CustomLineBorder
import com.intellij.util.Alarm
import com.intellij.util.DocumentUtil
import com.intellij.util.IconUtil
import com.intellij.util.SystemProperties
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.ui.UIUtil
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode

import gnu.trove.THashSet

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Point
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.naming.OperationNotSupportedException
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.values.Value
import org.jetbrains.wip.protocol.runtime.StackTraceValue

/**
 * Serves both as a language console and as the web console. Fields without initializers are
 * assigned in the init block near the end of the class, which runs after the property initializers
 * declared above it.
 */
class WebConsoleView(val helper: LanguageConsoleImpl.Helper, val debugProcess: JavaScriptDebugProcess<*>) : JPanel(BorderLayout()), LanguageConsoleView, WebConsole, Disposable {
  /**
   * Flush delay in milliseconds, read from the system property "console.flush.delay.ms" with a
   * default of 200; every flush except one triggered by user input waits this long.
   */
  private val DEFAULT_FLUSH_DELAY: Int = SystemProperties.getIntProperty("console.flush.delay.ms", 200)
  val consoleExecutionEditor: ConsoleExecutionEditor
  val executionPanel: JPanel
  internal val settings: WebConsoleViewSettings
  val historyView: WebConsoleHistoryView
  private val swingAlarm: Alarm
  /**
   * Pending flush requests, guarded by the set's own monitor. FlushRequest instances all compare
   * equal, so the set holds at most one, and at most one flush is scheduled at a time.
   */
  private val currentRequests: MutableSet<Runnable> = THashSet()
  /**
   * Filled from any thread; only flushDeferred drains it, and it runs on the Swing alarm.
   */
  val deferredTasks: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue()

  /**
   * The previous header is removed before the new one is placed in the NORTH slot, because `field`
   * still holds the old value until the last step; assigning null just removes the current header.
   */
  var headerComponent: Component? = null
    set(header) {
      if (field != null) {
        remove(field)
      }

      if (header != null) {
        add(header, BorderLayout.NORTH)
      }

      revalidate()
      repaint()
      field = header
    }

  /**
   * Background of the top border line on the input panel: a dark gray under Darcula, a light gray
   * otherwise.
   */
  val borderColor: Color
    get() = if (UIUtil.isUnderDarcula()) {
      Color(0x3A, 0x3A, 0x3A)
    }
    else {
      Color(0xF0, 0xF0, 0xF0)
    }

  /**
   * Non-null while a find session is open; SearchAction creates one only when this is null, and
   * searchSessionStopped resets it.
   */
  private var searchSession: WebConsoleSearchSession? = null
  var domPresentationProvider: DOMPresentationProvider? = null

  override fun getComponent(): JComponent {
    return this
  }

  /**
   * Queued tasks and pending flushes are dropped first, so nothing queued before the clear can
   * print after it; the history view itself is cleared on the Swing thread through the alarm.
   */
  override fun clear() {
    deferredTasks.clear()
    cancelAllFlushRequests()
    swingAlarm.addRequest({ historyView.clear() }, 0)
  }

  /**
   * Clearing the set and cancelling the alarm under one lock keeps addFlushRequest from seeing an
   * entry in the set whose alarm request has already been cancelled.
   */
  private fun cancelAllFlushRequests() {
    synchronized(currentRequests) {
      currentRequests.clear()
      swingAlarm.cancelAllRequests()
    }
  }

  override fun scrollTo(offset: Int) {
    throw UnsupportedOperationException()
  }

  override fun attachToProcess(processHandler: ProcessHandler?) {
    throw UnsupportedOperationException()
  }

  override fun setOutputPaused(value: Boolean) {
    throw UnsupportedOperationException()
  }

  override fun isOutputPaused(): Boolean {
    return false
  }

  /**
   * True while printed tasks are still waiting in the queue for a flush.
   */
  override fun hasDeferredOutput(): Boolean {
    return deferredTasks.size > 0
  }

  override fun performWhenNoDeferredOutput(runnable: Runnable) {
  }

  override fun setHelpId(helpId: String) {
    throw UnsupportedOperationException()
  }

  override fun addMessageFilter(filter: Filter) {
    throw UnsupportedOperationException()
  }

  /**
   * Routed through the deferred queue as a SOURCE link; printMessageHyperlink below does the same
   * with a MESSAGE link.
   */
  override fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?) {
    printToken(HyperLink(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT, info, LinkType.SOURCE))
  }

  fun printMessageHyperlink(hyperlinkText: String, info: HyperlinkInfo?) {
    printToken(HyperLink(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT, info, LinkType.MESSAGE))
  }

  /**
   * Always 1, so ClearAllAction is always enabled.
   */
  override fun getContentSize(): Int {
    return 1
  }

  /**
   * The search action is only bound to its shortcut on this panel; the returned toolbar array
   * holds scroll-to-end, clear and filter.
   */
  override fun createConsoleActions(): Array<AnAction> {
    val searchAction = SearchAction()
    searchAction.registerCustomShortcutSet(component, this)
    val scrollAction = ScrollToTheEndToolbarAction(historyView)
    return arrayOf(scrollAction, ClearAllAction(this), FilterAction())
  }

  override fun getPreferredFocusableComponent(): JComponent {
    val editor = consoleExecutionEditor.editor
    return editor.contentComponent
  }

  override fun canPause(): Boolean {
    return false
  }

  override fun allowHeavyFilters() {
    throw UnsupportedOperationException()
  }

  internal fun historyView(): WebConsoleHistoryView {
    return historyView
  }

  override fun print(text: String, contentType: ConsoleViewContentType) {
    print(text, contentType, null)
  }

  /**
   * When the text is exactly the marker character compared below, nothing is printed and a new
   * EVAL_OUT message is started with this content type, and the style is ignored. Any other text
   * becomes a single token carrying the style.
   */
  fun print(text: String, contentType: ConsoleViewContentType, style: String?) {
    if ("\u200c" == text) {
      startMessage(MessageType.EVAL_OUT, contentType)
    }
    else {
      printToken(TokenInfo(text, contentType, userStyle = style))
    }
  }

  override fun getProject(): Project {
    return helper.getProject()
  }

  override fun getTitle(): String {
    return helper.getTitle()
  }

  override fun setTitle(title: String?) {
    helper.setTitle(title)
  }

  override fun getFile(): PsiFile {
    return helper.getFile()
  }

  override fun getVirtualFile(): VirtualFile {
    return consoleExecutionEditor.getVirtualFile()
  }

  override fun getCurrentEditor(): EditorEx {
    return consoleExecutionEditor.currentEditor
  }

  override fun getConsoleEditor(): EditorEx {
    return consoleExecutionEditor.editor
  }

  override fun getEditorDocument(): Document {
    // Throws if the execution editor has no document.
    return consoleExecutionEditor.getDocument()!!
  }

  override fun getHistoryViewer(): EditorEx {
    throw OperationNotSupportedException()
  }

  override fun getLanguage(): Language {
    return getFile().getLanguage()
  }

  override fun setLanguage(language: Language) {
    helper.setLanguage(language)
    //noinspection ResultOfMethodCallIgnored
    helper.getFileSafe()
  }

  override fun getPrompt(): String? {
    return consoleExecutionEditor.getPrompt()
  }

  override fun getPromptAttributes(): ConsoleViewContentType {
    return consoleExecutionEditor.getPromptAttributes()
  }

  override fun setPromptAttributes(textAttributes: ConsoleViewContentType) {
    consoleExecutionEditor.setPromptAttributes(textAttributes)
  }

  override fun setPrompt(prompt: String?) {
    consoleExecutionEditor.setPrompt(prompt)
  }

  override fun setEditable(editable: Boolean) {
    consoleExecutionEditor.setEditable(editable)
  }

  override fun isEditable(): Boolean {
    return consoleExecutionEditor.isEditable()
  }

  /**
   * Line separators are converted before the text is stored, because IntelliJ documents accept
   * only \n. The write runs as an undo-transparent action, so it does not become an undo step of
   * its own.
   */
  override fun setInputText(inputText: String) {
    DocumentUtil.writeInRunUndoTransparentAction(Runnable { consoleExecutionEditor.getDocument().setText(StringUtil.convertLineSeparators(inputText)) })
  }

  /**
   * Does nothing if the panel is already in the requested state. Enabling also closes the
   * console's virtual file in the file editor manager. The visibility of executionPanel is the
   * enabled flag that isConsoleEditorEnabled reads.
   */
  override fun setConsoleEditorEnabled(consoleEditorEnabled: Boolean) {
    if (isConsoleEditorEnabled() == consoleEditorEnabled) {
      return
    }

    if (consoleEditorEnabled) {
      FileEditorManager.getInstance(helper.getProject()).closeFile(helper.getVirtualFile())
    }

    executionPanel.setVisible(consoleEditorEnabled)
  }

  override fun isConsoleEditorEnabled(): Boolean {
    return executionPanel.isVisible()
  }

  /**
   * The returned text is read before any erasing, so callers always get the full input. Without
   * clearInput, the whole input is selected. With addToHistory, the input is echoed to the history
   * (and erased when clearInput is set). With only clearInput, the input is emptied without being
   * echoed. For example, with both flags false the method selects all the input, prints nothing
   * and returns the text.
   */
  fun prepareExecuteAction(addToHistory: Boolean, clearInput: Boolean): String {
    val editor = getCurrentEditor()
    val document = editor.getDocument()
    val text = document.getText()
    val range = TextRange(0, document.getTextLength())

    if (!clearInput) {
      editor.getSelectionModel().setSelection(range.startOffset, range.endOffset)
    }

    if (addToHistory) {
      addToHistoryInner(range, editor, clearInput)
    }
    else if (clearInput) {
      setInputText("")
    }
    return text
  }

  /**
   * Must run on the event dispatch thread, which is asserted. It echoes the range first, then
   * erases it in an undo-transparent write action, and then schedules a scroll to the end.
   */
  protected fun addToHistoryInner(textRange: TextRange, editor: EditorEx, erase: Boolean): String {
    ApplicationManager.getApplication().assertIsDispatchThread()
    val result = addTextRangeToHistory(textRange, editor)
    if (erase) {
      DocumentUtil.writeInRunUndoTransparentAction(EraseInputRunnable(editor, textRange))
    }
    scrollToEnd()
    return result
  }

  private fun scrollToEnd() {
    swingAlarm.addRequest({ historyView.scrollToEnd() }, 0)
  }

  /**
   * For an injected-language editor window, a fresh highlighter is built for the injected file and
   * fed the file's unescaped text, and the range is applied to that text. Otherwise the host
   * document's text and its existing highlighter are used. Only a lexer-based highlighter yields a
   * syntax highlighter; without one the text is printed plain as USER_INPUT. An EVAL_IN message is
   * queued first, so the echoed input opens a new entry.
   */
  fun printWithHighlighting(inputEditor: Editor, textRange: TextRange): String {
    val text: String
    val highlighter: EditorHighlighter

    if (inputEditor is EditorWindow) {
      val file = inputEditor.getInjectedFile()
      val virtualFile = file.getVirtualFile()
      highlighter = HighlighterFactory.createHighlighter(virtualFile, EditorColorsManager.getInstance().getGlobalScheme(), getProject())
      val fullText = InjectedLanguageUtil.getUnescapedText(file, null, null)
      highlighter.setText(fullText)
      text = textRange.substring(fullText)
    }
    else {
      text = inputEditor.getDocument().getText(textRange)
      highlighter = (inputEditor as EditorEx).getHighlighter()
    }

    val syntax = if (highlighter is LexerEditorHighlighter) highlighter.getSyntaxHighlighter() else null
    startMessage(MessageType.EVAL_IN, ConsoleViewContentType.USER_INPUT)
    if (syntax != null) {
      ConsoleViewUtil.printWithHighlighting(this, text, syntax)
    }
    else {
      print(text, ConsoleViewContentType.USER_INPUT)
    }
    return text
  }

  fun addTextRangeToHistory(textRange: TextRange, inputEditor: EditorEx): String {
    return printWithHighlighting(inputEditor, textRange)
  }

  /**
   * Queued like any output, so the count applies to the last message in flush order rather than to
   * the last message already shown.
   */
  override fun increaseLastMessageRepeatCount() {
    deferredTasks.add(Runnable { historyView.increaseLastMessageRepeatCount() })
    addFlushRequest(DEFAULT_FLUSH_DELAY, FlushRequest())
  }

  override fun getMessageBuilder(vm: Vm): ConsoleMessageBuilder {
    return MessageBuilder(debugProcess, vm)
  }

  /**
   * Each call queues its own PrintRunnable; consecutive ones are merged into a single history-view
   * flush by flushDeferred.
   */
  fun printToken(tokenInfo: TokenInfo) {
    deferredTasks.add(PrintRunnable(tokenInfo))
    // user input is flushed immediately, everything else after a delay
    val flushNow = tokenInfo.contentType == ConsoleViewContentType.USER_INPUT
    val delay = if (flushNow) 0 else DEFAULT_FLUSH_DELAY
    addFlushRequest(delay, FlushRequest())
  }

  /**
   * Once the alarm has been disposed, requests are silently dropped.
   */
  private fun addFlushRequest(delay: Int, request: WebConsoleView.FlushRequest) {
    synchronized(currentRequests) {
      if (swingAlarm.isDisposed()) {
        return
      }

      // add returns false when an equal request is already pending. In that case the new delay is
      // discarded: user input printed while a delayed flush is pending waits for that flush
      // instead of going out at 0 ms.
      if (currentRequests.add(request)) {
        swingAlarm.addRequest(request, delay)
      }
    }
  }

  /**
   * Polls until the queue is empty and folds each run of consecutive PrintRunnables into the first
   * one of the run, keeping token order. Any other task ends a run. For example, [print a, print
   * b, startMessage, print c] becomes [print(a,b), startMessage, print(c)], and all of it runs
   * inside one historyView.runInBatch call.
   */
  private fun flushDeferred() {
    val tasks = ArrayList<Runnable>()
    var task: Runnable?
    do {
      task = deferredTasks.poll()
      while (task is PrintRunnable && deferredTasks.peek() is PrintRunnable) {
        val o = deferredTasks.poll()
        task.appendTokens((o as PrintRunnable).tokens)
      }
      if (task != null) {
        tasks.add(task)
      }
    }
    // The loop ends only when poll returns null, so tasks added by other threads during the drain
    // go out in this same batch.
    while (task != null)

    historyView.runInBatch(FlushDeferredAction(tasks))
  }

  /**
   * Pending requests and queued tasks are dropped before the history component is detached. The
   * console file is closed only if the project is still open and the file is actually open.
   */
  override fun dispose() {
    swingAlarm.cancelAllRequests()
    deferredTasks.clear()
    remove(historyView.component)
    val project = helper.getProject()
    if (project.isOpen()) {
      val editorManager = FileEditorManager.getInstance(helper.getProject())
      if (editorManager.isFileOpen(helper.getVirtualFile())) {
        editorManager.closeFile(helper.getVirtualFile())
      }
    }
  }

  /**
   * Shown as selected while the settings report that filters are applied; clicking opens the
   * filter popup.
   */
  inner class FilterAction : DumbAwareAction(JSDebuggerBundle.message("js.console.filter.popup"), null, AllIcons.General.Filter), Toggleable {
    override fun update(e: AnActionEvent) {
      Toggleable.setSelected(e.getPresentation(), settings.areFiltersApplied())
    }

    override fun actionPerformed(e: AnActionEvent) {
      showFiltersPopup()
    }
  }

  /**
   * The form starts from the current settings, and each change is pushed to the history view right
   * away. On reset, the history view clears its filters first and the form is then reloaded from
   * the settings, so the form shows the cleared state.
   */
  private fun showFiltersPopup() {
    val filterForm = WebConsoleFilterForm()
    filterForm.reset(settings)
    filterForm.addListener(object : WebConsoleFilterForm.FilterListener {
      override fun filtersChanged() {
        historyView.updateFromFilterSettingsUI(filterForm)
      }

      override fun filtersResetRequested() {
        historyView.resetAllFilters()
        filterForm.reset(settings)
      }
    })

    createAndShowPopup(JSDebuggerBundle.message("js.console.filter.title"), filterForm.getMainPanel())
  }

  /**
   * The popup opens at the top-left corner of the visible part of this panel, converted to screen
   * coordinates.
   */
  private fun createAndShowPopup(title: String, jPanel: JPanel) {
    val rect = getComponent().getVisibleRect()
    val point = Point(getComponent().getLocationOnScreen().x + rect.x, getComponent().getLocationOnScreen().y + rect.y)
    JBPopupFactory.getInstance().createComponentPopupBuilder(jPanel, null)
      .setProject(getProject())
      .setTitle(title)
      .setMovable(true)
      .setRequestFocus(true)
      .createPopup().show(RelativePoint.fromScreen(point))
  }

  /**
   * Stores the provider both here and in the history view so the two always use the same one.
   */
  fun setDOMViewHandler(domPresentationProvider: DOMPresentationProvider) {
    this.domPresentationProvider = domPresentationProvider
    historyView.domPresentationProvider = domPresentationProvider
  }

  fun getEvaluationCallback(successHandler: Runnable? = null, errorHandler: ((String?) -> Unit)? = null, xmlView: Boolean = true): XDebuggerEvaluator.XEvaluationCallback {
    return EvaluationCallback(this, errorHandler, successHandler, xmlView)
  }

  /**
   * The find operations run on the Swing thread through the alarm with no delay.
   */
  internal fun selectPrevFindResult() {
    swingAlarm.addRequest({ historyView.selectPrevFindItem() }, 0)
  }

  internal fun selectNextFindResult() {
    swingAlarm.addRequest({ historyView.selectNextFindItem() }, 0)
  }

  /**
   * The promise is completed by historyView.findText once the search has run on the Swing thread.
   */
  internal fun findText(text: String, caseSensitive: Boolean): AsyncPromise<Boolean> {
    val result = AsyncPromise<Boolean>()
    swingAlarm.addRequest({ historyView.findText(text, caseSensitive, result) }, 0)
    return result
  }

  internal fun searchSessionStopped() {
    searchSession = null
  }

  /**
   * Copies its presentation and shortcuts from the "Find" action. Triggering it while a session is
   * open does nothing.
   */
  inner class SearchAction : AnAction() {
    init {
      ActionUtil.copyFrom(this, "Find")
    }

    override fun actionPerformed(e: AnActionEvent) {
      if (searchSession == null) {
        searchSession = WebConsoleSearchSession(this@WebConsoleView, getProject())
      }
    }
  }

  enum class MessageType {
    EVAL_IN, EVAL_OUT, LOG
  }

  /**
   * The level and source strings are computed when the task runs, at flush time. ERROR_OUTPUT and
   * LOG_ERROR_OUTPUT map to "error", the warning, info and debug log types map to their own names,
   * and anything else maps to "log". The source is lowercased, with "default" used when it is
   * null. For example, LOG_WARNING_OUTPUT with source "Network" gives "level-warning" and
   * "source-network".
   */
  fun startMessage(type: MessageType, contentType: ConsoleViewContentType, source: String? = null) {
    deferredTasks.add(Runnable {
      val level = "level-" + if ((contentType == ConsoleViewContentType.LOG_ERROR_OUTPUT || contentType == ConsoleViewContentType.ERROR_OUTPUT)) "error" else if (contentType == ConsoleViewContentType.LOG_WARNING_OUTPUT) "warning" else if (contentType == ConsoleViewContentType.LOG_INFO_OUTPUT) "info" else if (contentType == ConsoleViewContentType.LOG_DEBUG_OUTPUT) "debug" else "log"
      val src = "source-" + (if (source == null) "default" else source.lowercase(Locale.getDefault()))
      historyView.startMessage(type, level, src)
    })
  }

  /**
   * The base unit handed to the history view. The text is mutable, and cached is true for the Node
   * and HyperLink subclasses.
   */
  open class TokenInfo(var text: String, val contentType: ConsoleViewContentType, val coloredText: SimpleColoredText? = null, val userStyle: String? = null, val cached: Boolean = false)

  /**
   * tokens grows when flushDeferred appends the tokens of the print tasks that follow this one;
   * run passes them all to the history view in one flush call.
   */
  private inner class PrintRunnable(token: TokenInfo) : Runnable {
    val tokens = mutableListOf(token)

    override fun run() {
      historyView.flush(tokens)
    }

    fun appendTokens(t: List<WebConsoleView.TokenInfo>) {
      tokens.addAll(t)
    }
  }

  /**
   * Equality and hash are by class alone, so every instance is interchangeable; this is what
   * limits currentRequests to a single pending flush.
   */
  private inner class FlushRequest : Runnable {
    override fun run() {
      // The request leaves the set before the queue is drained: prints queued while a flush is
      // pending join it, and a print queued during the drain schedules the next one.
      synchronized(currentRequests) { currentRequests.remove(this) }
      doRun()
    }

    protected fun doRun() {
      flushDeferred()
    }

    override fun equals(other: Any?): Boolean {
      return if (this === other) true else other != null && javaClass == other.javaClass
    }

    override fun hashCode(): Int {
      return javaClass.hashCode()
    }
  }

  /**
   * Always enabled in practice, because getContentSize returns 1.
   */
  class ClearAllAction(private val consoleView: WebConsoleView) : DumbAwareAction(
    ExecutionBundle.message("clear.all.from.console.action.name"),
    "Clear the contents of the console", AllIcons.Actions.GC) {
    override fun update(e: AnActionEvent) {
      val presentation = e.getPresentation()
      presentation.setEnabled(consoleView.getContentSize() > 0)
    }

    override fun actionPerformed(e: AnActionEvent) {
      consoleView.clear()
    }
  }

  /**
   * Keeps the history view's soft-wrap flag and the input editor's setting in step; each is
   * written only when it differs from the requested state.
   */
  inner class SoftWrapsAction : ToggleAction() {
    init {
      ActionUtil.copyFrom(this, "EditorToggleUseSoftWraps")
    }

    override fun isSelected(e: AnActionEvent): Boolean {
      return historyView.useSoftWraps
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      if (historyView.useSoftWraps != state) {
        historyView.useSoftWraps = state
      }
      val editor = consoleExecutionEditor.editor
      val settings = editor.getSettings()
      if (settings.isUseSoftWraps() != state) {
        settings.setUseSoftWraps(state)
      }
    }
  }

  /**
   * Mirrors and sets the history view's stick-to-end flag.
   */
  class ScrollToTheEndToolbarAction(private val historyView: WebConsoleHistoryView) : ToggleAction(), DumbAware {
    init {
      val message = ActionsBundle.message("action.EditorConsoleScrollToTheEnd.text")
      val templatePresentation = getTemplatePresentation()
      templatePresentation.setDescription(message)
      templatePresentation.setText(message)
      templatePresentation.setIcon(AllIcons.RunConfigurations.Scroll_down)
    }

    override fun isSelected(e: AnActionEvent): Boolean {
      return historyView.isStickToEnd()
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      historyView.setStickToEnd(state)
    }
  }

  /**
   * Tokens that may carry an icon. They are always marked cached and never carry a user style.
   */
  abstract class Node(text: String, contentType: ConsoleViewContentType, coloredText: SimpleColoredText? = null) : TokenInfo(text, contentType, coloredText, null, true) {
    abstract fun hasIcon(): Boolean

    abstract fun getIcon(): Icon?
  }

  /**
   * rootNode is built lazily by TreeRootNodeInitializer, given this token and the console, on
   * first access, for example through getRoot.
   */
  class TreeRoot(text: String, contentType: ConsoleViewContentType, val variableView: VariableView, console: WebConsoleView, coloredText: SimpleColoredText? = null) : Node(text, contentType, coloredText) {
    val rootNode: XDebuggerTreeNode by lazy(TreeRootNodeInitializer(this, console))

    override fun getIcon(): Icon? {
      return null
    }

    override fun hasIcon(): Boolean {
      return false
    }

    fun getRoot(): XDebuggerTreeNode {
      return rootNode
    }
  }

  /**
   * Every access to the presentation or the provider is wrapped in a read action.
   */
  class DOMNode(text: String, contentType: ConsoleViewContentType, val node: ItemPresentation, val provider: DOMPresentationProvider, coloredText: SimpleColoredText? = null) : Node(text, contentType, coloredText) {
    companion object {
      fun createDOMNode(item: ItemPresentation, provider: DOMPresentationProvider, contentType: ConsoleViewContentType): WebConsoleView.DOMNode {
        return ApplicationManager.getApplication().runReadAction(DOMNodeComputable(item, contentType, provider))
      }
    }

    override fun hasIcon(): Boolean {
      return ApplicationManager.getApplication().runReadAction(Computable<Boolean> { node.getIcon(true) != null })
    }

    override fun getIcon(): Icon? {
      return ApplicationManager.getApplication().runReadAction(Computable<Icon> { node.getIcon(true) })
    }

    fun hasChildren(): Boolean {
      return ApplicationManager.getApplication().runReadAction(Computable<Boolean> { provider.hasChildren(node) })
    }

    /**
     * Each child presentation is wrapped as a DOMNode with the same provider and content type.
     */
    fun getChildren(): List<WebConsoleView.DOMNode> {
      return ApplicationManager.getApplication().runReadAction(Computable {
        provider.getChildren(node).map { createDOMNode(it, provider, contentType) }
      })
    }
  }

  class Variable(text: String, contentType: ConsoleViewContentType, val variable: XDebuggerTreeNode, coloredText: SimpleColoredText? = null) : Node(text, contentType, coloredText) {
    override fun hasIcon(): Boolean {
      return ApplicationManager.getApplication().runReadAction(Computable<Boolean> { variable.getIcon() != null })
    }

    override fun getIcon(): Icon? {
      return ApplicationManager.getApplication().runReadAction(Computable<Icon> { variable.getIcon() })
    }
  }

  /**
   * linkType records the source of the link: BROWSER from the URL filter, SOURCE from
   * printHyperlink, MESSAGE from printMessageHyperlink.
   */
  class HyperLink(text: String, contentType: ConsoleViewContentType, val hyperlink: HyperlinkInfo?, val linkType: LinkType) : TokenInfo(text, contentType, cached = true)

  enum class LinkType {
    BROWSER, SOURCE, MESSAGE
  }

  /**
   * getNodePresentation may return null instead of a promise.
   */
  interface DOMPresentationProvider {
    fun getNodePresentation(v: Value): Promise<ItemPresentation>?

    fun hasChildren(node: ItemPresentation): Boolean

    fun getChildren(node: ItemPresentation): List<ItemPresentation>

    fun highlight(node: ItemPresentation)

    fun hideHighlight(node: ItemPresentation)
  }

  /**
   * Itself an empty ERROR_OUTPUT token. get waits at most 300 ms for the promise, and returns
   * default when the promise is null, resolves to null or times out; any other exception from
   * blockingGet propagates.
   */
  class DeferredToken(val promise: Promise<out TokenInfo>?, val default: TokenInfo) : TokenInfo("", ConsoleViewContentType.ERROR_OUTPUT) {
    fun get(): TokenInfo {
      try {
        return promise?.blockingGet(300, TimeUnit.MILLISECONDS) ?: default
      }
      catch (e: TimeoutException) {
        return default
      }
    }
  }

  /**
   * Every override records a task in getTasks instead of printing, and print replays the tasks in
   * order into a ConsolePrinter. messageVm is the VM used when resolving link sources.
   */
  inner class MessageBuilder(debugProcess: JavaScriptDebugProcess<*>, val messageVm: Vm) : ConsoleMessageBuilder(this@WebConsoleView, debugProcess) {
    override fun startMessage(contentType: ConsoleViewContentType, source: String?) {
      getTasks().add(StartMessageTask(this, contentType, source))
    }

    override fun endMessage() {
    }

    override fun printIndent() {
      getTasks().add(PrintIndentTask(this))
    }

    /**
     * Prints INDENT indentLevel times as SYSTEM_OUTPUT: level 3 gives six spaces, and zero or
     * negative gives nothing. The printer's consoleView must be non-null.
     */
    fun doPrintIndent(printer: ConsolePrinter) {
      var l = printer.indentLevel
      while (l-- > 0) {
        printer.consoleView!!.print(INDENT, ConsoleViewContentType.SYSTEM_OUTPUT)
      }
    }

    override fun groupStart(groupName: String, collapsed: Boolean) {
      getTasks().add(GroupStartTask(this, groupName, collapsed))
    }

    override fun groupEnd() {
      getTasks().add(GroupEndTask(this))
    }

    override fun append(text: String, contentType: ConsoleViewContentType, style: String?) {
      getTasks().add(AppendTask(this, text, contentType, style))
    }

    /**
     * A new decoder is used for every call, so escape state never carries from one text to the
     * next; each decoded chunk goes to AnsiFilterAcceptor together with the style.
     */
    fun applyAnsiFilter(text: String, printer: ConsolePrinter, contentType: ConsoleViewContentType, style: String?) {
      val decoder = AnsiEscapeDecoder()
      decoder.escapeText(text, ProcessOutputTypes.STDOUT, AnsiFilterAcceptor(this, contentType, printer, style))
    }

    fun applyUrlFilter(textChunk: String, printer: ConsolePrinter, chunkContentType: ConsoleViewContentType, style: String?) {
      var curOffset = 0
      val webConsoleView = printer.consoleView!! as WebConsoleView
      val result = urlFilter.applyFilter(textChunk, textChunk.length)
      if (result != null) {
        for (resultItem in result.getResultItems()) {
          val start = resultItem.getHighlightStartOffset()
          val end = resultItem.getHighlightEndOffset()
          // A result whose offsets fall outside the chunk or are inverted is skipped entirely.
          if (start >= 0 && end >= start && end <= textChunk.length) {
            if (curOffset < start) {
              val s = textChunk.substring(curOffset, start)
              webConsoleView.print(s, chunkContentType, style)
            }
            val linkText = textChunk.substring(start, end)
            if (resultItem.getHyperlinkInfo() != null) {
              webConsoleView.printToken(HyperLink(linkText, ConsoleViewContentType.NORMAL_OUTPUT, resultItem.getHyperlinkInfo()!!, LinkType.BROWSER))
            }
            else {
              webConsoleView.print(linkText, chunkContentType, style)
            }
            curOffset = end
          }
        }
      }
      if (curOffset < textChunk.length) {
        val s = textChunk.substring(curOffset)
        webConsoleView.print(s, chunkContentType, style)
      }
    }

    /**
     * Nothing is printed for a null trace, an empty frame list, or a first frame whose url is
     * "undefined". A first pass over the whole parent chain finds the widest frame name, so the
     * links of every frame, async parents included, line up in one column.
     */
    override fun printStackTrace(contentType: ConsoleViewContentType, stackTrace: StackTraceValue?) {
      if (stackTrace == null) {
        return
      }

      val callFrames = stackTrace.callFrames()
      if (callFrames.isEmpty() || "undefined" == callFrames.first().url()) {
        return
      }

      var max = -1
      var currentStackTrace: StackTraceValue? = stackTrace
      while (currentStackTrace != null) {
        // An empty frame list counts as width 0; max starts at -1 and only grows.
        max = Math.max(max, currentStackTrace.callFrames().stream().mapToInt(WebConsoleUtil.FrameLengthFunction).max().orElse(0))
        currentStackTrace = currentStackTrace.getParent()
      }

      startTrace()
      currentStackTrace = stackTrace
      while (currentStackTrace != null) {
        if (currentStackTrace != stackTrace) {
          // Every parent trace after the first gets a header line naming its async description.
          append("Async call from " + currentStackTrace.getDescription(), contentType)
          newLine()
        }
        for (frame in currentStackTrace.callFrames()) {
          val functionName = WebConsoleUtil.FrameNameFunction.invoke(frame)
          append(functionName, contentType)
          // Pads each name to the common width: with max 12 and the name "foo", nine spaces follow
          // it before the tab.
          val s = StringUtil.repeatSymbol(' ', max - functionName.length)
          append(s)
          append("\t", contentType)
          addHyperLink(frame.url(), frame.getLineNumber(), frame.getColumnNumber(), frame.functionName(), true, frame.scriptId())
          newLine()
        }
        currentStackTrace = currentStackTrace.getParent()
      }
      endTrace()
    }

    fun startTrace() {
      getTasks().add(StartTraceTask(this))
    }

    fun endTrace() {
      getTasks().add(EndTraceTask(this))
    }

    override fun printAndStoreValueToInspect(value: Value, expression: String?, contentType: ConsoleViewContentType, xmlView: Boolean) {
      // printed later, together with the other tasks
      getTasks().add(PrintAndStoreValueTask(this, value, xmlView, expression))
    }

    override fun addMessageLink(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?) {
      // the URL is resolved later, when the tasks are printed
      getTasks().add(AddMessageLinkTask(this, url, suggestedLine, suggestedColumn, functionName, resolveToScript, scriptId))
    }

    override fun addHyperLink(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?) {
      // the URL is resolved later, when the tasks are printed
      getTasks().add(AddHyperLinkTask(this, url, suggestedLine, suggestedColumn, functionName, resolveToScript, scriptId))
    }

    /**
     * Returns an optional hyperlink and the display text. With resolveToScript, the debug
     * process's source info is tried first, and when found it supplies the file, line and column
     * and an OpenFileHyperlinkInfo. Otherwise the URL is parsed and looked up as a file, and the
     * link opens that file at offset 0. If no file is found, the hyperlink is null but link text
     * is still produced.
     */
    fun createLinkInfo(url: String, suggestedLine: Int, suggestedColumn: Int, functionName: String?, resolveToScript: Boolean, scriptId: String?): Pair<HyperlinkInfo?, String> {
      var line = suggestedLine
      var column = suggestedColumn
      var file: VirtualFile? = null
      var parsedUrl: Url? = null
      val sourceInfo = if (resolveToScript) debugProcess.getSourceInfo(messageVm, scriptId, url, functionName, line, column) else null

      var hyperlinkInfo: HyperlinkInfo? = null
      if (sourceInfo == null) {
        parsedUrl = Urls.parse(url, true)
        file = if (parsedUrl == null) null else debugProcess.findFile(parsedUrl)
        if (file != null) {
          val navigatable = PsiNavigationSupport.getInstance().createNavigatable(debugProcess.session.getProject(), file, 0)
          hyperlinkInfo = NavigatableHyperlinkInfo(navigatable)
        }
      }
      else {
        file = sourceInfo.getFile()
        line = sourceInfo.getLine()
        column = sourceInfo.getColumn()
        parsedUrl = null
        hyperlinkInfo = OpenFileHyperlinkInfo(sourceInfo.createNavigatable(debugProcess.session.getProject()))
      }

      val linkText = getLinkText(parsedUrl, file, url, line)
      return Pair(hyperlinkInfo, linkText)
    }

    private fun getLinkText(parsedUrl: Url?, file: VirtualFile?, rawUrl: String, line: Int): String {
      val name = file?.getName() ?: (parsedUrl?.trimParameters()?.toDecodedForm() ?: rawUrl)
      val shortName = StringUtil.shortenPathWithEllipsis(name, 25, true /*useEllipsisSymbol*/)
      return if (line < 0) shortName else shortName + ':' + (line + 1)
    }

    /**
     * Replays the recorded tasks in the order they were added.
     */
    override fun print(consolePrinter: ConsolePrinter) {
      for (task in getTasks()) {
        task.consume(consolePrinter)
      }
    }
  }

  /**
   * Prompt icon scaled to the console font size.
   */
  class IconHolder(val icon: Icon, var scheme: EditorColorsScheme) : JComponent() {
    /**
     * Cached so that paint does not rescale the icon; it is rebuilt whenever the scheme changes.
     */
    private var scaledIcon: Icon

    init {
      scaledIcon = scaleIcon(scheme)
    }

    fun updateScheme(colorsScheme: EditorColorsScheme) {
      scheme = colorsScheme
      scaledIcon = scaleIcon(colorsScheme)
    }

    private fun scaleIcon(colorsScheme: EditorColorsScheme) =
      IconUtil.scaleByFont(icon, this, colorsScheme.getConsoleFontSize().toFloat())

    /**
     * Fills the clip with the scheme background, then draws the icon centered vertically in one
     * console line: with a line height of 20 and an icon height of 12, it is drawn at y = 4.
     */
    override fun paint(g: Graphics) {
      val clip = g.getClipBounds()
      g.setColor(scheme.getDefaultBackground())
      g.fillRect(clip.x, clip.y, clip.width, clip.height)
      scaledIcon.paintIcon(null, g, 0, lineHeight / 2 - scaledIcon.getIconHeight() / 2)
    }

    override fun getPreferredSize() = Dimension(scaledIcon.getIconWidth(), lineHeight)

    /**
     * The console font height times the scheme's console line spacing, truncated: 17 × 1.2 gives
     * 20.
     */
    val lineHeight: Int
      get() {
        val fontMetrics = fontMetrics
        return (fontMetrics.getHeight() * scheme.getConsoleLineSpacing()).toInt()
      }

    val fontMetrics: FontMetrics
      get() {
        val schemeFont = scheme.getFont(EditorFontType.CONSOLE_PLAIN)
        return getFontMetrics(schemeFont)
      }
  }

  /**
   * The alarm takes this view as its parent disposable, so it is disposed with the view. The
   * helper sets up the editor before initComponent runs. The history view goes in the center and
   * the input panel in the south, with the prompt icon on its west side and a one-pixel top
   * border.
   */
  init {
    consoleExecutionEditor = ConsoleExecutionEditor(helper)
    executionPanel = JPanel(BorderLayout())
    settings = WebConsoleViewSettings()
    historyView = WebConsoleHistoryView(helper.getProject(), settings)
    swingAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)

    helper.setupEditor(consoleExecutionEditor.editor)

    consoleExecutionEditor.initComponent()
    consoleExecutionEditor.setPrompt(null)

    add(historyView.component, BorderLayout.CENTER)

    add(executionPanel, BorderLayout.SOUTH)
    executionPanel.add(consoleExecutionEditor.getComponent())
    val editorIcon = IconHolder(AllIcons.Debugger.PromptInput, consoleExecutionEditor.currentEditor.colorsScheme)
    executionPanel.add(editorIcon, BorderLayout.WEST)
    executionPanel.setBorder(CustomLineBorder(borderColor, 1, 0, 0, 0))

    setBackground(EditorColorsManager.getInstance().getGlobalScheme().getDefaultBackground())

    // The connection uses this view as its disposable, so the subscription ends on dispose. A
    // global scheme change updates both the background and the icon, and assumes the scheme is
    // non-null; other scheme changes update only the icon.
    getProject().messageBus.connect(this)
      .subscribe(EditorColorsManager.TOPIC, object : EditorColorsListener {
        override fun globalSchemeChange(newScheme: EditorColorsScheme?) {
          setBackground(newScheme!!.getDefaultBackground())
          editorIcon.updateScheme(newScheme)
        }

        override fun schemeChangedOrSwitched(newScheme: EditorColorsScheme?) {
          if (newScheme != null) {
            editorIcon.updateScheme(newScheme)
          }
        }
      })

    historyView.addKeyListener(HistoryKeyListener(this))
    // The editor and the history view are disposed together with this view.
    Disposer.register(this, consoleExecutionEditor)
    Disposer.register(this, historyView)
  }

  /**
   * Only queues the task; it is shown with the next flush that some later print or repeat-count
   * call schedules.
   */
  fun startTrace() {
    deferredTasks.add(Runnable {
      historyView.startTrace()
    })
  }

  fun endTrace() {
    deferredTasks.add(Runnable {
      historyView.endTrace()
    })
  }

  companion object {
    /**
     * One indent level, applied indentLevel times by doPrintIndent.
     */
    private const val INDENT = "  "

    /**
     * Lives in the companion object, so one filter instance serves every message builder of every
     * console.
     */
    val urlFilter = UrlFilter()
  }
}
