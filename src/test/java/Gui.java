import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper for the windows: starts the program as Beamicon does, finds its windows and
 * widgets, and answers the modal dialogs that they open.
 */
class Gui {
	/** The port that the serial library of this JVM lists (set by the build). */
	static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");

	/** Starts the window with no arguments, as a user does, and returns the main window. */
	static MainWindow startProgram() throws Exception {
		Files.deleteIfExists(Paths.get("beamicon.config"));
		Beamicon.main(new String[0]);
		return window(MainWindow.class);
	}

	/** Chooses the stand-in's port in the main window and waits until it is connected. */
	static void connect(MainWindow main) throws Exception {
		run(() -> ((JComboBox<?>) find(main, "port")).setSelectedItem(PORT));
		until("the connection", () -> main.getTitle().contains("4711"));
	}

	/** Clicks the button later on the event thread, since it may open a modal dialog. */
	static void click(Container window, String button) {
		later(() -> ((JButton) find(window, button)).doClick());
	}

	static StandIn standIn(Path state) throws Exception {
		Files.createDirectories(state.resolve("rom"));
		return new StandIn(state, PORT);
	}

	/**
	 * Closes the program's port and waits until its reader has stopped, then the stand-in. A read
	 * that outlives its port's event thread can crash this JVM in the serial library.
	 */
	static void stop(StandIn controller) throws Exception {
		MainWindow main = window(MainWindow.class);
		run(() -> main.setPort("none"));
		until("the port to close", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("NBReaderThread") || t.getName().equals("PortCloser")));
		controller.close();
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	static void run(Runnable r) throws Exception {
		onEdt(() -> {
			r.run();
			return null;
		});
	}

	/** Runs r on the event thread and returns what it printed to System.out. */
	static String printed(Runnable r) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			run(r);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Runs r later on the event thread, for actions that open a modal dialog. */
	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static void until(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (onEdt(condition::getAsBoolean))
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		until("a " + type.getName(), () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found.set(type.cast(w));
			return found.get() != null;
		});
		return found.get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName()))
				return (T) child;
			if (child instanceof Container) {
				Component inner = find((Container) child, name);
				if (inner != null)
					return (T) inner;
			}
		}
		return null;
	}

	/** Drops the files on the target, as a file manager does; called on the event thread. */
	static void drop(DropTarget target, Path... files) {
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor f) {
						return DataFlavor.javaFileListFlavor.equals(f);
					}

					public Object getTransferData(DataFlavor f) {
						List<File> list = new ArrayList<>();
						for (Path p : files)
							list.add(p.toFile());
						return list;
					}
				};
			}
		});
	}

	/** The content of the modal dialog that is open now, such as a file chooser or message. */
	static <T extends Component> T dialog(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		until("a dialog with a " + type.getName(), () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					Container pane = ((JDialog) w).getContentPane();
					if (pane.getComponentCount() > 0 && type.isInstance(pane.getComponent(0)))
						found.set(type.cast(pane.getComponent(0)));
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Chooses the file in the file chooser that is open now. */
	static void choose(Path file) throws Exception {
		JFileChooser chooser = dialog(JFileChooser.class);
		run(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
	}

	/** Saves the window's list through its Save button into file and returns what was written. */
	static String store(Container window, Path file) throws Exception {
		click(window, "storeButton");
		choose(file);
		until("the file", () -> Files.exists(file));
		return Files.readString(file, StandardCharsets.ISO_8859_1);
	}

	/** Closes the message or question that is open now with this answer and returns its text. */
	static String answer(Object value) throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		run(() -> pane.setValue(value));
		until("the message to close", () -> !pane.isShowing());
		return message;
	}
}
