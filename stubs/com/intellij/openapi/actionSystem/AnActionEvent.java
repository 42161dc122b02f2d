// Stand-in for the IDE's action event.
package com.intellij.openapi.actionSystem;

public class AnActionEvent {
  private final DataContext context;
  private final Presentation presentation;
  /**
   * Drops place, which the IDE's event returns from getPlace.
   */
  public AnActionEvent(DataContext context, Presentation presentation, String place) { this.context = context; this.presentation = presentation; }
  public DataContext getDataContext() { return context; }
  public Presentation getPresentation() { return presentation; }
}
