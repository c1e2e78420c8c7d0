import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the port window when the user closes its frame.
 */
class PortWindowCloseListener extends WindowAdapter {

	private final PortWindow owner;

	PortWindowCloseListener(PortWindow owner) {
		// Forwards frame closing to the window.
		this.owner = owner;
	}

	public void windowClosing(WindowEvent e) {
		owner.close();
	}
}
