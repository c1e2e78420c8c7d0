import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the parameter window when the user closes its frame.
 */
class ParameterWindowCloseListener extends WindowAdapter {

	private final ParameterWindow owner;

	/**
	 * Forwards frame closing to the window.
	 */
	ParameterWindowCloseListener(ParameterWindow owner) {
		this.owner = owner;
	}

	/**
	 * close may keep the window open if the user declines to discard changes.
	 */
	public void windowClosing(WindowEvent e) {
		owner.close();
	}
}
