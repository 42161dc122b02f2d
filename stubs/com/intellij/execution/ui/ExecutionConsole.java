// Stand-in for the IDE's console shown for a run or debug session.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public interface ExecutionConsole extends Disposable {
  JComponent getComponent();
  JComponent getPreferredFocusableComponent();
}
