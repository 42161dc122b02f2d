// Stand-in for the IDE's JavaScript index; files marked with the key are not indexed (the stand-in indexes nothing).
package com.intellij.lang.javascript.index;

import com.intellij.openapi.util.Key;

public final class JavaScriptIndex {
  public static final Key<Boolean> SKIP_STUB_CREATION = Key.create("js.skip.stub.creation");
}
