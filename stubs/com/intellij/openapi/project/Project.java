// Stand-in for the IDE's project: one local directory.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.*;
import com.intellij.openapi.vfs.*;
import com.intellij.util.messages.MessageBus;

public class Project extends UserDataHolderBase implements Disposable {
  private final java.nio.file.Path dir;
  private final MessageBus messageBus = new MessageBus();
  Project(java.nio.file.Path dir) { this.dir = dir; }
  public String getName() { return dir.getFileName().toString(); }
  public String getBasePath() { return dir.toString().replace('\\', '/'); }
  public VirtualFile getBaseDir() { return LocalFileSystem.getInstance().findFileByPath(getBasePath()); }
  public MessageBus getMessageBus() { return messageBus; }
  public boolean isOpen() { return !isDisposed(); }
  public boolean isDisposed() { return Disposer.isDisposed(this); }
  /**
   * This does nothing here; disposing the IDE's project releases its components and services.
   */
  @Override public void dispose() {}
}
