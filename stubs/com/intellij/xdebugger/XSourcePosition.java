// Stand-in for the IDE's debugger source position: a file, a 0-based line and an offset.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public interface XSourcePosition {
  int getLine();
  int getOffset();
  VirtualFile getFile();
  Navigatable createNavigatable(Project project);
}
