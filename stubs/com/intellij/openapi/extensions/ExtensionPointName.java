// Stand-in for the IDE's extension point name.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.IdeStandIn;
import java.util.List;

public final class ExtensionPointName<T> {
  private final String name;
  public ExtensionPointName(String name) { this.name = name; }
  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() { return (List<T>)IdeStandIn.INSTANCE.extensions(name); }
  @SuppressWarnings("unchecked")
  public T[] getExtensions() { return getExtensionList().toArray((T[])java.lang.reflect.Array.newInstance(IdeStandIn.INSTANCE.extensionType(name), 0)); }
  public <V extends T> V findExtension(Class<V> c) {
    for (T e : getExtensionList()) if (c.isInstance(e)) return c.cast(e);
    return null;
  }
}
