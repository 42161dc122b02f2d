// Stand-in for the IDE's virtual file.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.*;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.*;
import java.nio.charset.*;

public abstract class VirtualFile extends UserDataHolderBase {
  public abstract String getName();
  public abstract String getPath();
  public abstract VirtualFileSystem getFileSystem();
  public abstract boolean isDirectory();
  public abstract VirtualFile getParent();
  public abstract byte[] contentsToByteArray() throws IOException;
  public abstract long getLength();
  public VirtualFile[] getChildren() { return new VirtualFile[0]; }
  public CharSequence getNameSequence() { return getName(); }
  public String getUrl() { return getFileSystem().getProtocol() + "://" + getPath(); }
  public String getCanonicalPath() { return getPath(); }
  /**
   * Always UTF-8 in this stub, unlike the IDE, whose files carry their own detected or configured
   * charset.
   */
  public Charset getCharset() { return StandardCharsets.UTF_8; }
  public InputStream getInputStream() throws IOException { return new ByteArrayInputStream(contentsToByteArray()); }
  public FileType getFileType() { return FileTypeRegistry.getInstance().getFileTypeByFile(this); }
  public boolean isInLocalFileSystem() { return getFileSystem() instanceof LocalFileSystem; }
  /**
   * Does nothing in this stub, unlike the IDE, which reloads the file's state from disk.
   */
  public void refresh(boolean asynchronous, boolean recursive) {}
  public VirtualFile findChild(String name) {
    for (VirtualFile child : getChildren()) if (child.getName().equals(name)) return child;
    return null;
  }
  public VirtualFile findFileByRelativePath(String relativePath) {
    VirtualFile f = this;
    for (String s : relativePath.split("[/\\\\]")) {
      if (!s.isEmpty() && !s.equals(".")) f = s.equals("..") ? f.getParent() : f.findChild(s);
      if (f == null) return null;
    }
    return f;
  }
  @Override public String toString() { return getUrl(); }
}
