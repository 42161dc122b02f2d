// Stand-in for the IDE's template-language file type (.hbs files).
package com.intellij.lang.javascript;

import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.TemplateLanguageFileType;
import javax.swing.Icon;

public final class TemplateFileType extends LanguageFileType implements TemplateLanguageFileType {
  public static final TemplateFileType INSTANCE = new TemplateFileType();
  private TemplateFileType() { super(new Language()); }
  public String getName() { return "Handlebars"; }
  public String getDescription() { return "Handlebars"; }
  public String getDefaultExtension() { return "hbs"; }
  public Icon getIcon() { return AllIcons.FileTypes.Html; }
}
