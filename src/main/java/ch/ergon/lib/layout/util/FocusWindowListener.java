/*
 * Window listener that schedules a WindowActivationTask on the event queue when the window is
 * activated; that task requests focus for focusComp and removes this listener from the window, so
 * later activations no longer trigger it.
 */
package ch.ergon.lib.layout.util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

class FocusWindowListener
	extends WindowAdapter {

	final Component		focusComp;
	final Window		window;
	private final EDefComponentInitializer					 initializer;

	FocusWindowListener(EDefComponentInitializer init, Component component, Window window) {
		initializer = init;
		focusComp		= component;
		this.window	= window;
	}

	public void windowActivated(final WindowEvent e) {
		//
		// request the focus inside the EventQueue and stop listening afterwards
		//
		SwingUtilities.invokeLater(new WindowActivationTask(this, this));
	}
}
