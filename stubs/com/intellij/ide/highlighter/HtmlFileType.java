// Stand-in for the IDE's HTML file type.
package com.intellij.ide.highlighter;

import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import javax.swing.Icon;

public final class HtmlFileType extends LanguageFileType {
  public static final HtmlFileType INSTANCE = new HtmlFileType();
  /**
   * A fresh Language, not the IDE's shared HTML language.
   */
  private HtmlFileType() { super(new Language()); }
  public String getName() { return "HTML"; }
  public String getDescription() { return "HTML"; }
  public String getDefaultExtension() { return "html"; }
  public Icon getIcon() { return AllIcons.FileTypes.Html; }
}
