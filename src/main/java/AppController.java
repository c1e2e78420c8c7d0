import ch.ergon.lib.layout.EConstantLookupRegistry;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The AppController class is the central class that holds all global state
 * of the application.
 * 
 * <p> It keeps a {@link CommunicationPort} that holds the
 * communication channel to the AVR.
 * 
 */

public class AppController implements GUIConstants {
	private static boolean DEBUG = false;
	private static boolean DEBUG_PORTS = false;

	/**
	  * String <b>representation</b> of the current
	  * BeamIcon program version
	  */
	public static final String PROGRAM_VERSION = "0.99p";

	
	// INTERVALS FOR TIMEOUTS
	// Poll interval for reading controller status
	public static final int
		STATUS_POLL_INTERVAL = 5000,
		STATUS_INITIAL_SLEEP = 3000,
		STATUS_POLL_TIMEOUT = 5000;

	
	// Configuration properies
	public static final String PROPERTY_PORT      = "port",
		PROPERTY_BAUDRATE  = "baudRate",
		PROPERTY_LOG_FILE  = "log";
	
	/**
	 * The info window's key is only read; quit never writes it.
	 */
	private static final String 
		PROPERTY_MAIN_WBOUNDS  = "boundsMain",
		PROPERTY_PARAM_WBOUNDS = "boundsParameter",
		PROPERTY_TOOL_WBOUNDS  = "boundsTool",
		PROPERTY_DEBUG_WBOUNDS = "boundsDebug",
		PROPERTY_INFO_WBOUNDS  = "boundsInfo";

	//--------------------------------------------------------
	// FIELDS AND ATTRIBUTES OF THIS CLASS
	//------------------------------------------------------
	// POLLER OBJEKT, initialized in constructor
	private final StatusPoller   _statusPoller;
	
	//Global CONTROLLER Variables	
	public static final ControllerInfo CTRLINFO_NO_PORT =
	                     new ControllerInfo(-1, translate(SERIAL_NOT_CONNECTED));	
	/**
	 * These sentinels are compared by identity in getStatusMessage.
	 */
	public static final ControllerInfo CTRLINFO_ERROR   =
	                     new ControllerInfo(-2, translate(SERIAL_ERROR));	

	/**
	 * Written only on the AWT thread, because setControllerInfo re-posts calls that arrive from
	 * other threads.
	 */
	private ControllerInfo _controllerInfo = CTRLINFO_NO_PORT;
	private String 		   _serialInfo     = translate(SERIAL_NOT_CONNECTED);
	
	/**
	 * Loaded at startup, this properties points to various configuration
	 * options.
	 * 
	 * @see Configuration
	 */
	private AppConfiguration _config;
	/**
	 * A relative path, resolved against the working directory at startup.
	 */
	private static final File CONFIG_FILE =
							    new File("beamicon.config");

	/**
	 * Points to the current communication channel and is null if there is None.
	 * Must be handled only in synchronized blocks.
	 */
	private CommunicationPort _currentPort  = null;
	
	/**
	 * Name of the port where a connection is wanted. May be not valid
	 * or null.
	 */
	private String _requestedPort = null;
		
	/**
	 * Must be set to match the selected baudrate
	 * or connections will fail!
	 */
	private int    _baudRate      = -1;
	
	private AbstractWindow _mainWindow = null;
	private ParameterWindow _parameterWindow = null;
	private ToolWindow _toolWindow      = null;
	private AbstractWindow _debugWindow     = null,
			 _infoWindow      = null;
	

