// Stand-in for the IDE's disposable resource.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
