// Stand-in for the browser's style sheet as the debugger tracks it.
package org.jetbrains.wip;

import com.intellij.util.Url;
import org.jetbrains.debugger.sourcemap.SourceMap;
import org.jetbrains.wip.protocol.css.CSSStyleSheetHeader;

public final class WipStyleSheet {
  private final Url url;
  private final CSSStyleSheetHeader descriptor;
  private SourceMap sourceMap;

  public WipStyleSheet(Url url, CSSStyleSheetHeader descriptor) {
    this.url = url;
    this.descriptor = descriptor;
  }

  public Url getUrl() { return url; }
  public CSSStyleSheetHeader getDescriptor() { return descriptor; }
  public void setSourceMap(SourceMap map) { sourceMap = map; }
}