	/**
	 * Creates an AppController. Also creates and starts a poller thread that
	 * periodically reads the controller inforamtion block.
	 */
	public AppController() {
		// READ CONFIGURATION to _config variable
		try {
			// A missing file is a normal first start and gives the empty configuration. Other read
			// errors are printed and fall back to it as well.
			FileInputStream in =
					new FileInputStream(CONFIG_FILE);
			try {
				_config = new AppConfiguration(in);
			} finally {
				in.close();
			}
		} catch( FileNotFoundException fnfe) {
			_config  = AppConfiguration.getEmptyConfig();
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			_config  = AppConfiguration.getEmptyConfig();
		} 

		// open log file if required
		String logfile = _config.getProperty(PROPERTY_LOG_FILE);
		if(logfile != null && logfile.trim().length()>0) {
			try {
				File f = new File(logfile.trim());
				if(!f.exists() && !f.createNewFile()) {
					System.err.println("## can not create logfile "+f);
				}
				if(!f.canWrite()) {
					System.err.println("## can not write to logfile "+f);
				} else {
					PrintStream out = System.out;
					// From here on, both System.out and System.err go to the log file. The saved
					// original stdout only announces where the output went.
					PrintStream fOut = new PrintStream(new FileOutputStream(f));
					fOut.println("--- Starting session: "+new Date()+" ---");
					System.setErr(fOut);
					System.setOut(fOut);
					out.println("debug output redirected to "+f);
					// Logging also switches on the debug output of the streams and of the Ymodem
					// transfer.
					NBInputStream.DEBUG_RCV = true;
					Ymodem.DEBUG = true;
					CommunicationPort.DEBUG = true;
					DEBUG = true;
				}
			} catch( IOException ioe) {
				ioe.printStackTrace();
			}
		}
		

		//optain configured baudrate
		_baudRate = _config.getIntegerProperty(PROPERTY_BAUDRATE);
		_requestedPort = _config.getProperty(PROPERTY_PORT);
		// The poller thread starts inside the constructor. It first waits STATUS_INITIAL_SLEEP ms
		// so construction can finish before it touches this state.
		_statusPoller = new StatusPoller();
    	Thread pollerThread =
    	          new Thread(_statusPoller, "PortStatusPoller");
    	pollerThread.start();

		// set look and feel
    	try {
    		// An empty "LAF" value selects the platform look and feel. Any failure is ignored and
    		// the default look and feel stays.
    		String laf = _config.getProperty("LAF");
			if(laf==null || laf.trim().equals("")) {
				laf = UIManager.getSystemLookAndFeelClassName();
			}
    		UIManager.setLookAndFeel(laf);
    		System.out.println("using "+laf);
		} catch(Exception e) { }
	}

	//------------------------------------------------------
	// APPLICATION CONTROL
	//------------------------------------------------------
    public void storeConfig() {
	    try {
			FileOutputStream out = new
				FileOutputStream(CONFIG_FILE);
			try {
				_config.writeValues(out);
			} finally {
				out.close();
			}
	    } catch(IOException ioe) {
			System.err.println("** error storing configuration file");
			ioe.printStackTrace();
	    }
    }

	/**
	 * Stores program config data, closes all open communication
	 * channels and terminates the application.
	 */
	public void quit() {
		//close all windows
		//close in reverse order
		AbstractWindow[] wins = { _parameterWindow, _toolWindow,
		              _debugWindow, _mainWindow };
		// This array runs parallel to wins: entry i holds the bounds key of window i. The info
		// window is in neither list, so its bounds are not saved on quit.
		String[] winprops = { PROPERTY_PARAM_WBOUNDS, PROPERTY_TOOL_WBOUNDS,
		              PROPERTY_DEBUG_WBOUNDS,
		              PROPERTY_MAIN_WBOUNDS };
		for(int i=0; i<wins.length; i++) {
			// Stops at the first window that refuses to close. The configuration is then not
			// stored and the application keeps running, although windows earlier in the list are
			// already closed.
			if(!closeWindow(wins[i], winprops[i])) return;
		}
		
		//store config data
		storeConfig();

		//and exit!
		System.exit(0);
	}


