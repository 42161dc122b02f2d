// Stand-in for the IDE's listener of debugger VM events (every method does nothing by default).
package org.jetbrains.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DebugEventListener {
  default void suspended(@NotNull Vm vm, @NotNull SuspendContext<?> context) {}

  default void resumed(@NotNull Vm vm) {}

  default void processExit(@NotNull Vm vm) {}

  default void scriptAdded(@NotNull Vm vm, @NotNull Script script, @Nullable String sourceMapUrl) {}

  default void scriptRemoved(@NotNull Script script) {}

  default void scriptsCleared() {}

  default void scriptContentChanged(@NotNull Script newScript) {}

  default void navigated(@NotNull String newUrl) {}

  default void errorOccurred(@NotNull String errorMessage) {}
}
