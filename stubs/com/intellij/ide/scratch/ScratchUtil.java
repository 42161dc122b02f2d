// Stand-in for the IDE's scratch-file check: scratch files live in a "scratches" folder of the IDE's settings.
package com.intellij.ide.scratch;

import com.intellij.openapi.vfs.VirtualFile;

public final class ScratchUtil {
  public static boolean isScratch(VirtualFile file) { return file != null && file.getPath().contains("/scratches/"); }
}
