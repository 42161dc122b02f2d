// Stand-in for the IDE's console views, here one interface.
package com.intellij.execution.console;

import com.intellij.execution.filters.*;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.*;
import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

/**
 * Extends only ExecutionConsole and declares the console methods itself, whereas the IDE's
 * LanguageConsoleView extends ConsoleView, so here a value of this type is not a ConsoleView.
 */
public interface LanguageConsoleView extends ExecutionConsole {
  void print(String text, ConsoleViewContentType contentType);
  void clear();
  void scrollTo(int offset);
  void attachToProcess(ProcessHandler processHandler);
  void setOutputPaused(boolean value);
  boolean isOutputPaused();
  boolean hasDeferredOutput();
  void performWhenNoDeferredOutput(Runnable runnable);
  void setHelpId(String helpId);
  void addMessageFilter(Filter filter);
  void printHyperlink(String hyperlinkText, HyperlinkInfo info);
  int getContentSize();
  boolean canPause();
  AnAction[] createConsoleActions();
  void allowHeavyFilters();
  Project getProject();
  String getTitle();
  void setTitle(String title);
  PsiFile getFile();
  VirtualFile getVirtualFile();
  EditorEx getCurrentEditor();
  EditorEx getConsoleEditor();
  Document getEditorDocument();
  EditorEx getHistoryViewer();
  Language getLanguage();
  void setLanguage(Language language);
  String getPrompt();
  ConsoleViewContentType getPromptAttributes();
  void setPromptAttributes(ConsoleViewContentType textAttributes);
  void setPrompt(String prompt);
  void setEditable(boolean editable);
  boolean isEditable();
  void setInputText(String inputText);
  void setConsoleEditorEnabled(boolean enabled);
  boolean isConsoleEditorEnabled();
}
