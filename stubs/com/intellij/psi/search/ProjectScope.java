// Stand-in for the IDE's project scopes: the content scope is everything under the project directory.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectScope {
  public static GlobalSearchScope getContentScope(Project project) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(VirtualFile file) {
        VirtualFile dir = project.getBaseDir();
        return dir != null && file.getPath().startsWith(dir.getPath() + "/");
      }
    };
  }
}
