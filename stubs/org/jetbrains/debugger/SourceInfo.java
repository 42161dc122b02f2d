// Stand-in for the IDE's source position of a VM location: file, 0-based line and column, URL.
package org.jetbrains.debugger;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.Nullable;

public class SourceInfo implements XSourcePosition {
  private final VirtualFile file;
  private final int line, column;
  private int offset;
  private final Url url;

  // offset -1: computed from the file's document when asked
  public SourceInfo(VirtualFile file, int line, int column, int offset, @Nullable String functionName, @Nullable Url url) {
    // functionName is dropped in this stub, while the IDE's SourceInfo keeps it for
    // getFunctionName.
    this.file = file;
    this.line = line;
    this.column = column;
    this.offset = offset;
    this.url = url;
  }

  public SourceInfo(VirtualFile file, int line, int column) { this(file, line, column, -1, null, null); }

  @Override
  public VirtualFile getFile() { return file; }

  @Override
  public int getLine() { return line; }

  public int getColumn() { return column; }

  @Override
  public int getOffset() {
    Document document = offset == -1 ? FileDocumentManager.getInstance().getDocument(file) : null;
    if (document != null && line >= 0 && line < document.getLineCount()) {
      offset = Math.min(document.getLineStartOffset(line) + Math.max(column, 0), document.getLineEndOffset(line));
    }
    return offset;
  }

  public @Nullable Url getUrl() { return url; }

  @Override
  public OpenFileDescriptor createNavigatable(Project project) { return new OpenFileDescriptor(project, file, line, Math.max(column, 0)); }

  @Override
  public String toString() { return file.getPath() + ":" + (line + 1) + (column == -1 ? "" : ":" + (column + 1)); }
}
