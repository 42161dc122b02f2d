// Stand-in for the browser's CSS domain: its enable command and style sheet events.
package org.jetbrains.wip.protocol.css

import org.jetbrains.wip.EventType

class Enable

class StyleSheetAddedEventData(private val header: CSSStyleSheetHeader) {
  fun header() = header
  companion object { @JvmField val TYPE = EventType<StyleSheetAddedEventData>() }
}

class StyleSheetRemovedEventData(private val id: String) {
  fun styleSheetId() = id
  companion object { @JvmField val TYPE = EventType<StyleSheetRemovedEventData>() }
}

/**
 * Lacks the protocol event's styleSheetId.
 */
class StyleSheetChangedEventData {
  companion object { @JvmField val TYPE = EventType<StyleSheetChangedEventData>() }
}
