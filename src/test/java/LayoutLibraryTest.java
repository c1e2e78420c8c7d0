/*
 * Exercises the ch.ergon layout library together with the program's ComponentFactoryImpl. It
 * covers loading LibraryTest.xml bound to a Data object, reloading it with new data, the table and
 * xywh layouts, removal from ELayout, renaming in EOrderedMap and EHashList, EExtendedButtonGroup
 * and list binding. register runs once before all tests, so the factory and the layout path are in
 * place before any ErgonLayout parses the file. Layouts are built and filled through Gui.onEdt and
 * Gui.run, on the Swing event thread.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.ergon.lib.layout.EComponentRegistry;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutElement;
import ch.ergon.lib.layout.ELayoutImporterRegistry;
import ch.ergon.lib.layout.ErgonLayout;
import ch.ergon.lib.layout.table.ETableConstraints;
import ch.ergon.lib.layout.table.ETableLayout;
import ch.ergon.lib.layout.util.EBindingHelper;
import ch.ergon.lib.layout.util.EExtendedButtonGroup;
import ch.ergon.lib.layout.util.EHashList;
import ch.ergon.lib.layout.util.EOrderedMap;
import ch.ergon.lib.layout.xywh.EXywhConstraints;
import ch.ergon.lib.layout.xywh.EXywhLayout;

/**
 * The rules of the layout library that the windows rest on, with the program's component factory.
 */
public class LayoutLibraryTest {
	/** What the test layout is bound to. */
	public static class Data {
		/**
		 * The layout binds widgets to these public fields by name; the widget named value shows
		 * Value, as reloadFillsTheWidgetsFromTheNewDelegates checks.
		 */
		public Vector<Object> Rows = new Vector<>();
		public String Value;

		Data(String value) {
			Value = value;
		}
	}

	@BeforeAll
	static void register() throws Exception {
		// The factory is registered before any layout is loaded, so that the library builds the
		// program's components.
		EComponentRegistry.addComponentFactory(new ComponentFactoryImpl());
		// the test layout lies in a folder of its own, so the program's layouts stay first
		ELayoutImporterRegistry.setLayoutPath(Path.of(LayoutLibraryTest.class.getResource("/librarytest").toURI()).toString());
	}

	/**
	 * Puts the panel into a new frame first, then installs the parsed layout as the panel's layout
	 * manager and returns it, so tests can reach its components by name.
	 */
	private static ErgonLayout load(JPanel panel, Data data) throws Exception {
		JFrame frame = new JFrame();
		frame.setContentPane(panel);
		ErgonLayout layout = new ErgonLayout("LibraryTest.xml", panel, data);
		panel.setLayout(layout);
		return layout;
	}

	@Test
	void aLayoutWithACommentCdataAndAPlainTableParsesWhole() throws Exception {
		ErgonLayout layout = Gui.onEdt(() -> load(new JPanel(), new Data("a")));
		Gui.run(layout::updateWidgetValues);
		// The plain table element yields a table whose first column has class Object; the label
		// first carries the text One from the file.
		JTable rows = (JTable) layout.getComponent("rows");
		assertEquals(Object.class, rows.getModel().getColumnClass(0));
		assertEquals("One", ((JLabel) layout.getComponent("first")).getText());
	}

	@Test
	void anElementWithTwoLayoutTagsShowsTheChildrenOfBoth() throws Exception {
		JPanel panel = new JPanel();
		ErgonLayout layout = Gui.onEdt(() -> load(panel, new Data("a")));
		JLabel first = (JLabel) layout.getComponent("first"), second = (JLabel) layout.getComponent("second");
		// first and second come from two layout tags of one element, yet they share a parent
		// inside the panel.
		assertSame(first.getParent(), second.getParent());
		assertTrue(SwingUtilities.isDescendingFrom(first, panel));
	}

	@Test
	void reloadFillsTheWidgetsFromTheNewDelegates() throws Exception {
		JPanel panel = new JPanel();
		ErgonLayout layout = Gui.onEdt(() -> load(panel, new Data("old")));
		// After reload with a new Data object, the value widget shows the new object's Value, not
		// old.
		Gui.run(() -> ErgonLayout.reload(panel, new Data("new"), layout));
		assertEquals("new", Gui.onEdt(() -> layout.getWidgetValue("value")));
	}

