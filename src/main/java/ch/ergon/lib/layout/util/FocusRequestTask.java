/*
 * Runnable that requests focus for the component held by the FocusWindowListener of the given
 * WindowActivationTask.
 */
package ch.ergon.lib.layout.util;

class FocusRequestTask
	implements Runnable {

	final WindowActivationTask		windowActivationTask;

	FocusRequestTask(WindowActivationTask task) {
		windowActivationTask = task;
	}

	public void run() {
		EDefComponentInitializer.requestFocusInWindow(windowActivationTask.windowListener.focusComp);
	}
}
