/*
 * Chooses the editor for a VmScriptFile. A loaded script opens in the platform's standard text
 * editor. An unloaded one opens in a VmFileEditor, but only while a debug session is running.
 */
package com.intellij.javascript.debugger.scripts;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerManager;

import org.jetbrains.annotations.NotNull;

final class VmFileEditorProvider implements FileEditorProvider, DumbAware {
  @Override
  public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
    // An unloaded script is accepted only while the project has a current debug session. Without
    // one, this provider declines the file.
    return file instanceof VmScriptFile && (((VmScriptFile)file).isLoaded() || XDebuggerManager.getInstance(project).getCurrentSession() != null);
  }

  @NotNull
  @Override
  public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
    VmScriptFile scriptFile = (VmScriptFile)file;
    // The loaded check here repeats the one in accept, so an unloaded file reaching this point has
    // passed the session test.
    if (scriptFile.isLoaded()) {
      //noinspection ConstantConditions
      return TextEditorProvider.getInstance().createEditor(project, file);
    }
    else {
      return new VmFileEditor(project, scriptFile);
    }
  }

  @NotNull
  @Override
  public String getEditorTypeId() {
    return "vmFileEditor";
  }

  @NotNull
  @Override
  public FileEditorPolicy getPolicy() {
    // For every accepted file, the platform's default editor is suppressed, so only the editor
    // created here is shown.
    return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
  }
}
