// Stand-in for the IDE's language helpers over the file types of the stand-in.
package com.intellij.lang;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.json.JsonFileType;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.TemplateFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import java.util.List;

public final class LanguageUtil {
  public static LanguageFileType getLanguageFileType(Language language) {
    // Only these four file types are searched, where the IDE searches every registered type.
    for (LanguageFileType type : List.of(JavaScriptFileType.INSTANCE, HtmlFileType.INSTANCE, JsonFileType.INSTANCE, TemplateFileType.INSTANCE)) {
      if (type.getLanguage() == language) return type;
    }
    return null;
  }

  public static Language getLanguageForPsi(Project project, VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    return psiFile == null ? null : psiFile.getLanguage();
  }
}
