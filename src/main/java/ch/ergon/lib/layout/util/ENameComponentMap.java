/*
 * Declares lookup of a component by its name, and all active names.
 */
package ch.ergon.lib.layout.util;

import java.awt.Component;

public interface ENameComponentMap {
  public Component getComponent(String name);
	public String[] getAllActiveNames();
}
