// Stand-in for the IDE's link between PSI files and documents.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

public class PsiDocumentManager {
  private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

  /**
   * The project is ignored here, and one instance serves every project, unlike the IDE's
   * per-project service.
   */
  public static PsiDocumentManager getInstance(Project project) { return INSTANCE; }

  public Document getDocument(PsiFile file) { return FileDocumentManager.getInstance().getDocument(file.getVirtualFile()); }
}
