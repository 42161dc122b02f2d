// Stand-in for the browser's description of a loaded style sheet.
package org.jetbrains.wip.protocol.css;

public final class CSSStyleSheetHeader {
  private final String id, url, mapUrl, frame;

  public CSSStyleSheetHeader(String id, String url, String mapUrl, String frame) {
    this.id = id; this.url = url; this.mapUrl = mapUrl; this.frame = frame;
  }

  public String styleSheetId() { return id; }
  public String sourceURL() { return url; }
  public String getSourceMapURL() { return mapUrl; }
  public String frameId() { return frame; }
}
