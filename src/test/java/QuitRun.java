import java.awt.event.WindowEvent;
import java.nio.file.Paths;

import javax.swing.JList;

/**
 * Test helper, run in a child JVM by QuitTest: starts the window as Beamicon does. With a file
 * argument it chooses the port, uploads the file and closes the main window; without, it reports
 * the connection that the stored configuration makes.
 */
class QuitRun {
	public static void main(String[] args) throws Exception {
		Beamicon.main(new String[0]);
		MainWindow main = Gui.window(MainWindow.class);
		if (args.length > 0)
			Gui.connect(main);
		else
			Gui.until("the connection", () -> main.getTitle().contains("4711"));
		System.out.println("connected: " + Gui.onEdt(main::getTitle));
		if (args.length == 0)
			System.exit(0);
		Gui.click(main, "uploadButton");
		Gui.choose(Paths.get(args[0]));
		Gui.until("the upload", () -> ((JList<?>) Gui.find(main, "fileList")).getModel().getSize() == 1
				&& ((JList<?>) Gui.find(main, "fileList")).getModel().getElementAt(0).toString().endsWith(".nc"));
		Gui.later(() -> main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING)));
		Thread.sleep(60000);
		System.exit(3);
	}
}
