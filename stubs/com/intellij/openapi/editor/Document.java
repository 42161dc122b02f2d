// Stand-in for the IDE's text document.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Document extends UserDataHolderBase {
  private String text;
  private int[] lineStarts;
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
  public Document(CharSequence text) { set(text); }
  public String getText() { return text; }
  public String getText(TextRange r) { return text.substring(r.getStartOffset(), r.getEndOffset()); }
  public int getTextLength() { return text.length(); }
  public int getLineCount() { return lineStarts.length; }
  public int getLineStartOffset(int line) { return lineStarts[line]; }
  public int getLineEndOffset(int line) { return line + 1 < lineStarts.length ? lineStarts[line + 1] - 1 : text.length(); }
  public int getLineNumber(int offset) {
    if (offset < 0 || offset > text.length()) throw new IndexOutOfBoundsException("offset " + offset);
    int line = java.util.Arrays.binarySearch(lineStarts, offset);
    return line >= 0 ? line : -line - 2;
  }
  public void setText(CharSequence text) {
    set(text);
    for (Runnable l : listeners) l.run();
  }
  public void deleteString(int start, int end) { setText(text.substring(0, start) + text.substring(end)); }
  public void addListener(Runnable listener) { listeners.add(listener); }
  private synchronized void set(CharSequence t) {
    String s = t.toString();
    int[] starts = new int[(int)s.chars().filter(c -> c == '\n').count() + 1];
    for (int i = 0, k = 1; i < s.length(); i++) if (s.charAt(i) == '\n') starts[k++] = i + 1;
    text = s; lineStarts = starts;
  }
}
