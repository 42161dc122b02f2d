// Stand-in for the IDE's point relative to a component; here always a screen point.
package com.intellij.ui.awt

import java.awt.Point

class RelativePoint private constructor(val screenPoint: Point) {
  companion object {
    fun fromScreen(screenPoint: Point) = RelativePoint(Point(screenPoint))
  }
}
