/*
 * Drives the real main window against a StandIn that shares the state folder. @Order runs the
 * tests in sequence because each builds on the one before: the connection, the uploaded a.nc, the
 * ROM with stored.nc and the RAM file c.nc. start puts stored.nc into the ROM before the program
 * starts, and stop closes the program's port before the StandIn. Widgets are found by name and
 * read on the event thread; actions that open modal dialogs go through Gui.click or Gui.later, and
 * Gui.until polls for their results.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window as Beamicon starts it, with the stand-in as the device: connecting, the file
 * manager, the info window and the port window. The tests run in order on one program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {
	/**
	 * Static, so every test in the class works in the same temporary folder.
	 */
	@TempDir
	static Path dir;
	static StandIn controller;
	/**
	 * The one program instance that all tests share.
	 */
	static MainWindow main;

	@BeforeAll
	static void start() throws Exception {
		controller = Gui.standIn(dir.resolve("state"));
		Files.createDirectories(dir.resolve("state/rom/cncprg"));
		// stored.nc is 9 bytes and appears in the ROM listing as "9         stored.nc".
		Files.writeString(dir.resolve("state/rom/cncprg/stored.nc"), "%\nG00 X0\n");
		main = Gui.startProgram();
	}

	@AfterAll
	static void stop() throws Exception {
		Gui.stop(controller);
	}

	/**
	 * Reads a label's text on the event thread.
	 */
	private static String text(String name) throws Exception {
		return Gui.onEdt(() -> ((JLabel) Gui.find(main, name)).getText());
	}

	/** The entries of the file list; called on the event thread. */
	private static List<String> files() {
		// Each entry is trimmed of its outer spaces before the comparisons, while the spacing
		// between size and name stays.
		ListModel<?> m = ((JList<?>) Gui.find(main, "fileList")).getModel();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < m.getSize(); i++)
			names.add(m.getElementAt(i).toString().trim());
		return names;
	}

	/** Drops files on the file list, as a file manager does. */
	private static void drop(Path... files) {
		// Runs later on the event thread, since a refused drop opens a modal message that
		// Gui.answer closes.
		Gui.later(() -> Gui.drop(Gui.find(main, "fileList").getDropTarget(), files));
	}

	@Test
	@Order(1)
	void connectsToTheChosenPortAndTheInfoWindowFollows() throws Exception {
		// Before connecting, the status reads no connection and the info window's serial reads not
		// connected.
		assertEquals("no connection", text("statusMessage"));
		Gui.click(main, "infoButton");
		InfoWindow info = Gui.window(InfoWindow.class);
		assertEquals("BEAMICON 0.99p", Gui.onEdt(() -> ((JLabel) Gui.find(info, "programVersion")).getText()));
		assertEquals("not connected", Gui.onEdt(() -> ((JLabel) Gui.find(info, "serial")).getText()));
		assertEquals(System.getProperty("java.version"),
				Gui.onEdt(() -> ((JLabel) Gui.find(info, "javaVersion")).getText()));

		// a port that does not exist leaves "no connection"
		Gui.run(() -> main.setPort("/tmp/no-such-port"));
		// Gives the attempt on the missing port time to end; the status must still read no
		// connection.
		Thread.sleep(6000);
		assertEquals("no connection", text("statusMessage"));

		// Gui.connect waits for 4711 in the title; then the status shows the free RAM and flash
		// from the controller, and the open info window follows.
		Gui.connect(main);
		Gui.until("the status", () -> ((JLabel) Gui.find(main, "statusMessage")).getText()
				.equals("free RAM: 65536 bytes, free flash: 524279 bytes"));
		Gui.until("the info window", () -> "4711".equals(((JLabel) Gui.find(info, "serial")).getText()));
		assertEquals("stand-in 1.0", Gui.onEdt(() -> ((JLabel) Gui.find(info, "firmware")).getText()));
		assertEquals("65536", Gui.onEdt(() -> ((JLabel) Gui.find(info, "freeRam")).getText()));
		Gui.run(info::close);
	}

	@Test
	@Order(2)
	void listsFiltersAndUploadsFiles() throws Exception {
		// RAM starts empty, which the list shows as a single no files entry.
		Gui.until("the RAM listing", () -> files().equals(Arrays.asList("no files")));
		JComboBox<?> destination = Gui.find(main, "destination");
		Gui.run(() -> destination.setSelectedItem("ROM"));
		Gui.until("the ROM listing", () -> files().equals(Arrays.asList("9         stored.nc")));

		Path a = Files.writeString(dir.resolve("a.nc"), "%\nG01 X1\n");
		Gui.click(main, "uploadButton");
		Gui.choose(a);
		// With ROM as destination, the chosen a.nc goes to state/rom/cncprg and the list grows to
		// two entries.
		Gui.until("the upload", () -> files().size() == 2);
		assertEquals(Arrays.asList("9         a.nc", "9         stored.nc"), Gui.onEdt(MainWindowTest::files));
		assertTrue(Files.exists(dir.resolve("state/rom/cncprg/a.nc")));

		Gui.run(() -> destination.setSelectedItem("RAM"));
		Path b = Files.writeString(dir.resolve("b.nc"), "%\nG01 Y2\n");
		// A file dropped on the list goes to the current destination, RAM, whose listing then
		// shows only b.nc.
		drop(b);
		Gui.until("the dropped file", () -> files().equals(Arrays.asList("9         b.nc")));

		Gui.run(() -> destination.setSelectedItem("MACRO"));
		Gui.until("the MACRO listing", () -> files().equals(Arrays.asList("no files")));
	}

	@Test
	@Order(3)
	void refusesDirectoriesUnreadableAndSpecialFiles() throws Exception {
		// Each refused drop opens a message that must be answered before the next drop; answer
		// returns its text.
		drop(Files.createDirectory(dir.resolve("folder")));
		assertEquals("A directory can not be sent.", Gui.answer(JOptionPane.OK_OPTION));
		drop(dir.resolve("missing.nc"));
		assertEquals("The file missing.nc can not be read.", Gui.answer(JOptionPane.OK_OPTION));
		// Parameters.txt with a capital P is refused with the same message as toollist.txt, and
		// nothing reaches state/Parameters.txt.
		drop(Files.writeString(dir.resolve("Parameters.txt"), "x = 1\n"));
		String special = Gui.answer(JOptionPane.OK_OPTION);
		assertEquals("parameters.txt and toollist.txt can not be sent as files.", special);
		drop(Files.writeString(dir.resolve("toollist.txt"), "x\n"));
		assertEquals(special, Gui.answer(JOptionPane.OK_OPTION));
		assertFalse(Files.exists(dir.resolve("state/Parameters.txt")));
	}

	@Test
	@Order(4)
	void deletesTheSelectedFiles() throws Exception {
		JComboBox<?> destination = Gui.find(main, "destination");
		// ROM holds a.nc and stored.nc from the upload test; with no selection the delete button
		// stays disabled.
		Gui.run(() -> destination.setSelectedItem("ROM"));
		JButton delete = Gui.find(main, "deleteButton");
		Gui.until("the ROM listing", () -> files().size() == 2);
		assertFalse(Gui.onEdt(delete::isEnabled));
		// Index 0 is a.nc, so only that file is deleted.
		Gui.run(() -> ((JList<?>) Gui.find(main, "fileList")).setSelectedIndex(0));
		assertTrue(Gui.onEdt(delete::isEnabled));
		Gui.click(main, "deleteButton");
		Gui.until("the delete", () -> files().equals(Arrays.asList("9         stored.nc")));
		assertFalse(Files.exists(dir.resolve("state/rom/cncprg/a.nc")));
	}

	@Test
	@Order(5)
	void portWindowSendsCommandsFilesAndUpdates() throws Exception {
		Gui.click(main, "portButton");
		PortWindow window = Gui.window(PortWindow.class);
		// the serial library does not list a port that is open already, so its name is set as the
		// port choice sets it
		Gui.run(() -> window.setPort(Gui.PORT));
		Gui.click(window, "openButton");
		Gui.run(() -> ((JTextField) Gui.find(window, "command")).setText("V"));

		// The send button prints the controller's reply to System.out, which printed captures.
		String printed = Gui.printed(() -> ((JButton) Gui.find(window, "sendButton")).doClick());
		assertTrue(printed.contains("serialNo = 4711"), printed);

		Path c = Files.writeString(dir.resolve("c.nc"), "%\nG01 Z3\n");
		// The chosen c.nc is sent, and the progress bar reaching 100 marks the end of the
		// transfer.
		Gui.click(window, "ymodemButton");
		Gui.choose(c);
		Gui.until("the transfer", () -> ((JProgressBar) Gui.find(window, "progressIndicator")).getValue() == 100);

		Path hex = Files.writeString(dir.resolve("fw.hex"), ":00000001FF\n");
		// The chosen hex file is streamed to the controller, which writes it to firmware.hex
		// unchanged.
		Gui.click(window, "updateButton");
		Gui.choose(hex);
		Gui.until("the update", () -> Files.exists(dir.resolve("state/firmware.hex")));
		assertEquals(":00000001FF\n", controller.file("firmware.hex"));

		JComboBox<?> destination = Gui.find(main, "destination");
		Gui.run(() -> destination.setSelectedItem("RAM"));
		// Reload refreshes the RAM listing, which then shows the 9-byte c.nc sent from the port
		// window.
		Gui.click(main, "reloadButton");
		Gui.until("the new RAM file", () -> files().contains("9         c.nc"));
	}
}
