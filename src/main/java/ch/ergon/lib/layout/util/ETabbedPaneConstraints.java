/*
 * Holds public tab settings and applies them when adding a component as a new tab of a
 * JTabbedPane; fields left null keep the pane's defaults.
 */
package ch.ergon.lib.layout.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public final class ETabbedPaneConstraints implements Cloneable {
  public String     title;
  public String     tooltip;
  public boolean    enabled      = true;
  public Icon       icon, disabledIcon;
  public Color      foreground, background;
  
  private static final boolean DEBUG = false;
  
  //------------------------------------------------------------------------------------
  public void addTabWithConstraints(JTabbedPane pane,Component component) {
    // Title, icon and tooltip go in with the tab; the rest must be set afterwards by index.
    pane.addTab(title,icon,component,tooltip);
    // the tab just added is the last one
    int tabIndex = pane.getTabCount() - 1;
    if (disabledIcon != null) {
      pane.setDisabledIconAt(tabIndex,disabledIcon);
    };
    // Tabs start enabled, so only false needs a call.
    if (!enabled) {
      pane.setEnabledAt(tabIndex,false);
    };
    if (foreground != null) {
      pane.setForegroundAt(tabIndex,foreground);
    };
    if (background != null) {
      pane.setBackgroundAt(tabIndex,background);
    };
  };
}
