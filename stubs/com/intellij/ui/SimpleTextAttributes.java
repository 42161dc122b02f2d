// Stand-in for the IDE's attributes of a text fragment in trees and lists.
package com.intellij.ui;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;

public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = 0;
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(0, null), GRAY_ATTRIBUTES = new SimpleTextAttributes(0, Color.GRAY);
  private final int style;
  private final Color fg;
  public SimpleTextAttributes(int style, Color fgColor) { this.style = style; fg = fgColor; }
  public TextAttributes toTextAttributes() { return new TextAttributes(fg, null, null, null, style); }
}