	private boolean closeWindow( AbstractWindow frame, String prop ) {
		if(frame != null) {
			// Bounds are saved before closing, hidden windows included, so the last position is
			// kept.
			_config.setBoundsProperty(prop,
				frame.getBounds());
			if(frame.isVisible()) {				
				frame.close();
				// Still being visible after close() means the window refused to close.
				if(frame.isVisible()) return false;
			}				
		}
		return true;
	}


	//--------------------------------------------------------
	// FILE ACCESS, can be used to remember open/save directories
	//-------------------------------------------------------
	/**
	 * Requests the last activated file path for a <i>purpose</i>.
	 * Typically this is used to open the default dialog with the same
	 * directory that was last chosen. Returns user.dir if no
	 * previous store key was found.
	 */
	public File getStoredDir( String purposeKey ) {
		String fname = _config.getProperty(purposeKey);
		if(fname == null)
			fname = System.getProperty("user.dir");
		return new File(fname);
	}
	
	/**
	 * Remembers the last activated file path for a <i>purpose</i>.
	 */
	public void setStoredDir( String purposeKey, File directory) {
		_config.setProperty(purposeKey, directory.getAbsolutePath());
		// The choice is written to the file at once, so it survives even without a clean quit.
		storeConfig();
	}

	/**
	 * Returns a vector holding available serial ports
	 */
	public Vector getPortNames() {
		Vector v = new Vector();
		Enumeration e = CommPortIdentifier.getPortIdentifiers();
		while(e.hasMoreElements()) {
			CommPortIdentifier portId = 
				(CommPortIdentifier) e.nextElement();
			v.addElement(portId.getName());
			if(DEBUG_PORTS)
				System.out.println("CommPort "+portId.getName() + " type= "+portId.getPortType() + " inUse= "+portId.isCurrentlyOwned());
		}
		return v;
	}

	/**
	 * Returns the name of the current port or <code>null</code>
	 */
	public String getPortName() {
		// This is the requested port; it may not exist or may not be open yet.
		return _requestedPort;
	}

