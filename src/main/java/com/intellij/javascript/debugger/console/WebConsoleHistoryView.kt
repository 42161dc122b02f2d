/*
 * Shows debugger console output in an embedded HTML panel by turning console tokens into JSToken
 * records and passing them to functions on the page. Tokens marked as cached are appended to
 * systemMessageCache, and each one's list index becomes the id that the page sends back through
 * JSBridge to navigate, expand, collapse or highlight. Page calls go through callJS; inside
 * runInBatch they are queued and sent together once the batch ends. Style sheets are injected when
 * the page initializes and rebuilt as content types or filters change. Color-scheme and
 * look-and-feel subscriptions are tied to the panel's lifetime.
 */
package com.intellij.javascript.debugger.console

import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.colors.impl.DelegateColorScheme
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.DeferredIcon
import com.intellij.util.SmartList
import com.intellij.util.ui.UIUtil
import com.intellij.xdebugger.impl.ui.tree.nodes.MessageTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode

import java.awt.Component
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.MouseEvent
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import javax.swing.Icon
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener

import org.jetbrains.concurrency.AsyncPromise

class WebConsoleHistoryView(
  val project: Project,
  val settings: WebConsoleViewSettings
) : Disposable {
  /**
   * Every token whose cached flag is set, in arrival order; a token's index is its id in icon file
   * names and in JSBridge calls. Both clear() and dispose() empty it, so ids start again at 0.
   */
  internal val systemMessageCache = ArrayList<WebConsoleView.TokenInfo>()
  private val jsBridge = JSBridge(this)
  /**
   * Number of registered content types the CSS was last built for; it starts at 0, so the first
   * updateStyles call always builds.
   */
  private var stylesRegistered = 0
  private var lastId = 0
  private val colorScheme: DelegateColorScheme
  /**
   * Updated from the page through JSBridge.updateStickToEnd and sent to the page by setStickToEnd;
   * runInBatch scrolls down only while it is true.
   */
  private var stickToEnd: Boolean = true

  fun isStickToEnd(): Boolean = stickToEnd

  fun setStickToEnd(state: Boolean) {
    stickToEnd = state
    // The field changes at once, while the page call waits for the page through runWhenPageReady.
    runWhenPageReady { callJS("setStickToEnd", state) }
  }

  /**
   * Property initializers and init blocks run in declaration order, so the panel exists before the
   * init block below uses it.
   */
  internal val htmlPanel = panelProvider.createHtmlPanel()

  init {
    // As a child disposable, the panel is disposed with this view, and the message bus connection
    // made on the panel is closed with it.
    Disposer.register(this, htmlPanel)
    htmlPanel.load(ResourcesStaticServer.getMainUrl())
    // Console-adjusted copy of the global scheme; presentation mode then overrides its font size.
    colorScheme = ConsoleViewUtil.updateConsoleColorScheme(EditorColorsManager.getInstance().globalScheme)
    if (UISettings.instance.presentationMode) {
      colorScheme.editorFontSize = UISettings.instance.presentationModeFontSize
    }
    val background = colorScheme.defaultBackground
    htmlPanel.setBackground(background)

    // The bridge is set first so that page callbacks work. attachStyles must run before
    // updateStyles, because updateStyles writes into the window._styles element that attachStyles
    // creates.
    htmlPanel.onInit {
      htmlPanel.setBridge(jsBridge)
      attachStyles()
      updateStyles()
      callJS("setMaxRenderedCount", Registry.get("js.debugger.webconsole.maxRenderedCount").asInteger())
      log.info("WebConsole page initialization complete")
    }

    val connection = project.messageBus.connect(htmlPanel)
    connection.subscribe(EditorColorsManager.TOPIC, WebConsoleHistoryViewColorsListener(this))
    connection.subscribe(LafManagerListener.TOPIC, WebConsoleHistoryViewLafListener(this))
  }

  /**
   * True only while the function passed to runInBatch runs; callJS checks it to decide between
   * calling and queueing.
   */
  private var batchRequests = false
  private var batch = mutableListOf<Pair<String, Array<out Any>>>()
  private val iconCache: MutableMap<String, () -> Icon> = HashMap()

  internal var domPresentationProvider: WebConsoleView.DOMPresentationProvider? = null

  var useSoftWraps: Boolean = true
    set(value) {
      field = value
      htmlPanel.runWhenPageReady { htmlPanel.callJS("softWrap", value) }
    }

  /**
   * Copies the six filter flags. The restyle is forced because the content-type count has not
   * changed, so an unforced call would do nothing.
   */
  fun updateFromFilterSettingsUI(filterForm: WebConsoleFilterForm) {
    settings.showErrors = filterForm.isShowErrors
    settings.showWarnings = filterForm.isShowWarnings
    settings.showInfo = filterForm.isShowInfo
    settings.showLog = filterForm.isShowLog
    settings.showDebug = filterForm.isShowDebug
    settings.showNetwork = filterForm.isShowNetwork

    runWhenPageReady {
      updateStyles(true)
    }
  }

  /**
   * Every category except debug is shown again.
   */
  fun resetAllFilters() {
    settings.showErrors = true
    settings.showWarnings = true
    settings.showInfo = true
    settings.showLog = true
    settings.showDebug = false
    settings.showNetwork = true

    runWhenPageReady {
      updateStyles(true)
    }
  }

  private fun attachStyles() {
    val lafCss = if (UIUtil.isUnderDarcula()) "darcula.css" else "light.css"
    // The link is kept on window._lafStyle so that updateLafStyles can later swap only its href.
    htmlPanel.executeScript("""
      window._lafStyle = document.createElement("link");
      window._lafStyle.rel = 'stylesheet';
      window._lafStyle.type = 'text/css';
      window._lafStyle.href = '$lafCss';
      document.getElementsByTagName('head')[0].appendChild(window._lafStyle)""".trimIndent())
    // Empty style element that updateStyles fills with the generated CSS.
    htmlPanel.executeScript("""
      window._styles = document.createElement('style');
      window._styles.type = 'text/css';
      document.getElementsByTagName('head')[0].appendChild(window._styles);""".trimIndent())
  }

  /**
   * Rebuilds only when forced or when the registered content-type count differs from the last
   * build. For example, with 5 types at the last build and a sixth registered since, 6 != 5
   * triggers a rebuild. The CSS is embedded in a single-quoted JS string literal.
   */
  internal fun updateStyles(forceUpdate: Boolean = false) {
    val size = ConsoleViewContentType.getRegisteredTypes().size
    if (stylesRegistered != size || forceUpdate) {
      val fontMetrics = component.getFontMetrics(consoleFont)
      val styleSheetContent = convertIDEStylesToCss("message-wrapper", colorScheme, fontMetrics, settings)
      htmlPanel.executeScript("window._styles.innerHTML = '${styleSheetContent}';")
      htmlPanel.executeScript("updateIcons();")
      stylesRegistered = size
    }
  }

  /**
   * Divides the scheme's console font size by the default font scale and rounds it, e.g. 14 / 1.25
   * = 11.2, giving 11.
   */
  private val consoleFont: Font
    get() {
      val schemeFont = this.colorScheme.getFont(EditorFontType.CONSOLE_PLAIN)
      return Font(schemeFont.fontName, schemeFont.style, Math.round(colorScheme.consoleFontSize / UISettings.defFontScale))
    }

  /**
   * Needs the link element from attachStyles; only its href changes.
   */
  internal fun updateLafStyles() {
    val lafCss = if (UIUtil.isUnderDarcula()) "darcula.css" else "light.css"
    htmlPanel.executeScript("window._lafStyle.href = '$lafCss';")
  }

  /**
   * The page clear waits for the page, but the cache and lastId are reset right away, so tokens
   * converted afterwards get ids from 0.
   */
  fun clear() {
    runWhenPageReady {
      callJS("clear")
    }
    systemMessageCache.clear()
    lastId = 0
  }

  /**
   * Converts and prints the tokens in order. Conversion caches tokens as a side effect, and inside
   * runInBatch the prints are queued.
   */
  fun flush(tokens: List<WebConsoleView.TokenInfo>) {
    tokens.map(this::convertToJSToken).forEach { callJS("print", it) }
  }

  private fun convertToJSToken(t: WebConsoleView.TokenInfo): JSToken {
    // A deferred token is resolved first, and the resolved token is what gets cached and
    // classified.
    val token = if (t is WebConsoleView.DeferredToken) t.get() else t
    val styles = SmartList<String>()
    val inlineStyles = SmartList<String>()
    val text = SmartList<String>()

    // Tokens that are not cached get id -1.
    val id = cacheToken(token)
    val type: String

    // Each colored fragment is paired with the inline CSS of the attribute at the same index;
    // plain text adds one fragment and no inline style.
    if (token.coloredText != null) {
      token.coloredText.texts.forEachIndexed { i, item ->
        val attrs = token.coloredText.attributes[i]
        text.add(item)
        inlineStyles.add(attrs.toTextAttributes().textAttributesToInlineCss())
      }
    }
    else {
      text.add(token.text)
    }

    when {
      // The first matching branch wins, so the order matters. A Variable holding a MessageTreeNode
      // is "message-tree-node" even if it has children, and a non-leaf Variable is "tree" before
      // its link is checked. The "tree-link" branch is therefore reached only by leaf variables.
      token is WebConsoleView.HyperLink && token.linkType == WebConsoleView.LinkType.SOURCE -> {
        type = "source-link"
        styles.add(type)
      }
      token is WebConsoleView.HyperLink && token.linkType == WebConsoleView.LinkType.BROWSER -> {
        type = "browser-link"
        styles.add(type)
      }
      token is WebConsoleView.HyperLink && token.linkType == WebConsoleView.LinkType.MESSAGE -> {
        type = "message-link"
        styles.add(type)
      }
      token is WebConsoleView.Variable && token.variable is MessageTreeNode -> type = "message-tree-node"
      (token is WebConsoleView.TreeRoot || token is WebConsoleView.DOMNode && token.hasChildren() || token is WebConsoleView.Variable && !token.variable.isLeaf) -> type = "tree"
      // The link text is appended as an extra fragment after the main text, with its own inline
      // style.
      token is WebConsoleView.Variable && token.variable.link != null -> {
        type = "tree-link"
        token.variable.link?.apply {
          text.add(linkText)
          inlineStyles.add(textAttributes.toTextAttributes().textAttributesToInlineCss())
        }
      }
      else -> {
        type = "token"
        styles.add(getSelectorName(token.contentType))
      }
    }

    // DOM nodes get the "dom" class whatever type was chosen above.
    if (token is WebConsoleView.DOMNode) {
      styles.add("dom")
    }

    val iconURL = cacheIcon(id, token)
    return JSToken(id, type, text, styles, inlineStyles, token.userStyle, iconURL)
  }

  private fun cacheIcon(id: Int, token: WebConsoleView.TokenInfo): String? {
    // Only Node tokens that report an icon get a URL; the name "<id>.png" is registered for this
    // view and parsed back by getCachedIcon.
    return if (token is WebConsoleView.Node && token.hasIcon()) ResourcesStaticServer.cacheIconId(this, "$id.png") else null
  }

  // The file name is "<token id>.png", as produced by cacheIcon
  internal fun getCachedIcon(filename: String): Icon? {
    // A name that is not numeric gives a null id and so a null icon.
    val id = filename.substringBeforeLast(".png").toIntOrNull()
    val token = if (id != null) systemMessageCache[id] else null
    // Tokens that are not Node give null. A DeferredIcon is evaluated inside a read action.
    return (token as? WebConsoleView.Node)?.getIcon().let { icon ->
      if (icon is DeferredIcon) {
        ApplicationManager.getApplication().runReadAction(DeferredIconComputable(icon))
      }
      else {
        icon
      }
    }
  }

  /**
   * The returned id is the index of the appended token: an empty cache grows to size 1, giving id
   * 0.
   */
  private fun cacheToken(token: WebConsoleView.TokenInfo): Int {
    if (token.cached) {
      systemMessageCache.add(token)
      lastId = systemMessageCache.size
      return lastId - 1
    }
    else {
      return -1
    }
  }

  /**
   * Calls the panel directly, so the call is never batched; the find methods below do the same.
   */
  fun scrollToEnd() {
    runWhenPageReady {
      htmlPanel.callJS("scrollDown")
    }
  }

  fun increaseLastMessageRepeatCount() {
    runWhenPageReady {
      callJS("increaseLastMessageRepeatCount")
    }
  }

  fun findText(text: String, caseSensitive: Boolean, result: AsyncPromise<Boolean>) {
    runWhenPageReady {
      // A direct call is needed here: a batched callJS returns null, and this cast to Boolean
      // would fail.
      val hasMatches = htmlPanel.callJS("findText", text, caseSensitive) as Boolean
      result.setResult(hasMatches)
    }
  }

  fun selectNextFindItem() {
    runWhenPageReady {
      htmlPanel.callJS("findNext")
    }
  }

  fun selectPrevFindItem() {
    runWhenPageReady {
      htmlPanel.callJS("findPrev")
    }
  }

  fun addKeyListener(keyAdapter: KeyAdapter) {
    htmlPanel.addKeyListener(keyAdapter)
  }

  fun runWhenPageReady(function: () -> Unit) {
    htmlPanel.runWhenPageReady(function)
  }

  /**
   * The order of steps matters. The queued calls from function and the optional scrollDown are
   * sent only after updateStyles has applied the CSS directly with executeScript, and the flag is
   * cleared before sending so later calls are not queued.
   */
  fun runInBatch(function: () -> Unit) {
    runWhenPageReady {
      batchRequests = true
      function()
      updateStyles()
      if (stickToEnd) {
        callJS("scrollDown")
      }

      batchRequests = false
      htmlPanel.runRequestsBatch(batch)
      batch.clear()
    }
  }

  // While a batch is running, calls are queued and sent together at its end
  private fun callJS(method: String, vararg args: Any): Any? {
    if (!batchRequests) {
      return htmlPanel.callJS(method, *args)
    }

    batch.add(method to args)
    return null
  }

  /**
   * Besides emptying the local caches, this drops this view's icon entries from
   * ResourcesStaticServer; the panel itself is disposed through its Disposer registration.
   */
  override fun dispose() {
    systemMessageCache.clear()
    iconCache.clear()
    ResourcesStaticServer.clearConsoleCaches(this)
  }

  /**
   * These message-structure calls do not wait for the page; they rely on being run inside
   * runInBatch or after the page is ready.
   */
  fun startTrace() {
    callJS("startTrace")
  }

  fun endTrace() {
    callJS("endTrace")
  }

  fun startMessage(type: WebConsoleView.MessageType, level: String, source: String) {
    callJS("startMessage", type, level, source)
  }

  fun startGroup(groupName: String, collapsed: Boolean) {
    callJS("startGroup", groupName, collapsed)
  }

  fun endGroup() {
    callJS("endGroup")
  }

  val component: Component
    get() = htmlPanel.component

  /**
   * The record the page receives for each token: id is -1 for uncached tokens, and iconURL is null
   * when there is no icon.
   */
  data class JSToken(val id: Int,
                     val type: String,
                     val text: List<String>,
                     val styleClasses: List<String>,
                     val inlineStyles: List<String>,
                     val userStyle: String?,
                     val iconURL: String? = null)

  /**
   * Entry points called from the page with token ids that index systemMessageCache; each method
   * casts the token to the kind its action needs.
   */
  class JSBridge(val webConsoleHistoryView: WebConsoleHistoryView) {
    /**
     * One tree model listener per expanded token id.
     */
    private val treeListeners = LinkedHashMap<Int, TreeModelListener>()

    /**
     * The id must belong to a HyperLink; a null hyperlink is ignored, and navigation runs later
     * through invokeLater.
     */
    fun navigate(id: Int) {
      val tokenInfo = webConsoleHistoryView.systemMessageCache[id] as WebConsoleView.HyperLink
      tokenInfo.hyperlink?.let {
        ApplicationManager.getApplication().invokeLater(NavigateHyperlinkRunnable(it, this))
      }
    }

    /**
     * Other token kinds are ignored, and the callback is not invoked for them.
     */
    fun expand(id: Int, callbackId: Int) {
      val tokenInfo = webConsoleHistoryView.systemMessageCache[id]
      when (tokenInfo) {
        is WebConsoleView.Variable -> expandVariable(tokenInfo.variable, id, callbackId)
        is WebConsoleView.TreeRoot -> expandVariable(tokenInfo.getRoot(), id, callbackId)
        is WebConsoleView.DOMNode -> expandDOM(tokenInfo, callbackId)
      }
    }

    fun highlight(id:Int) {
      val tokenInfo = webConsoleHistoryView.systemMessageCache[id]
      val domNode = tokenInfo as WebConsoleView.DOMNode
      domNode.provider.highlight(domNode.node)
    }

    fun hideHighlight(id:Int) {
      val tokenInfo = webConsoleHistoryView.systemMessageCache[id]
      val domNode = tokenInfo as WebConsoleView.DOMNode
      domNode.provider.hideHighlight(domNode.node)
    }

    private fun expandDOM(tokenInfo: WebConsoleView.DOMNode, callbackId: Int) {
      val children = tokenInfo.getChildren()
      // The payload is [true, list of (token, index)]; true marks an addition, and the index is
      // the child's position.
      val jsTokens = arrayOf<Any?>(true, children.mapIndexed { i, s -> webConsoleHistoryView.convertToJSToken(s) to i })
      invokeCallback(callbackId, jsTokens)

    }

    private fun expandVariable(variableNode: XDebuggerTreeNode, id: Int, callbackId: Int) {
      val listener = object : TreeModelListener {
        override fun treeNodesInserted(e: TreeModelEvent) {
          // Only events whose parent is this node are forwarded.
          if (e.treePath.lastPathComponent == variableNode.path.lastPathComponent) {
            addChildren(callbackId, e.children, e.childIndices)
          }
        }

        override fun treeStructureChanged(e: TreeModelEvent?) {}

        // A change is sent as a removal followed by a re-add at the same indices; events without
        // child indices are skipped.
        override fun treeNodesChanged(e: TreeModelEvent) {
          if (e.treePath.lastPathComponent == variableNode.path.lastPathComponent && e.childIndices != null) {
            removeChildren(e.childIndices, callbackId)
            addChildren(callbackId, e.children, e.childIndices)
          }
        }

        override fun treeNodesRemoved(e: TreeModelEvent) {
          if (e.treePath.lastPathComponent == variableNode.path.lastPathComponent) {
            removeChildren(e.childIndices, callbackId)
          }
        }
      }

      // One listener is kept per token id; expanding the same id again replaces the map entry and
      // removes the listener it held from the tree model.
      treeListeners.put(id, listener)?.let { variableNode.tree.treeModel.removeTreeModelListener(it) }

      // On the Swing thread, where the tree inserts children, so that none comes between the
      // snapshot and the listener.
      ApplicationManager.getApplication().invokeLater {
        val children: Array<Any?> = variableNode.children.toTypedArray()
        variableNode.tree.treeModel.addTreeModelListener(listener)
        addChildren(callbackId, children)
      }
    }

    /**
     * Removes the listener from the tree model and from the map, so later tree changes stop
     * reaching the page.
     */
    fun collapse(id: Int) {
      val tokenInfo = webConsoleHistoryView.systemMessageCache[id]
      val variableNode: XDebuggerTreeNode = when (tokenInfo) {
        is WebConsoleView.TreeRoot -> tokenInfo.getRoot()
        else -> (tokenInfo as WebConsoleView.Variable).variable
      }
      val tree = variableNode.tree
      tree.treeModel.removeTreeModelListener(treeListeners.get(id))
      treeListeners.remove(id)
    }

    /**
     * For an ellipsis node, asks the parent container to compute more children; they reach the
     * page through the expand listener.
     */
    fun messageNodeCallback(id: Int) {
      val variable = (webConsoleHistoryView.systemMessageCache[id] as WebConsoleView.Variable).variable
      if ((variable as MessageTreeNode).isEllipsis) {
        val parent = variable.getParent()
        if (parent is XValueContainerNode<*>) {
          parent.startComputingChildren()
        }
      }
    }

    /**
     * Sets the field without calling setStickToEnd, so the page is not sent back its own value.
     */
    fun updateStickToEnd(stickToEnd: Boolean) {
      webConsoleHistoryView.stickToEnd = stickToEnd
    }

    fun nodeLinkClick(id: Int) {
      val variable = (webConsoleHistoryView.systemMessageCache[id] as WebConsoleView.Variable).variable
      // A synthetic single click at (0, 0) on the console component.
      variable.link!!.onClick(MouseEvent(webConsoleHistoryView.component, 0, 0, 0, 0, 0, 1, false))
    }

    /**
     * Each child is wrapped as a NORMAL_OUTPUT Variable and converted, which caches it under its
     * own id. Its index comes from childIndices, or is null for the first snapshot.
     */
    private fun addChildren(callbackId: Int, children: Array<Any?>, childIndices: IntArray? = null) {
      val jsTokens = arrayOf<Any?>(true, children.mapIndexed { ind, it ->
        val node = it as XDebuggerTreeNode
        val text = node.text.toString()
        val contentType = ConsoleViewContentType.NORMAL_OUTPUT
        val variable = WebConsoleView.Variable(text, contentType, node, node.text)
        webConsoleHistoryView.convertToJSToken(variable) to childIndices?.get(ind)
      })

      invokeCallback(callbackId, jsTokens)
    }

    private fun removeChildren(children: IntArray, callbackId: Int) {
      // The payload is [false, indices]; false marks a removal.
      val args = arrayOf(false, children)
      invokeCallback(callbackId, args)
    }

    private fun invokeCallback(callbackId: Int, args: Array<out Any?>) {
      webConsoleHistoryView.htmlPanel.runWhenPageReady {
        // The arguments are serialized to JSON with Gson and passed to the page's window.callback
        // together with the callback id.
        webConsoleHistoryView.htmlPanel.executeScript("window.callback($callbackId, ${JavaFXConsoleHtmlPanel.gson.toJson(args)});")
      }
    }

    fun log(text: String?) {
      Logger.getInstance(JSBridge::class.java).warn(text)
    }
  }

  companion object {
    /**
     * One provider is shared by every view instance.
     */
    val panelProvider = ConsoleHtmlPanelProvider()
    val log = Logger.getInstance(WebConsoleHistoryView::class.java)
  }
}
