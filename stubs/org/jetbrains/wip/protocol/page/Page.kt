// Stand-in for the browser's page domain events.
package org.jetbrains.wip.protocol.page

import org.jetbrains.wip.EventType

/**
 * Frames here carry only an id, unlike protocol frames, which also hold url and parent id.
 */
class Frame(private val id: String) {
  fun id() = id
}

class FrameNavigatedEventData(private val frame: Frame) {
  fun frame() = frame
  companion object { @JvmField val TYPE = EventType<FrameNavigatedEventData>() }
}

class FrameDetachedEventData(private val frameId: String) {
  fun frameId() = frameId
  companion object { @JvmField val TYPE = EventType<FrameDetachedEventData>() }
}
