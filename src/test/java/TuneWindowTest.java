/*
 * Starts the tune window through its own main method and checks it through named widgets. It
 * covers the three-entry axis list, the kp slider and its step buttons, the kd enable box that
 * zeroes and locks its controls, the zero value edited as a whole number or through its low byte,
 * and the buttons that print METHOD lines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The tune window, started by its own main method.
 */
class TuneWindowTest {
	private TuneWindow window;

	private String label(String name) throws Exception {
		return Gui.onEdt(() -> ((JLabel) Gui.find(window, name)).getText());
	}

	private void click(String name) throws Exception {
		Gui.run(() -> ((JButton) Gui.find(window, name)).doClick());
	}

	/** Types the text and leaves the field, as a user does. */
	private static void type(JTextField field, String text) throws Exception {
		// Input in the field takes effect on focus loss, so every focus listener is sent a
		// FOCUS_LOST after setting the text.
		Gui.run(() -> {
			field.setText(text);
			for (FocusListener l : field.getFocusListeners())
				l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		});
	}

	@Test
	void tunesValueSetsAndTheZeroValue() throws Exception {
		TuneWindow.main(new String[0]);
		window = Gui.window(TuneWindow.class);
		JComboBox<?> axis = Gui.find(window, "axis");
		assertEquals(3, Gui.onEdt(axis::getItemCount));
		Gui.run(() -> axis.setSelectedItem("Axis #3"));
		assertEquals("Axis #3", window.getAxis());

		Gui.run(() -> ((JSlider) Gui.find(window, "kpSlider")).setValue(-25));
		// Four steps up and one down from -25 leave the kp label at -2.5E+3; ki is untouched and
		// stays 0.0E+0.
		click("kpUp");
		click("kpUp");
		click("kpUp");
		click("kpDown");
		click("kpUp");
		assertEquals("-2.5E+3", label("kpValue"));
		assertEquals("0.0E+0", label("kiValue"));

		JSlider kd = Gui.find(window, "kdSlider");
		Gui.run(() -> kd.setValue(25));
		assertEquals("2.5E+0", label("kdValue"));
		// Unticking kd zeroes its slider and label and disables the slider and both buttons, while
		// kp stays enabled.
		Gui.run(() -> ((JCheckBox) Gui.find(window, "kdEnabled")).doClick());
		assertEquals("0.0E+0", label("kdValue"));
		assertEquals(0, Gui.onEdt(kd::getValue));
		for (String part : new String[] { "kdSlider", "kdDown", "kdUp" })
			assertFalse(Gui.onEdt(() -> Gui.find(window, part).isEnabled()), part);
		assertTrue(Gui.onEdt(() -> Gui.find(window, "kpSlider").isEnabled()));

		JTextField whole = Gui.find(window, "zeroWhole");
		JSlider low = Gui.find(window, "zeroLowByte");
		// 4660 is 0x1234, so the low byte is 0x34 = 52; setting 86 (0x56) gives 0x1256 = 4694.
		type(whole, "4660");
		assertEquals(52, Gui.onEdt(low::getValue));
		Gui.run(() -> low.setValue(86));
		assertEquals("4694", label("zeroValue"));
		// The negative case fits a bitwise inversion of the magnitude: 300 = 0x012C inverts to
		// 0xFED3, low byte 211. Setting 10 gives 0xFE0A, which inverts to 0x01F5 = -501; the
		// slider keeps 10.
		type(whole, "-300");
		assertEquals(211, Gui.onEdt(low::getValue));
		Gui.run(() -> low.setValue(10));
		assertEquals("-501", label("zeroValue"));
		assertEquals(10, Gui.onEdt(low::getValue));

		// Gui.printed returns what the clicks write; each button prints one METHOD line, in click
		// order.
		String printed = Gui.printed(() -> {
			for (String button : new String[] { "loadButton", "saveButton", "pingButton" })
				((JButton) Gui.find(window, button)).doClick();
		});
		assertTrue(printed.matches("(?s)\\s*METHOD   load\\s+METHOD   save\\s+METHOD   ping\\s*"), printed);
	}
}
