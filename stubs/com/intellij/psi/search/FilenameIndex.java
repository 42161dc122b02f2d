// Stand-in for the IDE's file name index: walks the project directory.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FilenameIndex {
  public static Collection<VirtualFile> getVirtualFilesByName(Project project, String name, GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    // Only files under the project directory are found, even for a wider scope, unlike the IDE's
    // index.
    VirtualFile dir = project.getBaseDir();
    if (dir != null) collect(dir, name, scope, result);
    return result;
  }

  private static void collect(VirtualFile dir, String name, GlobalSearchScope scope, List<VirtualFile> result) {
    for (VirtualFile child : dir.getChildren()) {
      if (child.isDirectory()) collect(child, name, scope, result);
      else if (child.getName().equals(name) && scope.contains(child)) result.add(child);
    }
  }
}
