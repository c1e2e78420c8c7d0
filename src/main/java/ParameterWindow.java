/*
 * Shows a controller parameter set in a layout-driven window, lets the user edit it, and moves it
 * between the window, files, drag and drop, and the controller. Every parameter set ends in
 * setParameters, whether it is received through consumeData, loaded from a file or dropped on the
 * window. setParameters makes the set the current Config, registers the window as its change
 * listener, and refreshes the axes, version, laser widgets and title. propertyChange compares
 * edits with the last set received from the controller; a difference shows the unsaved marker in
 * the title and the discard prompt in close. The controller version V3 or V5 decides which widgets
 * with a version suffix are visible and whether the relay boxes offer an internal relay entry.
 */
import ch.ergon.lib.layout.EConstantLookupRegistry;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Main GUI (Graphical User Interface) window
 * to show and edit default parameter.
 *
 */
public class ParameterWindow extends AbstractWindow implements DataSink,
		GUIConstants, DropTargetListener {

	private static final boolean DEBUG = false;

	/******************************************************************
	 * Constants for property and lah (look-and-feel) keys.
	 */

	private static final String PROP_MOTOR_RELAIS = "motorForwRel";

	private static final String PROP_PUMP_RELAIS = "pumpRel";

	/**
	 * Property value that setOutput writes for the off entry; getOutput maps a stored "-1" back to
	 * RELAIS_OFF.
	 */
	private final int RELAIS_OFF_VALUE = -1;

	/**
	 * Translated display text for the off entry, looked up once when the window is built;
	 * setOutput and getOutput compare combo box text against it.
	 */
	private final String RELAIS_OFF = EConstantLookupRegistry
			.resolveString("PREF_CONTACT_OFF", new String[0]);

	/**
	 * Translated display text for the internal relay entry, which updateVersionSpecificWidgets
	 * adds to the forward and pump boxes only for V3.
	 */
	private final String RELAIS_INTERN = EConstantLookupRegistry
			.resolveString("PREF_CONTACT_INTERNAL", new String[0]);

	/** widgets */
	public JComboBox _motorForwRel;
	/**
	 * Only this box gets the off entry, which setDefaultValues inserts at index 0.
	 */
	public JComboBox _motorBackRel;

	public JComboBox _pumpRel;

	private Component _dropComponent;

	private AppController _provider;

	public AxesManager AxesControler;

	public BeamiConfiguration Config;

	/**
	 * Clone of the last parameter set received from the controller; it is null until consumeData
	 * gets data, and while it is null propertyChange never marks changes.
	 */
	private BeamiConfiguration _controllerConfig;

	/**
	 * Read through hasChanges by updateTitle and close.
	 */
	private boolean _valuesChanged = false;

	/**
	 * Either "V3" or "V5"; setControllerVersion rejects anything else, and setParameters can
	 * switch it to V3.
	 */
	private String _beamiVersion = "V3";

	public ParameterWindow(AppController controller) {
		super("ParameterWindow");

		_provider = controller;

		loadLayout("ParameterWindow.xml");

		// The calls below use _layout and the combo boxes, so the layout is loaded first; the
		// empty configuration gives the axes manager and the widgets values before any data
		// arrives.
		_controllerConfig = null;
		Config = BeamiConfiguration.getEmptyConfig();
		AxesControler = new AxesManager(_layout);
		setDefaultValues();

		// Runs after setDefaultValues because it inserts the internal relay entry into lists that
		// setDefaultValues has just rebuilt; with the initial V3 the forward and pump boxes start
		// with that entry at index 0.
		updateVersionSpecificWidgets();

		updateTitle();

		pack();

		// The window itself is both the drop target and its listener, so parameter files dropped
		// anywhere on it reach drop.
		_dropComponent = this;
		DropTarget target = new DropTarget(_dropComponent, this);
		target.setActive(true);
	}

	public void propertyChange(PropertyChangeEvent e) {
		String key = e.getPropertyName();
		Object value = e.getNewValue();

		// A controller change only alters the title data, so no change check is done.
		if (PROPERTY_CONTROLLER.equals(key)) {
			updateTitle();
			return;
		}

		// provoke layout update
		if (BeamiConfiguration.PROP_LICENSE.equals(key)) {
			if (_layout != null)
				_layout.updateWidgetValues();
		}

		// The flag is recomputed on every event, not accumulated. It becomes true when the new
		// value differs from the controller's value for that key or when the whole configuration
		// no longer equals the controller's copy, and false when both match.
		_valuesChanged = false;
		if (_controllerConfig != null) {
			if (!value.equals(_controllerConfig.getProperty(key))
					|| !_controllerConfig.equals(Config))
				_valuesChanged = true;
		}

		updateTitle();
	}

	private final void updateTitle() {
		// The marker is the first template argument, so the translated title shows "[!]" while
		// hasChanges is true.
		String t = hasChanges() ? "[!]" : "";
		ControllerInfo ctrl = _provider.getControllerInfo();
		setTitle(_provider.translate(TITLE_PARAMETER, new String[] { t,
				ctrl.getSerialNumberInfo(), ctrl.getMachineTypeName(),
				ctrl.getConfigDescription() }));
	}

	private final void setDefaultValues() {
		AxesControler.setConfiguration(Config);

		// Each box is refilled with "100" to "107"; the back relay box then gets the off entry in
		// front, before updateVersionSpecificWidgets adds any internal entry to the other two.
		_motorForwRel.removeAllItems();
		_motorBackRel.removeAllItems();
		_pumpRel.removeAllItems();
		for (int i = 100; i < 108; i++) {
			String item = "" + i;
			_motorForwRel.addItem(item);
			_motorBackRel.addItem(item);
			_pumpRel.addItem(item);
		}

		_motorBackRel.insertItemAt(RELAIS_OFF, 0);
	}

	/**
	 * Ajust all layout widgets which are specific to certain controller
	 * versions ('V3' or 'V5').
	 */
	private final void updateVersionSpecificWidgets() {
		String[] names = _layout.getComponentNames();
		for (int i = 0; i < names.length; i++) {
			String nm = names[i];
			// Matches names whose last three characters are "_V" plus one character, such as
			// "speed_V5". Such a widget is shown only when its suffix equals the current version;
			// names without the suffix are left alone.
			if (nm.lastIndexOf("_V") == nm.length() - 3) {
				boolean visible = nm.endsWith(_beamiVersion);
				_layout.getComponent(names[i]).setVisible(visible);
			}
		}

		// For V5, removeItem drops the entry from both boxes; if it is not in a list, that list
		// stays unchanged.
		if ("V3".equals(_beamiVersion)) {
			_motorForwRel.insertItemAt(RELAIS_INTERN, 0);
			_pumpRel.insertItemAt(RELAIS_INTERN, 0);
		} else {
			_motorForwRel.removeItem(RELAIS_INTERN);
			_pumpRel.removeItem(RELAIS_INTERN);
		}
	}

	/**
	 * Groups three widgets that are enabled together, plus a signed mantissa and a non-negative
	 * exponent that getValue formats as a decimal string; each setter refreshes the layout so the
	 * widgets show the new value.
	 */
	public class ValueSet {
		public JComponent slider;

		public JComponent down;

		public JComponent up;

		private boolean _enabled = true;

		private int _mantisse = 0;

		private int _exponent = 0;

		public ValueSet() {
		}

		public void setEnabled(boolean enable) {
			if (enable == _enabled)
				return;

			// Changing the enabled state resets the mantissa to 0 without refreshing the layout; a
			// call with the current state changes nothing.
			_enabled = enable;
			slider.setEnabled(enable);
			down.setEnabled(enable);
			up.setEnabled(enable);
			_mantisse = 0;
		}

		public boolean getEnabled() {
			return _enabled;
		}

		public void decExponent() {
			// The exponent never drops below 0, while incExponent has no upper limit.
			if (_exponent > 0) {
				_exponent--;
				_layout.updateWidgetValues();
			}
		}

		public void incExponent() {
			_exponent++;
			_layout.updateWidgetValues();
		}

		public int getMantisse() {
			return _mantisse;
		}

		public void setMantisse(int value) {
			// The range keeps the mantissa to two digits, which getValue prints as one digit, a
			// point and one digit.
			if (value < -99 || value > 99)
				throw new IllegalArgumentException(
						"value must be in [-99,99] is: " + value);

			_mantisse = value;
			_layout.updateWidgetValues();
		}

		public String getValue() {
			StringBuffer buf = new StringBuffer(8);
			// Example: mantissa -37 with exponent 2 gives "-3.7E+2", and mantissa 5 with exponent
			// 0 gives "0.5E+0"; the sign comes from the mantissa only.
			int m = _mantisse;
			if (m < 0) {
				buf.append('-');
				m = -m;
			}
			buf.append(m / 10);
			buf.append('.');
			buf.append(m % 10);
			buf.append("E+");
			buf.append(_exponent);
			return buf.toString();
		}

		public void setValue(String value) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Enable or disable DAC/LASER related options.
	 */
	private void updateDacWidgets() {
		// Only components whose names start with "LASR" are touched; they are enabled for laser
		// machine types and disabled for all others.
		boolean enable = Config.getMachineType().isLaser();

		String[] names = _layout.getComponentNames();
		for (int i = 0; i < names.length; i++) {
			String nm = names[i];
			if (nm.startsWith("LASR")) {
				_layout.getComponent(names[i]).setEnabled(enable);
			}
		}
	}

	private void updateParameters(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		// Values are read into a clone, so if reading throws, Config and the widgets stay as they
		// were and the IOException goes to the caller.
		BeamiConfiguration conf = (BeamiConfiguration) Config.clone();
		try {
			conf.readValues(in);
		} finally {
			in.close();
		}
		conf.decodeValues();

		setParameters(conf);
	}

	private final void setParameters(BeamiConfiguration config) {
		// The new set replaces Config and gets this window as its change listener, which drives
		// propertyChange and the change marker.
		Config = config;
		config.setPropertyChangeListener(this);

		AxesControler.setConfiguration(Config);

		// Any relay value under 100, such as the V3 internal codes 10 and 11 or the off value -1,
		// switches to V3. Values of 100 and above leave the current version, so a loaded set never
		// switches back to V5 here. The test mode is applied again so that yInverse and
		// referenceDrive follow the new set.
		if (_layout != null) {
			// auto-detection of controller version
			if (Config.getIntegerProperty(PROP_MOTOR_RELAIS) < 100
					|| Config.getIntegerProperty(PROP_PUMP_RELAIS) < 100)
				setControllerVersion("V3");

			// update verbose mode
			setTestMode(getTestMode());

			// update All Widgets with new values
			updateDacWidgets();

			_layout.updateWidgetValues();
		}

		updateTitle();
	}

	/**
	 * Keeps one signed integer and lets widgets edit it whole or by its low byte, which is the
	 * remainder after the multiples of 256.
	 */
	public class ZeroSet {
		private int _value = 0;

		public ZeroSet() {
		}

		public void setHighLowByte(int zeroValue) {
			_value = zeroValue;
			_layout.updateWidgetValues();
		}

		public int getHighLowByte() {
			return _value;
		}

		/**
		 * Keeps the multiple of 256 and replaces the remainder, mirrored for negative values. With
		 * 300, setLowByte(44) gives 256 + 44 = 300. With -300, -300 / 256 * 256 is -256, and
		 * setLowByte(211) gives -256 - (255 - 211) = -300.
		 */
		public void setLowByte(int lo) {
			if (_value < 0)
				_value = _value / 256 * 256 - (255 - lo);
			else
				_value = _value / 256 * 256 + lo;

			_layout.updateWidgetValues();
		}

		/**
		 * Inverse of setLowByte: 300 gives 300 % 256 = 44, and -300 gives 255 + (-44) = 211, so
		 * writing back the low byte that was read restores the same value.
		 */
		public int getLowByte() {
			if (_value < 0)
				return 255 + (_value % 256);
			else
				return (_value % 256);
		}

		public String getValue() {
			return "" + _value;
		}

		public void setValue(String value) {
			throw new UnsupportedOperationException();
		}
	}

	public final void consumeData(byte[] data) {
		// setParameters updates Swing widgets, so calls from other threads are refused with an
		// IllegalStateException.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("must be called from AWT thread");

		try {
			BeamiConfiguration cfg;
			// With no data, a fresh configuration is shown, and the controller copy and change
			// flag stay as they were. Received data also becomes the new controller copy and
			// resets the flag before setParameters updates the title.
			if (data == null) {
				cfg = new BeamiConfiguration();
			} else {
				// parse received data
				cfg = new BeamiConfiguration(new ByteArrayInputStream(data));

				_controllerConfig = (BeamiConfiguration) cfg.clone();
				_valuesChanged = false;
			}

			setParameters(cfg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public MachineConfiguration[] getMachineConfigs() {
		return Config.getMachineConfigs();
	}

	public MachineConfiguration getMachineType() {
		return Config.getMachineType();
	}

	/**
	 * The new type is stored first because updateDacWidgets reads it back from Config.
	 */
	public void setMachineType(MachineConfiguration selected) {
		Config.setMachineType(selected);
		AxesControler.updateAxes();
		updateDacWidgets();
		_layout.updateWidgetValues();
	}

	public String getControllerVersion() {
		return _beamiVersion;
	}

	public void setControllerVersion(String version) {
		if ("V3".equals(version) || "V5".equals(version)) {
			// the same version again would insert the internal relay entry a second time
			if (version.equals(_beamiVersion))
				return;
			_beamiVersion = version;
			updateVersionSpecificWidgets();
			updateTitle();
			_layout.updateWidgetValues();
		} else
			throw new IllegalArgumentException("version must be V3 or V5");
	}

	/**
	 * Assigns the correct output (map the button) to the command layer output
	 * out_xx and vice versa.
	 */
	public String getOutput(String cmdLayerOut) {
		// Reverse of setOutput: "-1" shows as the off entry, the V3 internal codes "10" and "11"
		// show as the internal entry, and any other stored value, including "100", shows as the
		// number itself.
		String btValue = Config.getProperty(cmdLayerOut);
		if ("-1".equals(btValue))
			return RELAIS_OFF;

		// internal relay
		if ("10".equals(btValue) || "11".equals(btValue)) {
			btValue = RELAIS_INTERN;
		}

		return btValue;
	}

	public void setOutput(String cmdLayerOut, String btRelaisButton) {
		int value;
		try {
			// Off gives -1. Internal gives 10 for the forward relay and 11 for the pump relay
			// under V3, and 100 otherwise. A number must lie in 100 to 199. Text that is not a
			// number, or a number outside that range, falls back to 100 through the catch below.
			if (RELAIS_OFF.equals(btRelaisButton)) {
				value = RELAIS_OFF_VALUE;
			} else if (RELAIS_INTERN.equals(btRelaisButton)) {
				value = 100;
				if ("V3".equals(_beamiVersion)) {
					if (PROP_MOTOR_RELAIS.equals(cmdLayerOut))
						value = 10;
					else if (PROP_PUMP_RELAIS.equals(cmdLayerOut))
						value = 11;
				}
			} else {
				value = Integer.parseInt(btRelaisButton);
				if (value < 100 || value >= 200)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			value = 100;
		}

		Config.setProperty(cmdLayerOut, "" + value);
	}

	public void setTestMode(boolean flag) {
		// propagate to/from BEAMI controller via config class
		Config.setTestMode(flag);

		// update layout depending on this flag
		_layout.getComponent("yInverse").setEnabled(!flag);
		_layout.getComponent("referenceDrive").setEnabled(!flag);
	}

	public boolean getTestMode() {
		// flag holds the value
		return Config.getTestMode();
	}

	public String getReferenceSwitchesRowLabel(int row) {
		// Rows other than 0 and 1 are refused before the ReferenceSwitches array is indexed.
		if (row != 0 && row != 1)
			throw new IllegalArgumentException(
					"row number must be 0 or 1 is: " + row);

		return _provider.translate(Config.ReferenceSwitches[row].getLabel(0));
	}

	public String getLicenseMismatch() {
		// Returns an empty string when there is nothing to report, and the translated mismatch
		// message otherwise.
		int sn = _provider.getControllerInfo().getSerialNumber();
		if (sn < 0)
			return ""; // no serial number to check
		if (Config.licenseMatchesSerial(sn))
			return ""; // ok
		return _provider.translate(MSG_LICENSE_MISMATH);
	}

	public void downloadParameters() {
		new LoadDialog(this, _provider.translate(TITLE_DOWNLOAD_PARAMS),
				_provider, this).loadData("P", -1);
	}

	public void uploadParameters() {
		// Sends the current Config, including edits not yet saved.
		new StoreDialog(this, _provider.translate(TITLE_UPLOAD_PARAMS),
				_provider, this).storeParameters(Config);
	}

	public void load() throws IOException {
		JFileChooser fc = new JFileChooser(_provider
				.getStoredDir(PROP_PARAMETER_DIR));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int status = fc.showOpenDialog(this);
		if (status != JFileChooser.APPROVE_OPTION) {
			return; // canceled
		}

		File f = fc.getSelectedFile();
		// The folder is remembered before reading, so it is kept even when reading the file fails.
		_provider.setStoredDir(PROP_PARAMETER_DIR, f.getParentFile());

		System.out.println("Reading parameters from file: " + f.getName());

		updateParameters(f);
	}

	public void store() throws IOException {
		JFileChooser fc = new JFileChooser(_provider
				.getStoredDir(PROP_PARAMETER_DIR));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int status = fc.showSaveDialog(this);
		if (status != JFileChooser.APPROVE_OPTION) {
			return; // canceled
		}

		File f = fc.getSelectedFile();
		_provider.setStoredDir(PROP_PARAMETER_DIR, f.getParentFile());

		System.out.println("Writing parameters to file: " + f.getName());

		// Closing in finally releases the file even when writeValues throws; saving does not clear
		// the change flag.
		FileOutputStream out = new FileOutputStream(f);
		try {
			Config.writeValues(out);
			out.flush();
		} finally {
			out.close();
		}
	}

	public void abort() {
		dispose();
	}

	/**
	 * After the layout is reloaded, the relay lists and version visibility are rebuilt in the same
	 * order as in the constructor.
	 */
	public void reloadLayout() {
		super.reloadLayout();
		setDefaultValues();
		updateVersionSpecificWidgets();
	}

	public void close() {
		if (hasChanges()) {
			String msg = _provider.translate(MSG_DISCARD_PARAM_CHANGES);
			String title = _provider.translate(TITLE_UNSAVED_PARAMETER);
			int response = JOptionPane.showConfirmDialog(this, msg, title,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			// Only an explicit No keeps the window open; Yes, or closing the dialog, discards the
			// changes and disposes the window.
			if (response == JOptionPane.NO_OPTION) {
				return;
			}
		}

		dispose();
	}

	public boolean hasChanges() {
		return _valuesChanged;
	}

	// interface DropTargetListener //////////////////////////////////////

	public void dragEnter(DropTargetDragEvent dtde) {
		// Focus moves to the window while a drag is over it and on to the next component when the
		// drag leaves.
		_dropComponent.requestFocus();
	}

	public void dragExit(DropTargetEvent dte) {
		_dropComponent.transferFocus();
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	public void drop(DropTargetDropEvent dtde) {
		Transferable transferable = dtde.getTransferable();
		// Only file lists are accepted; any other offer is rejected after its flavors are printed
		// to standard error.
		if (!transferable
				.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			System.err.println("** drop can not be accessed as file list");

			for (int i = 0; i < flavors.length; i++) {
				System.err.println("  >" + flavors[i]);
			}

			dtde.rejectDrop();
			return;
		}

		try {
			dtde.acceptDrop(dtde.getDropAction());
			List files = (List) transferable
					.getTransferData(DataFlavor.javaFileListFlavor);
			// Files are applied one after another, each starting from the configuration the
			// previous one left. An IOException stops the loop, keeps the files already applied
			// and reports the drop as failed.
			for (int i = 0; i < files.size(); i++) {
				updateParameters((File) files.get(i));
			}
			dtde.dropComplete(true);
		} catch (UnsupportedFlavorException e) {
			System.err
					.println("** drop failed: can not be accessed as file list");
			dtde.dropComplete(false);
		} catch (IOException e) {
			System.err.println("** drop failed: IOException! " + e.getMessage());
			dtde.dropComplete(false);
		}
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
}
