/*
 * Runnable scheduled by FocusWindowListener on activation: it requests focus for the listener's
 * component, then removes the passed listener, here that same FocusWindowListener, from the
 * window.
 */
package ch.ergon.lib.layout.util;

import java.awt.event.WindowAdapter;

class WindowActivationTask
	implements Runnable {

	final FocusWindowListener	windowListener;
	private final WindowAdapter						listener;

	WindowActivationTask(FocusWindowListener windowListener, WindowAdapter listener) {
		this.windowListener		= windowListener;
		this.listener					= listener;
	}

	public void run() {
		EDefComponentInitializer.requestFocusInWindow(windowListener.focusComp);
		windowListener.window.removeWindowListener(listener);
	}
}
