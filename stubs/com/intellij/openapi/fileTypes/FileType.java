// Stand-in for the IDE's file type.
package com.intellij.openapi.fileTypes;

public interface FileType {
  String getName();
  String getDescription();
  String getDefaultExtension();
  javax.swing.Icon getIcon();
}
