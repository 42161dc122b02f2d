// Stand-in for the IDE's text editor over a document.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import javax.swing.JComponent;

public interface Editor {
  Document getDocument();
  Project getProject();
  JComponent getContentComponent();
  JComponent getComponent();
  SelectionModel getSelectionModel();
  EditorSettings getSettings();
  EditorColorsScheme getColorsScheme();
}
