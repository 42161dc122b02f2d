// Stand-in for the IDE's JavaScript dialect helper.
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.FileType;
import java.util.Set;

public final class DialectDetector {
  public static final Set<FileType> JAVASCRIPT_FILE_TYPES = Set.of(JavaScriptFileType.INSTANCE);
}
