/*
 * Drives the parameter window through the main window against the controller process, in tests
 * ordered by @Order that share one program and one static window, so each test starts from the
 * state the previous one left. start writes Parameters.txt into the controller's state folder
 * before the program starts, so the download after connecting yields known values. The tests act
 * on widgets found by name and check the window's Config properties, the "[!]" title marker,
 * upload, store, load, drop and the licence label.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The parameter window as the main window opens it, with the stand-in as the device. The tests
 * run in order on one program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ParameterWindowTest {
	@TempDir
	static Path dir;
	/**
	 * Shared by every test because the tests run in order on one program; window is replaced by
	 * each open().
	 */
	static StandIn controller;
	static MainWindow main;
	static ParameterWindow window;

	@BeforeAll
	static void start() throws Exception {
		controller = Gui.standIn(dir.resolve("state"));
		// Written before startProgram so the first connected open in test 1 downloads exactly
		// these CRLF-separated values; machineType 2 shows up as "4-axis mill XYZA" and
		// refOffset's first value as 1.5.
		Files.writeString(dir.resolve("state/Parameters.txt"), "machineType = 2\r\ngeometry = XYZA\r\n"
				+ "homing = XZ\r\nreferenceMode = 2\r\nmotorForwRel = 10\r\npumpRel = 11\r\n"
				+ "refOffset = (1.5;0;0;0;0)\r\nlicenseCode = 4711/AB/x\r\n");
		main = Gui.startProgram();
	}

	@AfterAll
	static void stop() throws Exception {
		Gui.stop(controller);
	}

	/**
	 * Generic lookup by name in the current window; the caller's target type picks the cast, so a
	 * widget of another type fails where it is assigned.
	 */
	private static <T extends java.awt.Component> T widget(String name) {
		return Gui.find(window, name);
	}

	private static boolean enabled(String name) throws Exception {
		return Gui.onEdt(() -> Gui.find(window, name).isEnabled());
	}

	/**
	 * Each call clicks the main window's button and fetches a new ParameterWindow, so tests after
	 * the first use the window opened after connecting.
	 */
	private static void open() throws Exception {
		Gui.click(main, "parameterButton");
		window = Gui.window(ParameterWindow.class);
	}

	@Test
	@Order(1)
	void opensWithTheDefaultsWithoutPortAndWithTheControllersParameters() throws Exception {
		// Opened before any connection, so the window shows its own defaults: "3-axis mill XYZ"
		// and offset 0.
		open();
		assertEquals("3-axis mill XYZ", Gui.onEdt(() -> ((JComboBox<?>) widget("machineType")).getSelectedItem().toString()));
		assertEquals("0", Gui.onEdt(() -> ((JTable) widget("referenceSwitches")).getValueAt(0, 1)));
		assertEquals("Offset", Gui.onEdt(() -> ((JTable) widget("referenceSwitches")).getValueAt(0, 0)));
		// Closed so that the next open, after connecting, builds a fresh window that downloads the
		// controller's parameters.
		Gui.run(window::close);

		Gui.connect(main);
		open();
		// Polled because the download finishes some time after the window opens.
		Gui.until("the download", () -> "4-axis mill XYZA".equals(
				String.valueOf(((JComboBox<?>) widget("machineType")).getSelectedItem())));
		assertEquals("1.5", Gui.onEdt(() -> ((JTable) widget("referenceSwitches")).getValueAt(0, 1)));
		// One slot per axis letter of geometry XYZA, and "--" for the fifth, unused slot.
		assertEquals("X   Y   Z   A   --   ", Gui.onEdt(() -> ((JLabel) widget("axesListing")).getText()));
		assertEquals("", Gui.onEdt(() -> ((JLabel) widget("licenseMismatch")).getText()));
		// A freshly downloaded set counts as unchanged, so the title carries no marker.
		assertFalse(window.getTitle().startsWith("[!]"), window.getTitle());
	}

	@Test
	@Order(2)
	void editingMarksTheTitleAndUploadClearsIt() throws Exception {
		// The comma entry "2,5" in column 2 becomes 2.5 in refOffset, and every value is written
		// with one decimal, so 0 becomes 0.0 while 1.5 stays.
		Gui.run(() -> ((JTable) widget("referenceSwitches")).setValueAt("2,5", 0, 2));
		assertEquals("(1.5;2.5;0.0;0.0;0.0)", window.Config.getProperty("refOffset"));
		assertTrue(window.getTitle().startsWith("[!]"), window.getTitle());

		// Run later because close opens a modal question that Gui.answer then replies to;
		// answering NO keeps the window open.
		Gui.later(window::close);
		assertEquals("The parameters were changed and not sent. Discard the changes?", Gui.answer(JOptionPane.NO_OPTION));
		assertTrue(Gui.onEdt(window::isShowing));

		// A finished upload clears the marker, and the controller's file then holds the new
		// refOffset line.
		Gui.click(window, "uploadButton");
		Gui.until("the upload", () -> !window.getTitle().startsWith("[!]"));
		assertTrue(controller.file("Parameters.txt").contains("refOffset = (1.5;2.5;0.0;0.0;0.0)\r\n"));
	}

	@Test
	@Order(3)
	void machineTypeAndGantryRebuildAxesAndGeometry() throws Exception {
		JComboBox<?> type = widget("machineType");
		// The third entry gives two axes: geometry XY, dacOutputMode 1 and an enabled
		// LASRdacOutputMode control.
		Gui.run(() -> type.setSelectedIndex(2));
		assertEquals("XY", window.Config.getProperty("geometry"));
		assertEquals("1", window.Config.getProperty("dacOutputMode"));
		assertEquals("Axis X", Gui.onEdt(() -> ((TitledBorder) ((JPanel) widget("axis0")).getBorder()).getTitle()));
		// Panels of unused axes lose their titled border.
		assertEquals(null, Gui.onEdt(() -> ((JPanel) widget("axis2")).getBorder()));
		assertTrue(enabled("LASRdacOutputMode"));

		// Gantry on the first axis adds a second X: geometry XXY, with X2 in the fourth listing
		// slot.
		Gui.run(() -> ((JCheckBox) widget("gantry0")).doClick());
		assertEquals("XXY", window.Config.getProperty("geometry"));
		assertEquals("X1   Y   --   X2   --   ", Gui.onEdt(() -> ((JLabel) widget("axesListing")).getText()));

		// Each checkbox toggles its axis letter in the property string; ticking Y homing gives
		// "XY", so the X of the downloaded "XZ" survived the type change.
		Gui.run(() -> ((JCheckBox) Gui.find((JPanel) widget("axis1"), "homing")).doClick());
		Gui.run(() -> ((JCheckBox) Gui.find((JPanel) widget("axis0"), "selectable")).doClick());
		assertEquals("XY", window.Config.getProperty("homing"));
		assertEquals("", window.Config.getProperty("selectable"));
		Gui.run(() -> ((JCheckBox) Gui.find((JPanel) widget("axis0"), "homing")).doClick());
		assertEquals("Y", window.Config.getProperty("homing"));

		// The first entry drops dacOutputMode back to 0 and disables the laser control; the second
		// entry restores a fourth axis titled "Axis A".
		Gui.run(() -> type.setSelectedIndex(0));
		assertEquals("0", window.Config.getProperty("dacOutputMode"));
		assertFalse(enabled("LASRdacOutputMode"));
		Gui.run(() -> type.setSelectedIndex(1));
		assertEquals("Axis A", Gui.onEdt(() -> ((TitledBorder) ((JPanel) widget("axis3")).getBorder()).getTitle()));
	}

	@Test
	@Order(4)
	void testModeDisablesTheReferenceFlags() throws Exception {
		// Set directly on the widgets; the two flags together turn the downloaded referenceMode 2
		// into 4.
		Gui.run(() -> {
			((JCheckBox) widget("yInverse")).setSelected(true);
			((JCheckBox) widget("referenceDrive")).setSelected(true);
		});
		assertEquals("4", window.Config.getProperty("referenceMode"));
		// Test mode forces referenceMode 0 and disables the flag boxes; turning it off again
		// restores 4, so the flags' state is kept throughout.
		Gui.run(() -> ((JCheckBox) widget("testMode")).doClick());
		assertEquals("0", window.Config.getProperty("referenceMode"));
		assertFalse(enabled("yInverse"));
		assertFalse(enabled("referenceDrive"));
		Gui.run(() -> ((JCheckBox) widget("testMode")).doClick());
		assertEquals("4", window.Config.getProperty("referenceMode"));
		assertTrue(enabled("yInverse"));
	}

	@Test
	@Order(5)
	void relaysMapOffInternalAndNumbers() throws Exception {
		// "off" stores -1 and numbers are stored as shown. "internal" stores 10 for forward and 11
		// for pump, the downloaded values.
		JComboBox<?> forward = widget("motorForwRel"), backward = widget("motorBackRel"), pump = widget("pumpRel");
		assertEquals("internal", Gui.onEdt(forward::getSelectedItem));
		Gui.run(() -> backward.setSelectedItem("off"));
		assertEquals("-1", window.Config.getProperty("motorBackRel"));
		Gui.run(() -> backward.setSelectedItem("105"));
		assertEquals("105", window.Config.getProperty("motorBackRel"));
		Gui.run(() -> forward.setSelectedItem("107"));
		assertEquals("107", window.Config.getProperty("motorForwRel"));
		Gui.run(() -> forward.setSelectedItem("internal"));
		assertEquals("10", window.Config.getProperty("motorForwRel"));
		Gui.run(() -> pump.setSelectedItem("internal"));
		assertEquals("11", window.Config.getProperty("pumpRel"));
		// After V5 is chosen, the pump list starts with "100", and "internal" stores 100 instead
		// of 11.
		Gui.run(() -> ((JComboBox<?>) widget("controllerVersion")).setSelectedItem("V5"));
		assertEquals("V5", window.getControllerVersion());
		assertEquals("100", Gui.onEdt(() -> pump.getItemAt(0)));
		Gui.run(() -> window.setOutput("pumpRel", "internal"));
		assertEquals("100", window.Config.getProperty("pumpRel"));
	}

	@Test
	@Order(6)
	void storesLoadsAndTakesDroppedFiles() throws Exception {
		Path file = dir.resolve("saved.txt");
		// Gui.store saves the current set to the file and returns its text, which still holds
		// pumpRel 100 from the previous test.
		String saved = Gui.store(window, file);
		assertTrue(saved.contains("pumpRel = 100\r\n"), saved);

		// Changed first so that the wait below can only succeed once the load has put 100 back.
		Gui.run(() -> window.Config.setProperty("pumpRel", "102"));
		Gui.click(window, "loadButton");
		Gui.choose(file);
		Gui.until("the load", () -> "100".equals(window.Config.getProperty("pumpRel")));

		// The dropped file holds only three keys. After the drop, the combo shows 104, type 3
		// shows "Laser XY" with two axes, and referenceMode 0 ticks test mode; storing again
		// writes the same values.
		Path dropped = Files.writeString(dir.resolve("dropped.txt"), "pumpRel = 104\r\nmachineType = 3\r\nreferenceMode = 0\r\n");
		Gui.run(() -> Gui.drop(window.getDropTarget(), dropped));
		assertEquals("104", window.Config.getProperty("pumpRel"));
		assertEquals("104", Gui.onEdt(() -> ((JComboBox<?>) widget("pumpRel")).getSelectedItem()));
		assertEquals("Laser XY", Gui.onEdt(() -> ((JComboBox<?>) widget("machineType")).getSelectedItem().toString()));
		assertEquals(null, Gui.onEdt(() -> ((JPanel) widget("axis2")).getBorder()));
		assertTrue(Gui.onEdt(() -> ((JCheckBox) widget("testMode")).isSelected()));
		String again = Gui.store(window, dir.resolve("again.txt"));
		assertTrue(again.contains("machineType = 3\r\n") && again.contains("referenceMode = 0\r\n"), again);
	}

	@Test
	@Order(7)
	void aLicenceOfAnotherControllerShowsTheMismatch() throws Exception {
		Path other = Files.writeString(dir.resolve("licence.txt"), "licenseCode = 1234/AB/\u00ff\r\n", StandardCharsets.ISO_8859_1);
		Gui.click(window, "loadButton");
		Gui.choose(other);
		Gui.until("the mismatch", () -> ((JLabel) widget("licenseMismatch")).getText()
				.equals("The licence code does not belong to this controller."));
		assertTrue(Gui.store(window, dir.resolve("licence-saved.txt")).contains("licenseCode = 1234/AB/\u00ff\r\n"));
	}
}
