// Stand-in for the IDE's colour scheme manager: one global scheme.
package com.intellij.openapi.editor.colors;

import com.intellij.util.messages.Topic;

public class EditorColorsManager {
  public static final Topic<EditorColorsListener> TOPIC = new Topic<>("global color scheme changes", EditorColorsListener.class);
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();
  /**
   * One fixed scheme; the IDE lets the user switch global schemes.
   */
  private final EditorColorsScheme scheme = new EditorColorsScheme();
  public static EditorColorsManager getInstance() { return INSTANCE; }
  public EditorColorsScheme getGlobalScheme() { return scheme; }
}
