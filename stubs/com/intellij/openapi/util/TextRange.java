// Stand-in for the IDE's text range.
package com.intellij.openapi.util;

public class TextRange {
  private final int start, end;
  /**
   * No range check here, unlike the IDE, which rejects a start past the end.
   */
  public TextRange(int start, int end) { this.start = start; this.end = end; }
  public int getStartOffset() { return start; }
  public int getEndOffset() { return end; }
  public String substring(String s) { return s.substring(start, end); }
}
