// Stand-in for the IDE's search scope: a set of files.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class GlobalSearchScope {
  public abstract boolean contains(VirtualFile file);
}
