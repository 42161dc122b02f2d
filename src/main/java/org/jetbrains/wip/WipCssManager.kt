/*
 * Tracks the style sheets a debugged page has loaded, keyed by style sheet id, by listening to
 * debugger protocol events. enable registers a single handler for style sheet added, removed and
 * changed events and for frame detached and navigated events, and then enables the domains.
 * handleEvent adds, removes or prunes entries in the shared map. Each sheet it stores gets its
 * source map looked up through setCssSourceMap, and clear empties the map.
 */
package org.jetbrains.wip

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.sourcemap.canonicalizeUrl
import com.intellij.javascript.debugger.sourcemap.findSourceMap
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.Urls
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.css.StyleSheetChangedEventData
import org.jetbrains.wip.protocol.css.StyleSheetRemovedEventData
import org.jetbrains.wip.protocol.dom.Enable
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData

class WipCssManager(private val process: JavaScriptDebugProcess<*>) {
  /**
   * Keyed by the protocol's styleSheetId, so a later added event with the same id replaces the
   * earlier entry.
   */
  val idToStyleSheet: MutableMap<String, WipStyleSheet> = HashMap()

  /**
   * Does nothing when the process's VM is not a WipVm.
   */
  fun enable() {
    (process.getVm() as? WipVm)?.let { vm ->
      // The handler is registered before the domains are enabled, because enabling the CSS domain
      // announces the page's style sheets at once. The DOM domain is enabled before the CSS domain.
      vm.commandProcessor.getEventMap().addMulti(
        StyleSheetAddedEventData.TYPE, StyleSheetRemovedEventData.TYPE,
        FrameDetachedEventData.TYPE, FrameNavigatedEventData.TYPE, StyleSheetChangedEventData.TYPE
      ) { handleEvent(it) }
      vm.commandProcessor.send(Enable())
      vm.commandProcessor.send(org.jetbrains.wip.protocol.css.Enable())
    }
  }

  private fun handleEvent(event: Any) {
    if (event is StyleSheetAddedEventData) {
      val styleSheetInfo = event.header()
      // A sheet without a source URL is only logged and never stored, so events that later name
      // its id find no entry.
      if (StringUtil.isEmpty(styleSheetInfo.sourceURL())) {
        LOG.warn("CSS ${styleSheetInfo.styleSheetId()} has empty source URL, sourcemap URL ${styleSheetInfo.sourceMapURL}")
      }
      else {
        // A URL that parseEncoded cannot parse yields null, and the sheet is dropped without a log
        // line.
        Urls.parseEncoded(styleSheetInfo.sourceURL())?.let { url ->
          val styleSheet = WipStyleSheet(url, styleSheetInfo)
          idToStyleSheet.put(styleSheetInfo.styleSheetId(), styleSheet)
          // The sheet is put in the map before its source map is resolved, so it stays registered
          // even when no map is found.
          setCssSourceMap(styleSheet)
        }
      }
    }
    else if (event is StyleSheetRemovedEventData) {
      val styleSheetId = event.styleSheetId()
      idToStyleSheet.remove(styleSheetId)
    }
    else if (event !is StyleSheetChangedEventData) {
      // a detached or navigated frame drops all style sheets that belonged to it
      val frameId = if (event is FrameDetachedEventData) event.frameId() else (event as FrameNavigatedEventData).frame().id()
      // Removing through the iterator lets entries be dropped while the map is being walked.
      val iterator = idToStyleSheet.entries.iterator()
      for ((key, stylesheet) in iterator) {
        if (stylesheet.descriptor.frameId() == frameId) {
          iterator.remove()
        }
      }
    }
  }

  /**
   * Empties the map only; the event handler and the enabled domains stay in place.
   */
  fun clear() {
    idToStyleSheet.clear()
  }

  private fun setCssSourceMap(sheet: WipStyleSheet) {
    val sourceMapURL = sheet.getDescriptor().getSourceMapURL()
    if (sourceMapURL != null) {
      // A relative source map URL is resolved against the sheet's own URL.
      val parsedUrl = canonicalizeUrl(sourceMapURL, sheet.getUrl())
      val map = findSourceMap(parsedUrl, process)
      if (map != null) {
        sheet.setSourceMap(map)

        // Each source is passed to the finder with the content at the same index; with three
        // sources i runs 0, 1, 2, and with none the range 0..-1 is empty.
        for (i in 0..map.getSources().size - 1) {
          process.getFinder().findFile(map.getSources()[i], process.getSession().project, false, map.getSourceContent(i))
        }
      }
    }
  }

  companion object {
    val LOG: Logger = Logger.getInstance(WipCssManager::class.java)
  }
}
