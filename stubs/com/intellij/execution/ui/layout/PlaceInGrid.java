// Stand-in for the IDE's place of a tab in the debugger window.
package com.intellij.execution.ui.layout;

/**
 * Only bottom here; the IDE also has center, left and right.
 */
public enum PlaceInGrid {
  bottom
}
