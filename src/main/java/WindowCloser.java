import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Quits the application when the main window is being closed.
 *
 */

class WindowCloser extends WindowAdapter
{
	private final MainWindow window;

    /**
     * Registered on the main window so the window-close event routes through quit().
     */
    WindowCloser(MainWindow w)
    {
		window = w;
    }

    public void windowClosing(WindowEvent e)
    {
		window.close();
    }
}
