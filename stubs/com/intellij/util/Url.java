// Stand-in for the IDE's URL value.
package com.intellij.util;

public final class Url {
  private final String scheme, authority, path, parameters;
  private final boolean local;
  Url(String scheme, String authority, String path, String parameters, boolean local) {
    this.scheme = scheme; this.authority = authority; this.path = path; this.local = local;
    this.parameters = parameters == null || parameters.isEmpty() ? null : parameters;
  }
  public String getScheme() { return scheme; }
  public String getAuthority() { return authority; }
  public String getPath() { return path; }
  public String getParameters() { return parameters; }
  public boolean isInLocalFileSystem() { return local; }
  public Url trimParameters() { return parameters == null ? this : new Url(scheme, authority, path, null, local); }
  public String toDecodedForm() { return local ? path + (parameters == null ? "" : parameters) : form(path); }
  public String toExternalForm() { return form(scheme == null && !local ? path : Urls.encodePath(path)); }
  private String form(String p) {
    return (local ? "file://" : scheme == null ? "" : scheme + ":" + (authority == null ? "" : "//" + authority)) + p + (parameters == null ? "" : parameters);
  }
  @Override public boolean equals(Object o) { return o instanceof Url && local == ((Url)o).local && toString().equals(o.toString()); }
  @Override public int hashCode() { return toString().hashCode(); }
  @Override public String toString() { return toExternalForm(); }
}
