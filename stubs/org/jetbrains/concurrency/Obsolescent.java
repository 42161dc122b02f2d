// Stand-in for the IDE's marker of a consumer whose results may no longer be needed.
package org.jetbrains.concurrency;

public interface Obsolescent {
  boolean isObsolete();
}
