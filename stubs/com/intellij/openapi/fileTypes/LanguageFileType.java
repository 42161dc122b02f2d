// Stand-in for the IDE's file type of a language.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public abstract class LanguageFileType implements FileType {
  private final Language language;
  protected LanguageFileType(Language language) { this.language = language; }
  /**
   * The secondary flag is dropped here, unlike the IDE's file type, which keeps it.
   */
  protected LanguageFileType(Language language, boolean secondary) { this.language = language; }
  public Language getLanguage() { return language; }
}
