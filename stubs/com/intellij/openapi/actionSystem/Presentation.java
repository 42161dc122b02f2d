// Stand-in for the IDE's action presentation.
package com.intellij.openapi.actionSystem;

import java.util.HashMap;
import javax.swing.Icon;

/**
 * Has no visible flag, and setText keeps the text as given, where the IDE's reads a mnemonic from
 * it.
 */
public final class Presentation {
  private String text, description;
  private Icon icon;
  private boolean enabled = true;
  private HashMap<String, Object> props = new HashMap<>();
  public String getText() { return text; }
  public void setText(String t) { text = t; }
  public String getDescription() { return description; }
  public void setDescription(String d) { description = d; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon i) { icon = i; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean b) { enabled = b; }
  public void putClientProperty(String key, Object value) { props.put(key, value); }
  public Object getClientProperty(String key) { return props.get(key); }
  @SuppressWarnings("unchecked")
  public Presentation copy() {
    Presentation c = new Presentation();
    c.text = text; c.description = description; c.icon = icon; c.enabled = enabled; c.props = (HashMap<String, Object>)props.clone();
    return c;
  }
}
