/*
 * Applies the component relations held in an EComponentRelationsStore to components looked up by
 * name in an ENameComponentMap. doFixup runs three steps in order: focus listeners that switch the
 * root pane's default button, the initial focus request, and the JLabel labelFor links. Each step
 * skips itself when its map or name in the store is null. Failures in the first two steps are
 * printed to standard error rather than thrown.
 */
package ch.ergon.lib.layout.util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class EDefComponentInitializer implements EComponentInitializer {

    private static final boolean DEBUG = false;

	public EDefComponentInitializer() {
	}

	public void doFixup(ENameComponentMap map, EComponentRelationsStore store) {
		fixupDefaultButtonActivators(map, store);
		fixupInitialFocus(map, store);
		fixupLabelsFor(map, store);
	}

	private void fixupDefaultButtonActivators(ENameComponentMap map, EComponentRelationsStore store) {
		EOrderedMap defBtnMap = store.getButtonActivators();
		if (defBtnMap != null) {
			// Keys are component names and values are button names, read as parallel arrays;
			// consecutive entries naming the same button form one run. For example, names [a, b,
			// c] with buttons [ok, ok, cancel] give one listener for a and b and a second one for
			// c.
			Object[] names = defBtnMap.getKeys();
			Object[] btns = defBtnMap.getValues();
			int i = 0;
			try {
				while (i < names.length) {
					String key = (String) btns[i];
					FocusListener fl = getDefaultButtonActivator(map, key);
					// all following components with the same default button share one listener
					for (; i < names.length; ++i) {
						// The run ends at the first different button and i is not advanced, so the
						// outer loop starts the next run at this entry.
						if (!key.equals(btns[i])) {
							break;
						}
						Component comp = map.getComponent((String) names[i]);
						if (comp != null) {
							// For a scroll pane the listener goes on its viewport view, and for a
							// combo box it also goes on the editor component, so focus on those
							// inner components triggers it.
							if (comp instanceof JScrollPane) {
								Component view = ((JScrollPane) comp).getViewport().getView();
								if (view != null) {
									view.addFocusListener(fl);
								}
                            } else if (comp instanceof JComboBox) {
								comp.addFocusListener(fl);
								((JComboBox) comp).getEditor().getEditorComponent().addFocusListener(fl);
							} else {
								comp.addFocusListener(fl);
							}
						}
					}
				}
			} catch (Exception e) {
				// One exception ends the whole loop, so the entries from index i onward get no
				// listener.
				System.err.println("Default button " + btns[i] + " could not be set on " + names[i]);
				e.printStackTrace(System.err);
			}
		}
	}

	private void fixupInitialFocus(ENameComponentMap map, EComponentRelationsStore store) {
		String name = store.getInitialFocusComponent();
		if (name != null) {
			try {
				setInitialFocusRequester(map, name);
			} catch (Exception e) {
				System.err.println("Initial Focus Component " + name + " could not be set.");
				e.printStackTrace(System.err);
			}
		}
	}

	private void fixupLabelsFor(ENameComponentMap map, EComponentRelationsStore store) {
		EOrderedMap labelmap = store.getLabelsFor();
		if (labelmap == null) {
			return;
		}
		Object[] names = labelmap.getKeys();
		for (int i = 0; i < names.length; i++) {
			String name = (String) names[i];
			JLabel label = (JLabel) map.getComponent(name);
			name = (String) labelmap.get(name);
			label.setLabelFor(map.getComponent(name));
		}
	}

    private void setInitialFocusRequester(ENameComponentMap map, String focusName) {
		final Component focusComp = map.getComponent(focusName);
        // Focus is requested up to three times: now, on activation of the window the component is
        // already in, and after the root pane gains an ancestor. If the component has no window
        // yet, only the first and third requests apply.
        requestFocusInWindow(focusComp);

		//
		// request the focus again the first time the window is activated
		//
		Window w = (Window) SwingUtilities.getAncestorOfClass(Window.class, focusComp);
		if (w != null) {
			w.addWindowListener(new FocusWindowListener(this, focusComp, w));	
		}

		//
		// request the focus again inside the EventQueue when the root pane
		// is added to an ancestor
		//
		SwingUtilities.getRootPane(focusComp).addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						requestFocusInWindow(focusComp);
					}
				});
			}

			public void ancestorMoved(AncestorEvent e) {
			}

			public void ancestorRemoved(AncestorEvent e) {
			}
		});
	}

	private FocusListener getDefaultButtonActivator(ENameComponentMap map, String buttonName) {
		// The name "@null" yields a listener that clears the root pane's default button while such
		// a component has focus.
		if ("@null".equals(buttonName)) {
			return new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					JRootPane rp = SwingUtilities.getRootPane(e.getComponent());
					if (rp != null) {
						rp.setDefaultButton(null);
					}
				}
			};
		} else {
			final JButton btn = (JButton) map.getComponent(buttonName);
			return new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					JRootPane rp = SwingUtilities.getRootPane(btn);
					if (rp != null) {
						rp.setDefaultButton(btn);
					}
				}
			};
		}

	}

	static void requestFocusInWindow(Component c) {
		// falls back to requestFocus() where requestFocusInWindow() is not available
		try {
			Method m = c.getClass().getMethod("requestFocusInWindow");
			m.invoke(c);
		} catch (Exception e) {
			c.requestFocus();
		}
	}
}
