/*
 * A JList backed by an EExtendedButtonGroup as both list model and selection model; each add
 * variant registers AbstractButton components with that group and then also adds the component as
 * a child through the JList superclass.
 */
package ch.ergon.lib.layout.util;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JList;

public
class EButtonList
extends JList {

  private EExtendedButtonGroup _buttonGroup;

  public EButtonList() {

    super(new EExtendedButtonGroup());
    _buttonGroup = (EExtendedButtonGroup) getModel();
    setSelectionModel(_buttonGroup);
  }

  public Component add(Component c) {

    addButton(c);
    return super.add(c);
  }

  public Component add(Component c, int index) {

    addButton(c);
    return super.add(c, index);
  }

  public void add(Component c, Object o) {

    addButton(c);
    super.add(c, o);
  }

  public Component add(String name, Component c) {

    addButton(c);
    return super.add(name, c);
  }

  private void addButton(Component c) {

    if (c instanceof AbstractButton) {
      _buttonGroup.add((AbstractButton) c);
    }
  }
}