	@Test
	void componentsWithoutConstraintsAreLeftWhereTheyStand() {
		// The table has columns 30 and 20 wide and one row of 10; the placed button in column 1 is
		// asserted at x 31. free has no constraints and must not disturb the layout.
		JPanel table = new JPanel(new ETableLayout(new int[] { 30, 20 }, new int[] { 10 }));
		JButton placed = new JButton(), free = new JButton();
		ETableConstraints cell = new ETableConstraints();
		cell.col = 1;
		table.add(placed, cell);
		table.add(free);
		table.doLayout();
		assertEquals(31, placed.getX());

		JPanel springs = new JPanel(new EXywhLayout(100, 50));
		// Adding placed here also takes it out of the table panel, as Swing does for a component
		// added to a new container.
		springs.add(placed, new EXywhConstraints(5, 6, 10, 10, "--w", "--w"));
		springs.add(free);
		springs.setSize(100, 50);
		springs.doLayout();
		// At design size 100 × 50 equal to the actual size, the button sits at its given x 5 and y
		// 6.
		assertEquals(new Point(5, 6), placed.getLocation());
	}

	@Test
	void removingAnElementTakesItsComponentOutOfTheContainer() throws Exception {
		JPanel panel = new JPanel();
		// putNew adds the component of the unconstrained element to the panel; remove must take it
		// out again.
		ELayout layout = new ELayout(panel, new EOrderedMap());
		ELayoutElement label = new ELayoutElement("NO_CONSTRAINTS", "label");
		label.setComponent(new JLabel());
		layout.putNew(label);
		assertEquals(1, panel.getComponentCount());
		layout.remove("label");
		assertEquals(0, panel.getComponentCount());
	}

	@Test
	void renamingOntoAnotherKeyKeepsBothEntriesAndClonesHashAlike() {
		EOrderedMap map = new EOrderedMap();
		map.put("a", "1");
		map.put("b", "2");
		assertEquals(map, map.clone());
		assertEquals(map.hashCode(), map.clone().hashCode());
		// Renaming onto the existing key b returns false and leaves both entries and their order;
		// the clone equals the map and has the same hash.
		assertFalse(map.rename("a", "b"));
		assertEquals("1", map.get("a"));
		assertArrayEquals(new Object[] { "a", "b" }, map.getKeys());

		EHashList list = new EHashList();
		list.put("a", "1");
		list.put("b", "2");
		// In EHashList the failed rename likewise keeps b bound to 2.
		assertFalse(list.rename("a", "b"));
		assertEquals("2", list.get("b"));
		assertArrayEquals(new Object[] { "a", "b" }, list.getKeys());
	}

	@Test
	void theButtonGroupFollowsItsButtonsAndUpwardIntervals() {
		EExtendedButtonGroup group = new EExtendedButtonGroup();
		JToggleButton[] buttons = { new JToggleButton(), new JToggleButton(), new JToggleButton() };
		for (JToggleButton b : buttons) {
			group.add(b);
		}
		group.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The interval is given high to low, 2 then 1, and still selects indices 1 and 2 but not
		// 0.
		group.setSelectionInterval(2, 1);
		assertFalse(group.isSelectedIndex(0));
		assertTrue(buttons[1].isSelected() && group.isSelectedIndex(2));

		// Removing button 0 shifts the indices down, so the selected pair becomes 0 and 1, and
		// getSelection gives the model of buttons[1].
		group.remove(buttons[0]);
		assertTrue(group.isSelectedIndex(0) && group.isSelectedIndex(1));
		assertSame(buttons[1].getModel(), group.getSelection());

		// In single selection, adding a button that is already selected moves the selection to its
		// index 2 and clears buttons[1].
		group.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		group.clearSelection();
		buttons[1].setSelected(true);
		JToggleButton selected = new JToggleButton("", true);
		group.add(selected);
		assertTrue(group.isSelectedIndex(2));
		assertFalse(buttons[1].isSelected());
	}

	@Test
	void aListSelectsOnlyTheValuesItHolds() {
		JList<String> list = new JList<>(new String[] { "a", "b", "c" });
		// x is not in the list, so only c at index 2 ends up selected.
		EBindingHelper.setComponentValue(list, new Object[] { "c", "x" });
		assertArrayEquals(new int[] { 2 }, list.getSelectedIndices());
	}
}
