// Stand-in for the IDE's in-memory text file.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.*;
import java.nio.charset.Charset;

public class LightVirtualFile extends VirtualFile {
  private static final VirtualFileSystem FS = new VirtualFileSystem() { @Override public String getProtocol() { return "mock"; } };
  private final String name;
  private final FileType fileType;
  private CharSequence content;
  /**
   * The charset and modification stamp are ignored here, so the bytes are always UTF-8, unlike the
   * IDE, which keeps the given charset.
   */
  public LightVirtualFile(String name, FileType fileType, CharSequence text, Charset charset, long modificationStamp) {
    this.name = name; this.fileType = fileType; content = text;
  }
  public CharSequence getContent() { return content; }
  public void setContent(Object requestor, CharSequence content, boolean fireEvent) { this.content = content; }
  @Override public String getName() { return name; }
  @Override public String getPath() { return "/" + name; }
  @Override public VirtualFileSystem getFileSystem() { return FS; }
  @Override public FileType getFileType() { return fileType; }
  @Override public boolean isDirectory() { return false; }
  @Override public VirtualFile getParent() { return null; }
  @Override public byte[] contentsToByteArray() { return content.toString().getBytes(getCharset()); }
  @Override public long getLength() { return contentsToByteArray().length; }
}
