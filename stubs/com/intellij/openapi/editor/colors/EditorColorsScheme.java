// Stand-in for the IDE's colour and font scheme.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.util.ui.UIUtil;
import java.awt.*;

public class EditorColorsScheme {
  private int size = 13;
  public Color getDefaultBackground() { return UIUtil.isUnderDarcula() ? new Color(0x2B2B2B) : Color.WHITE; }
  public TextAttributes getAttributes(TextAttributesKey key) { return key.getDefaultAttributes(); }
  public Font getFont(EditorFontType type) { return new Font(Font.MONOSPACED, type.ordinal() % 3, size); }
  public int getEditorFontSize() { return size; }
  public void setEditorFontSize(int s) { size = s; }
  /**
   * This is the same as the editor size, while the IDE keeps a separate console font size.
   */
  public int getConsoleFontSize() { return size; }
  public float getConsoleLineSpacing() { return 1.2f; }
}
