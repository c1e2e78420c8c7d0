package ch.ergon.lib.layout.util;

import java.awt.event.WindowAdapter;

class WindowActivationTask
	implements Runnable {

	final FocusWindowListener	windowListener;
	private final WindowAdapter						listener;

	WindowActivationTask(FocusWindowListener listener1, WindowAdapter listener2) {
		windowListener				= listener1;
		listener							= listener2;
	}

	/**
	 * Focus first, then removal; removing a listener that is no longer registered has no effect.
	 */
	public void run() {
		EDefComponentInitializer.requestFocusInWindow(windowListener.focusComp);
		windowListener.window.removeWindowListener(listener);
	}
}
