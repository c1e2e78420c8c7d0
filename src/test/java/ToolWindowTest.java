/*
 * Drives the tool window through the main window after connecting, in ordered tests that share one
 * program and one window. start writes a ToolList.txt holding T0 and T2 only, so the download must
 * fill the gap at T1. The tests read the table through the window's _toolTable field; they edit it
 * by keyboard and by setValueAt, upload, store and load, and check the close question. The last
 * test checks Tool's change events on its own.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool window as the main window opens it, with the stand-in as the device. The tests run in
 * order on one program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolWindowTest {
	@TempDir
	static Path dir;
	static StandIn controller;
	static ToolWindow window;
	static JTable table;

	@BeforeAll
	static void start() throws Exception {
		controller = Gui.standIn(dir.resolve("state"));
		// Tab-separated fields per tool with a quoted last field; T1 is left out on purpose.
		Files.writeString(dir.resolve("state/ToolList.txt"),
				"T0\tP=1\tD=6.0\tZ=40.5\t\"M6\"\r\nT2\tP=3\tD=3.0\tZ=20.0\t\"\"\r\n");
		MainWindow main = Gui.startProgram();
		Gui.connect(main);
		Gui.click(main, "toolButton");
		window = Gui.window(ToolWindow.class);
		table = window._toolTable;
	}

	@AfterAll
	static void stop() throws Exception {
		Gui.stop(controller);
	}

	private static Object cell(int row, int column) throws Exception {
		return Gui.onEdt(() -> table.getValueAt(row, column));
	}

	@Test
	@Order(1)
	void opensWithTheControllersToolsAndFillsTheGaps() throws Exception {
		// Three rows: T0, a filled-in T1 with P 0, and T2. Column 0 holds Integer numbers, columns
		// 2 and 3 hold strings, and the quotes of column 4 are gone.
		Gui.until("the download", () -> table.getRowCount() == 3);
		assertEquals(0, cell(0, 0));
		assertEquals("40.5", cell(0, 3));
		assertEquals(1, cell(1, 0));
		assertEquals(0, cell(1, 1));
		assertEquals("3.0", cell(2, 2));
		assertEquals("M6", cell(0, 4));
	}

	@Test
	@Order(2)
	void editsMarkTheTitleAndUploadSendsTheList() throws Exception {
		// Real key events with 40 ms between them. Keys reach only the focus owner, so the table
		// must own the focus before F2 starts the editor.
		Robot robot = new Robot();
		robot.setAutoDelay(40);
		Gui.run(() -> {
			table.requestFocus();
			table.changeSelection(0, 2, false, false);
		});
		Gui.until("the focus", table::isFocusOwner);
		robot.keyPress(KeyEvent.VK_F2);
		robot.keyRelease(KeyEvent.VK_F2);
		Gui.until("the editor", () -> table.isEditing() && table.getEditorComponent().isFocusOwner());
		// Ctrl+A selects the old "6.0" so that the typed "6.35" replaces it; Enter then commits
		// the edit.
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		for (int key : new int[] { KeyEvent.VK_6, KeyEvent.VK_PERIOD, KeyEvent.VK_3, KeyEvent.VK_5, KeyEvent.VK_ENTER }) {
			robot.keyPress(key);
			robot.keyRelease(key);
		}
		Gui.until("the edit", () -> "6.35".equals(table.getValueAt(0, 2)));

		Gui.run(() -> table.setValueAt("8.5", 1, 2));
		assertEquals("8.5", cell(1, 2));
		assertTrue(window.getTitle().startsWith("[!]"), window.getTitle());
		// A non-numeric entry is stored as "0".
		Gui.run(() -> table.setValueAt("abc", 1, 3));
		assertEquals("0", cell(1, 3));
		// The added row takes the next number, 3, after T2.
		Gui.run(() -> ((JButton) Gui.find(window, "addButton")).doClick());
		assertEquals(3, cell(3, 0));

		Gui.click(window, "uploadButton");
		Gui.until("the upload", () -> !window.getTitle().startsWith("[!]"));
		String stored = controller.file("ToolList.txt");
		// Untouched numbers go out as "0", not "0.0", while edited values keep their text.
		assertTrue(stored.contains("T1\tP=0\tD=8.5\tZ=0\t\"\"\r\n"), stored);
		assertTrue(stored.contains("T3\tP=0\tD=0\tZ=0\t\"\"\r\n"), stored);
	}

	@Test
	@Order(3)
	void storesAndLoadsFilesAndKeepsTheListOnAMalformedLine() throws Exception {
		Path file = dir.resolve("tools.txt");
		// The stored file equals the controller's file, so both are written in the same form.
		assertEquals(controller.file("ToolList.txt"), Gui.store(window, file));

		Gui.run(() -> table.setValueAt("9", 0, 1));
		Gui.click(window, "loadButton");
		Gui.choose(file);
		Gui.until("the load", () -> Integer.valueOf(1).equals(table.getValueAt(0, 1)));

		// The second line does not parse; the whole load is then refused and the table keeps its
		// four rows and T1's 8.5. There is no change to wait for, hence the fixed sleep.
		Path bad = Files.writeString(dir.resolve("bad.txt"), "T0\tP=1\tD=6.0\tZ=1.0\t\"\"\r\nT1 nonsense\r\n");
		Gui.click(window, "loadButton");
		Gui.choose(bad);
		Thread.sleep(500);
		assertEquals(4, Gui.onEdt(table::getRowCount));
		assertEquals("8.5", cell(1, 2));
	}

	@Test
	@Order(4)
	void closingWithChangesAsksFirst() throws Exception {
		// Setting a cell and setting it back leaves no marker, so the marker follows the content
		// rather than each edit.
		Gui.run(() -> {
			table.setValueAt("5", 0, 1);
			table.setValueAt("1", 0, 1);
		});
		assertFalse(window.getTitle().startsWith("[!]"), window.getTitle());
		Gui.run(() -> ((JButton) Gui.find(window, "addButton")).doClick());
		assertTrue(window.getTitle().startsWith("[!]"), window.getTitle());
		Gui.later(window::close);
		assertEquals("The tool list was changed and not sent. Discard the changes?", Gui.answer(JOptionPane.NO_OPTION));
		assertTrue(Gui.onEdt(window::isShowing));
		// Answering YES discards the changes and closes the window.
		Gui.later(window::close);
		Gui.answer(JOptionPane.YES_OPTION);
		Gui.until("the window to close", () -> !window.isShowing());
	}

	@Test
	@Order(5)
	void aToolReportsEachChangeUnderItsOwnName() {
		// A listener records each property name in order: one event per setter.
		Tool tool = new Tool(9);
		List<String> names = new ArrayList<>();
		tool.setPropertyChangeListener(e -> names.add(e.getPropertyName()));
		tool.setDiameter("2.0");
		tool.setLength("5.0");
		assertEquals(List.of("Diameter", "Length"), names);
	}
}
