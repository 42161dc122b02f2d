// Stand-in for the IDE's JSON file type.
package com.intellij.json;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.LanguageFileType;
import javax.swing.Icon;

public final class JsonFileType extends LanguageFileType {
  public static final JsonFileType INSTANCE = new JsonFileType();
  private JsonFileType() { super(JsonLanguage.INSTANCE); }
  public String getName() { return "JSON"; }
  public String getDescription() { return "JSON"; }
  public String getDefaultExtension() { return "json"; }
  public Icon getIcon() { return AllIcons.FileTypes.Json; }
}
