// Stand-in for the IDE's run profile: what a debug session runs, shown by its name.
package com.intellij.execution.configurations;

public interface RunProfile {
  String getName();
}
