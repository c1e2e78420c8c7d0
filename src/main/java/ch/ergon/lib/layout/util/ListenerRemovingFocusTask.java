/*
 * Runnable that requests focus for the window listener's component and then removes the given
 * listener from that listener's window, so a window listener can schedule its own removal.
 */
package ch.ergon.lib.layout.util;

import java.awt.event.WindowAdapter;

class ListenerRemovingFocusTask
	implements Runnable {

	final WindowAdapter		listener;
	final FocusWindowListener 	windowListener;

	ListenerRemovingFocusTask(FocusWindowListener windowListener, WindowAdapter listener) {
		this.windowListener	= windowListener;
		this.listener		= listener;
	}

	public void run() {
		EDefComponentInitializer.requestFocusInWindow(windowListener.focusComp);
		windowListener.window.removeWindowListener(listener);
	}
}
