/*
 * Lists the serial ports found by the comm library and opens the one the user selected through the
 * application controller. Commands, file uploads and update files are sent over the controller's
 * communication port. Replies are split into lines and printed to standard output. As a
 * ProgressIndicator, the window shows the percentage and translated messages of running transfers
 * in its layout, with a fixed word for finish, failure and abort, and asks for these callbacks on
 * the AWT thread. A nested class holds a signed value edited whole or by its low byte.
 */
import gnu.io.CommPortIdentifier;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Window to select and open the communication port and to send commands
 * and files over it.
 *  
 */
public class PortWindow extends AbstractWindow implements ProgressIndicator,
		GUIConstants {

	private static final boolean DEBUG = false;

	/** timeout to wait for CD line when opening the port (0= wait manually) */
	public static final int OPEN_TIMEOUT = 0;

	/**  timeout (ms) for receive operations */
	public static final int RECEIVE_TIMEOUT = 50;

	/** widgets */

	public JComboBox portComboBox;

	public JTextField cmd;

	private AppController _provider;

	private String _selectedPort = "";

	public PortWindow(AppController controller) {
		super("PortWindow");

		_provider = controller;

		loadLayout("PortWindow.xml");

		pack();

		// The box is cleared first, so it holds exactly the ports the comm library reports; each
		// port's type and ownership are printed as it is added.
		portComboBox.removeAllItems();
		Enumeration e = CommPortIdentifier.getPortIdentifiers();
		while (e.hasMoreElements()) {
			CommPortIdentifier p = (CommPortIdentifier) e.nextElement();

			portComboBox.addItem(p.getName());

			System.out.println("CommPort " + p.getName() + " type= "
					+ p.getPortType() + " inUse= " + p.isCurrentlyOwned());
		}
	}

	public void propertyChange(PropertyChangeEvent e) {
	}

	public void getData() throws IOException {
		byte[] s = _provider.getCommunicationPort().getData(this, 200, false);
		String[] lines = CommunicationPort.splitLines(s);
		for (int i = 0; i < lines.length; i++) {
			System.out.println(lines[i]);
		}
	}

	public void getDataLoop() throws IOException {
		CommunicationPort port = _provider.getCommunicationPort();
		// A busy port is retried at once and the received data is not used; the loop ends only
		// when getData throws some other exception.
		while (true) {
			try {
				port.getData(this, 200, false);
			} catch (CommunicationPort.PortBusyException e) {
			}
		}
	}

	public void sendCommand() throws IOException {
		System.out.println("PortWindow.sendCommand");
		String command = cmd.getText();

		byte[] s = _provider.getCommunicationPort().executeCommand(this,
				command, 200);
		String[] lines = CommunicationPort.splitLines(s);
		for (int i = 0; i < lines.length; i++) {
			System.out.println(lines[i]);
		}
	}

	public void sendFileYmodem() throws IOException {
		File f = chooseFile();
		if (f == null) {
			return; // canceled
		}

		_provider.getCommunicationPort().uploadFile(this, 'U', "", f);
	}

	public void sendUpdateFile() throws IOException {
		File f = chooseFile();
		if (f == null) {
			return; // canceled
		}

		_provider.getCommunicationPort().sendUpdateFile(this, f);
	}

	private File chooseFile() throws IOException {
		JFileChooser fc = new JFileChooser();
		int status = fc.showOpenDialog(this);
		if (status != JFileChooser.APPROVE_OPTION) {
			return null; // canceled
		}
		return fc.getSelectedFile();
	}

	public void setPort(String portName) {
		// Only stores the name; openPort uses it, and an empty name is passed on unchanged if none
		// was chosen.
		_selectedPort = portName;
	}

	public String getPort() {
		return _selectedPort;
	}

	public void openPort() throws IOException {
		System.out.println("PortWindow.openPort");

		// The port is opened by name and then through internalOpenCommunicationPort, in that
		// order.
		_provider.openCommunicationPort(_selectedPort);
		_provider.internalOpenCommunicationPort();
	}

	/**
	 * True asks the caller to deliver the progress callbacks on the AWT thread, since they write
	 * to layout widgets.
	 */
	public boolean requiresAWTSynchronization() {
		return true;
	}

	public void updateProgress(String message, int percentCompleted) {
		// a negative value means no progress value available
		if (percentCompleted >= 0)
			_layout.setWidgetValue("progressIndicator", new Integer(
					percentCompleted));

		if (message != null)
			_layout.setWidgetValue("progressMessage", _provider
					.translate(message));
	}

	/**
	 * finished, failed and aborted ignore their arguments and show a fixed, untranslated word.
	 */
	public void finished(Object returnData) {
		_layout.setWidgetValue("progressMessage", "FINISHED");
	}

	public void failed(String errorMessage, Exception e) {
		_layout.setWidgetValue("progressMessage", "FAILED");
	}

	public void aborted() {
		_layout.setWidgetValue("progressMessage", "ABORTED");
	}

	/**
	 * Same low-byte arithmetic as the ZeroSet in ParameterWindow, and each setter also refreshes
	 * the layout.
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
		 * For 300, setLowByte(44) keeps 256 and gives 300; for -300, it keeps -256, and
		 * setLowByte(211) gives -256 - 44 = -300.
		 */
		public void setLowByte(int lo) {
			if (_value < 0)
				_value = _value / 256 * 256 - (255 - lo);
			else
				_value = _value / 256 * 256 + lo;

			_layout.updateWidgetValues();
		}

		/**
		 * 300 reads back 44, and -300 reads back 255 + (-44) = 211, matching setLowByte.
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
}