	/**
	 * Sets the portname, the current port must be closed
	 * and the connection attempt must be reinitiated.
	 */
	public void openCommunicationPort( String portname ) {
		if(DEBUG) System.out.println("AppController.openCommunicationPort "+portname);
		// Port switching is allowed on the AWT thread only.
		if(!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("must be called from AWT thread");
		
		final CommunicationPort oldPort;
		// Reading the old port and changing the request under one lock means that a poller open
		// still running for the old name is later rejected by setCommunicationPort.
		synchronized(this) {
			oldPort = getCommunicationPort();
			// Requesting the port that is already requested changes nothing, not even the
			// configuration.
			if(portname.equals(_requestedPort)) return;
			_requestedPort = portname;
		}
		// The old port is closed outside the lock. The poller is then woken so it opens the new
		// port without waiting a full interval.
		closeCommunicationPort(oldPort);
		_statusPoller.pollNow();
		//remember portname
		_config.setProperty(PROPERTY_PORT, portname);
		storeConfig();
	}

	/**
	 * Actually opens the communication port. No effect if communication port
	 * was previously opened. 
     * @return boolean returns true if port is open
	 */
	public boolean internalOpenCommunicationPort() {
		// The poller calls this on every cycle; an already open port makes it a cheap no-op.
		if(getCommunicationPort() != null)
			return true;
		
		final String portname;
		// Only the name is read under the lock. Opening the device runs unlocked, so the request
		// may change meanwhile.
		synchronized(this) {
			//attach to portname
			portname = _requestedPort;
		}
		
		if(DEBUG) System.out.println("AppController.internalOpenCommunicationPort "+portname);
		try {
			// 0. ENUMERATE SERIAL PORTS
			Enumeration e = CommPortIdentifier.getPortIdentifiers();
			// 1. GET SERIAL PORT
			CommPortIdentifier serportId = CommPortIdentifier.getPortIdentifier(portname);
			// setCommunicationPort ignores this port if portname is no longer the requested one.
			setCommunicationPort(new CommunicationPort(serportId, _baudRate), portname);
			//wake up poller
			_statusPoller.pollNow();
			return true;
		} catch( NoSuchPortException nspe ) {
			System.err.println(" ** no such port: '"+portname+"'");
		} catch( IOException ioe ) {
			System.err.println(" ** io exception");
			ioe.printStackTrace(System.err);
		}
		// On failure nothing is kept, and the poller retries on its next cycle.
		return false;
	}



	/**
	 * Closes the current communication port. The port will be marked closed
	 * even if an IOException occurs on closing to prevent
	 * future errors.
	 */
	private void closeCommunicationPort(CommunicationPort oldPort) {
		if(DEBUG) System.out.println("AppController.closeCommunicationPort "+oldPort);
		synchronized(this) {
			// The port is detached only if it is still the current one, so a newer port installed
			// meanwhile survives.
			if(_currentPort == oldPort)
				_currentPort = null;
		}
		// With no port left, the windows are told NO_PORT. A null refPort skips the staleness
		// check.
		if(_currentPort == null)
		setControllerInfo(CTRLINFO_NO_PORT, null);
		if( oldPort != null ) {
			try {
				// The port is already detached, so a failing close only prints its stack trace.
				oldPort.close();
			} catch( IOException ioe ) {
				ioe.printStackTrace();
			}
		}
	}


	public CommunicationPort getCommunicationPort() {
		synchronized(this) {
			return _currentPort;
		}
	}
	
	private void setCommunicationPort(CommunicationPort port, String portName) {
		synchronized(this) {
			// Closes and discards a port that was opened for a name that is no longer requested.
			if(!portName.equals(_requestedPort)) {
				try {
					port.close();
				} catch( IOException ioe ) {
					ioe.printStackTrace();
				}
				return;
			}
			_currentPort = port;
		}
	}

	
	
	//------------------------------------------------------------------
	/**
	 * Returns the text that should be included in the <i>status line</i>
	 */
	public String getStatusMessage() {
		// Anything other than the two sentinels is treated as live controller data.
		if(_controllerInfo != CTRLINFO_NO_PORT
		   && _controllerInfo != CTRLINFO_ERROR ) {
			return translate(MSG_BEAMICON_STATUS,
							 new String[]
			                   { _controllerInfo.getFreeRam()+"",
 			                     _controllerInfo.getFreeFlash()+"" } );
		} else {
			return translate(MSG_NO_CONNECTION); }
	}

	/**
	 * Returns the current controller information
	 */
	public ControllerInfo getControllerInfo() {
		return _controllerInfo;
	}

	/**
	 * Updates controller info, verifies if update is wanted with given comm. port
	 * @param refPort may be compared to the one and only valid <code>CommunicationPort</code>
	 * 	  this is used to ensure, that an old value if not written into our variables
	 */
	private void setControllerInfo(final ControllerInfo info, final CommunicationPort refPort) {
		// Any thread may call this. The work is re-posted to the AWT thread, so _controllerInfo
		// and the window callbacks are touched only there.
		if(!SwingUtilities.isEventDispatchThread()) {
			// postpone on AWT thread
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				AppController.this.setControllerInfo(info,refPort); }});
			return;
		}

		// Drops results from a port that was replaced or closed after the poll started. A null
		// refPort always applies.
		if(refPort != null && refPort != this.getCommunicationPort())
			return;

		// Equal info fires no events, so an unchanged poll leaves the windows alone.
		if(info.equals(_controllerInfo))
			return;
		
		ControllerInfo oldInfo = _controllerInfo;
		_controllerInfo = info;
		// notify parties
		doSetControllerInfo(_mainWindow, oldInfo, info);
		doSetControllerInfo(_parameterWindow, oldInfo, info);
		doSetControllerInfo(_toolWindow, oldInfo, info);
		doSetControllerInfo(_debugWindow, oldInfo, info);
		doSetControllerInfo(_infoWindow, oldInfo, info);
	}

	private void doSetControllerInfo(AbstractWindow win, ControllerInfo oldInfo, ControllerInfo newInfo) {
		if(win != null) {
			// Windows recognise controller updates by the name PROPERTY_CONTROLLER; the event
			// source is this AppController.
			PropertyChangeEvent ev = new PropertyChangeEvent(
			    this, PROPERTY_CONTROLLER, oldInfo, newInfo); 
			win.propertyChange(ev);
		}
	}
	
	//--------------------------------------------------------
	// WINDOWS TO SHOW
	//-------------------------------------------------------
	public void showMainWindow() {
		// Each window is created on its first show and then reused. Saved bounds apply only at
		// creation.
		if(_mainWindow == null) {
			_mainWindow = new MainWindow(this);
			setWindowBounds(_mainWindow, PROPERTY_MAIN_WBOUNDS);
		}
		_mainWindow.setVisible(true);
	}
	
	public void showInfoWindow() {
		if(_infoWindow == null) {
			_infoWindow = new InfoWindow(this);
			setWindowBounds(_infoWindow, PROPERTY_INFO_WBOUNDS);
		}
		_infoWindow.setVisible(true);
	}


	public void showParameterWindow() {
		if(_parameterWindow == null) {
			_parameterWindow = new ParameterWindow(this);
			setWindowBounds(_parameterWindow, PROPERTY_PARAM_WBOUNDS);
		}
		_parameterWindow.setVisible(true);
		// Parameters are downloaded again on every show, not only the first.
		_parameterWindow.downloadParameters();
	}



	public void showToolWindow() {
		if(_toolWindow == null) {
			_toolWindow = new ToolWindow(this);
			setWindowBounds(_toolWindow, PROPERTY_TOOL_WBOUNDS);
		}
		_toolWindow.setVisible(true);
		// Tools are downloaded again on every show, not only the first.
		_toolWindow.downloadTools();
	}


	public void showDebugWindow() {
		if(_debugWindow == null) {
			_debugWindow = new PortWindow(this);
			setWindowBounds(_debugWindow, PROPERTY_DEBUG_WBOUNDS);
		}
		_debugWindow.setVisible(true);
	}


	private void setWindowBounds(AbstractWindow win, String propkey) {
		Rectangle bounds = _config.getBoundsProperty(propkey);
		// Without stored bounds the window is centered, and a frame without a parent is centered
		// on the screen.
		if(bounds != null)
			win.setBounds(bounds);
		else
			win.centerToParent();
	}


	//--------------------------------------------------------
	// GLOBAL TRANSLATOR FACILITY
	//-------------------------------------------------------
	/**
	  * Resolves a string identifier to an according label in the current
	  * system language. An identifier <code>key</code> is resolved as specified
	  * in <code>EConstantLookupRegistry.resolve(key)</code>.
	  *
	  * @param key the decoded string identifier
	  * @return the encoded string, or <code>key</code> if key could not be resolved
	  */
	public static final String translate(String key) {
		// Unknown keys come back unchanged, so a missing translation shows the key itself. This
		// also runs during class initialisation for the CTRLINFO constants.
		String tr = (String)EConstantLookupRegistry.resolve(key);
		if(tr == null) tr = key;
		return tr;
	}

	/**
	 * Resolves a string identifier to an according label in the current
	 * system language and passes its contents to 
	 * <code>EConstantLookupRegistry.resolveString(key, {param})</code> to fill
	 * a single placeholder with a given string.
	 *
     * @param key the identifier
     * @param param substitution value for <code>{0}</code>
     * @return resolved and substituted string value
     * 
     * @see AppController#translate(String)
	 */
	public static final String translate(String key, String param) {
		String tr = EConstantLookupRegistry.resolveString(key, new String[] { param });
		if(tr == null) tr = key;
		return tr;
	}



	/**
	 * Resolves a string identifier to an according label in the current
	 * system language and passes its contents to 
	 * <code>EConstantLookupRegistry.resolveString()</code> to fill
	 * the placeholders <code>{0}..{n}</code> with given 
	 * string values.
	 *
     * @param key identifier
     * @param params array of substitution values for <code>{0}..{n}</code>
     * @return resolved and substituted string value, or <code>key</code> 
     * if it cannot be resolved
     * 
     * @see AppController#translate(String)
	 */
	public final String translate(String key, String[] params) {
		// Unlike the other two overloads, this one is an instance method and needs an
		// AppController.
		String tr = EConstantLookupRegistry.resolveString(key, params);
		if(tr == null) tr = key;
		return tr;
	}


	
	
	/* ####################################################################
	 *  INTERNAL HELPER CLASSES AND METHODS
	 **#################################################################### */
	class StatusPoller implements Runnable {
		private StatusPoller() {}

		public void run() {
			try {
				//wait initially until AppController is readily constructed
				synchronized(this) {
					// Waits up to STATUS_INITIAL_SLEEP ms; an earlier pollNow ends the wait
					// sooner.
					wait(STATUS_INITIAL_SLEEP);
				}
				
				while(true) {
					// try/catch here ensures the loop
					try {
						doOpenPort();
						doPollStatus();
					} catch( Exception e ) {
						e.printStackTrace(); 
					}
					synchronized(this) {
						// pollNow's notify cuts this wait short.
						wait(STATUS_POLL_INTERVAL);
					}
				}
			} catch(InterruptedException ie) {
				// Interruption is the only exit from the loop; after it, the poller stops for
				// good.
				System.err.println("** status poller was interrupted"); }
		}


		public void pollNow() {
			synchronized(this) {
				this.notify();
			}
		}
		
		/**
		 * Opens the port if it is not already open.
		 */
		private void doOpenPort() {
			if(DEBUG) System.out.println("StatusPoller.doOpenPort");
			internalOpenCommunicationPort();
		}

		
		/**
		 * Sends a request for the controller info structure. If a port
		 * busy condition occurs the status update is simply skipped. 
		 */
		private void doPollStatus() {
			if(DEBUG) System.out.println("StatusPoller.doPollStatus");
			CommunicationPort port = getCommunicationPort();
			// A busy port skips this cycle and keeps the last reported info.
			try {
				ControllerInfo info;
				if(port != null) {
					//communicate with controller
					info = port.getControllerInfo(
							STATUS_POLL_TIMEOUT);
					setControllerInfo(info, port);
				} else {
					setControllerInfo(CTRLINFO_NO_PORT, port);
				}
			} catch (CommunicationPort.PortBusyException pbe) {

			} catch(Exception e) {
				if(DEBUG) {
					System.out.println("** IOException in StatusPoller"); 
					e.printStackTrace(); }
				// Any other failure reports ERROR and then drops the port, so the next cycle
				// reopens it.
				setControllerInfo(CTRLINFO_ERROR, port);
				closeCommunicationPort(port);
			} 			
		}

	}
	
	
	/**
	 * Replaces the window's menu bar with a single File menu.
	 */
	private void attachMenus(AbstractWindow w) {
		JMenuBar menuBar;
		JMenu menu;
		JMenuItem menuItem;
		//Create the menu bar.
		menuBar = new JMenuBar();
		//Build the first menu.
		menu = new JMenu(translate("MENU_FILE"));
			menu.setMnemonic(KeyEvent.VK_A);
			menu.getAccessibleContext().setAccessibleDescription(
				"The only menu in this program that has menu items");
			menuBar.add(menu);
			//a group of JMenuItems
			menuItem = new JMenuItem("A text-only menu item", KeyEvent.VK_T);
			menuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_1, ActionEvent.ALT_MASK));
			menuItem.getAccessibleContext().setAccessibleDescription(
				"This doesn't really do anything");
			menu.add(menuItem);
		w.setJMenuBar(menuBar);
	}
	
}
