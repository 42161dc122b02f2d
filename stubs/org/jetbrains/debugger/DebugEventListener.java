// Stand-in for the IDE's listener of debugger VM events (every method does nothing by default).
package org.jetbrains.debugger;

public interface DebugEventListener {
  default void suspended(Vm vm, SuspendContext<?> context) {}
  default void resumed(Vm vm) {}
  default void processExit(Vm vm) {}
  default void scriptAdded(Vm vm, Script script, String sourceMapUrl) {}
  default void scriptRemoved(Script script) {}
  default void scriptsCleared() {}
  default void scriptContentChanged(Script newScript) {}
  default void navigated(String newUrl) {}
  default void errorOccurred(String errorMessage) {}
}
