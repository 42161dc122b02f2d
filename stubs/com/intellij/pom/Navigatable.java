// Stand-in for the IDE's navigation target.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);
}
