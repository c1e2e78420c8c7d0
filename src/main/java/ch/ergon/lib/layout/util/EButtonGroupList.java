/*
 * A JList whose list model and selection model are one EExtendedButtonGroup, so adding a button
 * registers it in that group. Visibility and enabled state are passed on to each button registered
 * so far.
 */
package ch.ergon.lib.layout.util;

import java.awt.Component;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JList;

public class EButtonGroupList
        extends JList {
    private EExtendedButtonGroup _buttonGroup;

    public EButtonGroupList() {
        super(new EExtendedButtonGroup());
        _buttonGroup = (EExtendedButtonGroup) getModel();
        setSelectionModel(_buttonGroup);
    }

    public Component add(Component component) {
        // Only AbstractButton instances are registered, and the component is never passed to
        // super.add; any other component is returned without effect.
        addButton(component);
        return component;
    }

    public Component add(Component component, int index) {
        throw new UnsupportedOperationException("contact the author if you need this");
    }

    public void add(Component component, Object obj) {
        throw new UnsupportedOperationException("contact the author if you need this");
    }

    public Component add(String s, Component component) {
        throw new UnsupportedOperationException("contact the author if you need this");
    }

    private void addButton(Component component) {
        if (component instanceof AbstractButton) {
            _buttonGroup.add((AbstractButton) component);
        }
    }

    /**
     * The list's own visibility is left as it is; only the buttons registered before this call
     * change, so buttons added later keep their own state.
     */
    public void setVisible(boolean visible) {
        Vector buttons = ((EExtendedButtonGroup) getModel()).getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            ((AbstractButton) buttons.elementAt(i)).setVisible(visible);
        }
    }

    public void setEnabled(boolean enabled) {
        Vector buttons = ((EExtendedButtonGroup) getModel()).getButtons();
        for (int i = 0; i < buttons.size(); i++) {
            ((AbstractButton) buttons.elementAt(i)).setEnabled(enabled);
        }
    }
}
