// Stand-in for the IDE's JavaScript file type.
package com.intellij.lang.javascript;

import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import javax.swing.Icon;

public final class JavaScriptFileType extends LanguageFileType {
  public static final JavaScriptFileType INSTANCE = new JavaScriptFileType();
  /**
   * A fresh Language here, not the IDE's shared JavaScript language.
   */
  private JavaScriptFileType() { super(new Language()); }
  public String getName() { return "JavaScript"; }
  public String getDescription() { return "JavaScript"; }
  public String getDefaultExtension() { return "js"; }
  public Icon getIcon() { return AllIcons.FileTypes.JavaScript; }
}
