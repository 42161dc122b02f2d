// Stand-in for the IDE's value-computing callback.
package com.intellij.openapi.util;

public interface Computable<T> {
  T compute();
}
