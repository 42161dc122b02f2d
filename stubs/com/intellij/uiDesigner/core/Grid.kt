// Stand-in for the IDE's form-designer grid layout, on a GridBagLayout.
package com.intellij.uiDesigner.core

import java.awt.*
import javax.swing.JComponent

class GridConstraints(val row: Int, val col: Int, val rowSpan: Int, val colSpan: Int, val anchor: Int, val fill: Int, val hPolicy: Int, val vPolicy: Int, min: Dimension?, pref: Dimension?, max: Dimension?) {
  companion object {
    const val ANCHOR_CENTER = 0; const val ANCHOR_WEST = 8; const val FILL_NONE = 0; const val FILL_VERTICAL = 2; const val FILL_BOTH = 3
    const val SIZEPOLICY_FIXED = 0; const val SIZEPOLICY_CAN_SHRINK = 1; const val SIZEPOLICY_CAN_GROW = 2; const val SIZEPOLICY_WANT_GROW = 4
  }
}

// Anchor bits: 1 north, 2 south, 4 east, 8 west. Want-grow cells take the free space first.
class GridLayoutManager(rows: Int, cols: Int, private val margin: Insets, hGap: Int, vGap: Int, sameWidths: Boolean, sameHeights: Boolean) : GridBagLayout() {
  private val gaps = Insets(if (vGap < 0) 5 else vGap, if (hGap < 0) 10 else hGap, 0, 0)
  override fun addLayoutComponent(comp: Component, constraints: Any?) {
    val c = constraints as GridConstraints
    fun side(a: Int, b: Int) = if (c.anchor and a != 0) 0 else if (c.anchor and b != 0) 2 else 1
    fun weight(policy: Int) = if (policy and 4 != 0) 1.0 else if (policy and 2 != 0) 0.01 else 0.0
    // The min, pref and max sizes, the row and column counts and the same-widths and same-heights
    // flags are all ignored here, unlike the IDE's layout.
    super.addLayoutComponent(comp, GridBagConstraints(c.col, c.row, c.colSpan, c.rowSpan, weight(c.hPolicy), weight(c.vPolicy),
      intArrayOf(18, 11, 12, 17, 10, 13, 16, 15, 14)[side(1, 2) * 3 + side(8, 4)], intArrayOf(0, 2, 3, 1)[c.fill],
      Insets(if (c.row == 0) margin.top else gaps.top, if (c.col == 0) margin.left else gaps.left, 0, 0), 0, 0))
  }
}

class Spacer : JComponent()
