// Stand-in for the IDE's text document.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

public class Document extends UserDataHolderBase {
  private String text;
  private int[] starts;
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
  public Document(CharSequence text) { set(text); }
  public String getText() { return text; }
  public String getText(TextRange r) { return r.substring(text); }
  public int getTextLength() { return text.length(); }
  public int getLineCount() { return starts.length; }
  public int getLineStartOffset(int line) { return starts[line]; }
  public int getLineEndOffset(int line) { return line + 1 < starts.length ? starts[line + 1] - 1 : text.length(); }
  public int getLineNumber(int offset) {
    if (offset < 0 || offset > text.length()) throw new IndexOutOfBoundsException(offset);
    int i = Arrays.binarySearch(starts, offset);
    return i >= 0 ? i : -i - 2;
  }
  /**
   * This accepts \r and changes outside a write action, unlike the IDE's document, which rejects
   * both.
   */
  public void setText(CharSequence text) { set(text); listeners.forEach(Runnable::run); }
  public void deleteString(int start, int end) { setText(text.substring(0, start) + text.substring(end)); }
  public void addListener(Runnable listener) { listeners.add(listener); }
  private synchronized void set(CharSequence t) {
    String s = t.toString();
    starts = IntStream.concat(IntStream.of(0), IntStream.range(0, s.length()).filter(i -> s.charAt(i) == '\n').map(i -> i + 1)).toArray();
    text = s;
  }
}
