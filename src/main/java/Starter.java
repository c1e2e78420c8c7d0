import ch.ergon.lib.layout.EComponentRegistry;
import ch.ergon.lib.layout.EConstantLookupRegistry;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Command-line and GUI-based starter for this application.
 */
public class Starter
{
	/** Path to the RAM program directory. */
	public static final String PATH_RAM = "/ram/cncprg";
	/** Path to the ROM program directory. */
	public static final String PATH_ROM = "/rom/cncprg";
	/** Path to the macro ROM directory. */
	public static final String PATH_MACRO = "/rom/macro";
	/** Path to the execute (RAM) program directory. */
	public static final String PATH_EXEC = "/ram/cncprg";

	/** Interval between spool folder scans in milliseconds. */
	public static final int SPOOL_INTERVAL = 1000;

	/** Progress indicator used for logging. */
	private static ProgressIndicator _pi = new PSProgressIndicator(System.out);
	/** COM-port name. */
	private static String _port = null;
	/** Communication port to the BEAMICON. */
	private static CommunicationPort _cp = null;
	/** serial port baudrate requested by user */
	private static int _baudrate = 57600;

	/**
	 * Main method.
	 * 
	 * @param args		command-line arguments
	 */
	public static void main(String[] args)
	{
		// zero arguments -> show GUI
		if (args.length == 0)
		{
			// With no arguments only the GUI is started and main returns at once; the Swing event
			// thread keeps the process running, so exitOK is not reached on this path.
			showWindow();
			return;
		}

		// process command-line
		int n = 0;
		// Options run strictly left to right and act at once, so -port, -baudrate and -quiet must
		// come before the first option that talks to the device.
		while (n < args.length)
		{
			String name = args[n++];

			// -help / -h
			if ("-help".equals(name) || "-h".equals(name))
			{
				exitUsage(null);
			}

			// -quiet (progress indicator setup)
			else if ("-quiet".equals(name))
			{
				_pi = new PSProgressIndicator(new PrintStream(new ByteArrayOutputStream()));
			}

			// -port (COM-port name)
			else if ("-port".equals(name))
			{
				// The value is the next argument; a trailing -port with no value ends in an
				// ArrayIndexOutOfBoundsException.
				_port = args[n++];
			}

			// -baudrate (serial port baudrate)
			else if ("-baudrate".equals(name))
			{
				// Only these four rates are accepted. The rate is applied only when the port is
				// first opened, so a -baudrate after a device option has no effect.
				String brate = args[n++];
				if ("9600".equals(brate) || "19200".equals(brate)
						|| "38400".equals(brate) || "57600".equals(brate))
				{
					_baudrate = Integer.parseInt(brate);
				}
				else
				{
					exitUsage("illegal baudrate " + brate);
				}
			}

			// -u / -uram (upload files)
			else if ("-u".equals(name) || "-uram".equals(name))
			{
				// Consumes arguments up to the next one starting with "-", so a file name
				// beginning with "-" is taken as an option. Zero files is allowed and sends
				// nothing.
				while (n < args.length && !args[n].startsWith("-"))
				{
					sendDataFile(args[n++], 'U', PATH_RAM);
				}

			}

			// -urom (upload file into ROM)
			else if ("-urom".equals(name))
			{
				while (n < args.length && !args[n].startsWith("-"))
				{
					sendDataFile(args[n++], 'U', PATH_ROM);
				}
			}

			// -umacro (upload macro file into ROM)
			else if ("-umacro".equals(name))
			{
				while (n < args.length && !args[n].startsWith("-"))
				{
					sendDataFile(args[n++], 'M', PATH_MACRO);
				}
			}

			// -execute file... (execute file(s) in controller)
			else if ("-execute".equals(name))
			{
				while (n < args.length && !args[n].startsWith("-"))
				{
					sendDataFile(args[n++], 'Q', PATH_EXEC);
				}
			}

			// -info
			else if ("-info".equals(name))
			{
				ControllerInfo ci = null;
				try
				{
					// SPOOL_INTERVAL (1000 ms) also serves as the timeout of this request.
					ci = getCommunicationPort().getControllerInfo(SPOOL_INTERVAL);
				}
				catch (IOException e)
				{
					exitFail("error while fetching serial number " + e.getMessage());
				}
				// exitFail terminates the process, so ci is never null here.
				System.out.println();
				System.out.println("BEAMICON serial number: " + ci.getSerialNumber());
				System.out.println();
			}

			// -ufirmware file (upload new firmware)
			else if ("-ufirmware".equals(name))
			{
				sendFirmwareFile(args[n++]);
			}

			// -spool (spool files until terminated)
			else if ("-spool".equals(name))
			{
				// The spooler never returns normally, so options after -spool are never processed.
				spoolFromFolder(args[n++]);
			}

			// -sleep (useful for debugging purposes)
			else if ("-sleep".equals(name))
			{
				try
				{
					// Pauses the current thread for 30 s; an interrupt returns from main without
					// exitOK.
					Thread.sleep(30 * 1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}

			// -poll (exclusive debugging mode)
			else if ("-poll".equals(name))
			{
				// pollPort loops until an I/O error ends the process, so options after -poll are
				// never processed.
				pollPort();
			}

			// unknown command
			else
			{
				exitUsage("unknown parameter " + name);
			}
		}

		exitOK();
	}

	/**
	 * Terminate program because of wrong usage.
	 * 
	 * @param message		the problem message
	 */
	private static void exitUsage(String message)
	{
		if (message != null)
		{
			System.err.println();
			System.err.println("# " + message);
			System.err.println();
		}

		System.err.println(
			"Usage: beamicon [-quiet] -port COM-port "
			+ "[-baudrate 9600|19200|38400|57600] "
			+ "[-info] [-u file... | -uram file...] "
			+ "[-urom file...] [-umacro file...] [-execute file...] "
			+ "[-ufirmware file] [-spool spoolfolder] ");
		System.err.println("\t-quiet       do not display status messages");
		System.err.println("\t-port        specifies the serial port to use");
		System.err.println("\t-baudrate    specifies the baudrate to use (default 57600)");
		System.err.println("\t-info        prints the BEAMICON serial number");
		System.err.println("\t-u / -uram   uploads files into the beamicon RAM");
		System.err.println("\t-urom        uploads files into the beamicon ROM");
		System.err.println("\t-umacro      uploads macro files into the beamicon ROM");
		System.err.println("\t-execute     executes the given file in direct execution mode");
		System.err.println("\t-ufirmware   uploads the given firmware update file");

		// Usage errors and failures both exit with -1, so callers cannot tell them apart by exit
		// status.
		System.exit(-1);
	}

	/**
	 * Terminate program because of error.
	 * 
	 * @param message the error message
	 */
	private static void exitFail(String message)
	{
		System.err.println();
		System.err.println("# " + message);
		System.err.println();

		System.exit(-1);
	}

	/**
	 * Terminate program successfully.
	 */
	private static void exitOK()
	{
		System.exit(0);
	}

	/**
	 * Execute the given script command
	 * 
	 * @param command	the command to execute
	 * @return 			the result lines
	 */
	private static String[] executeCommand(String command)
	{
		try
		{
			return CommunicationPort.splitLines(getCommunicationPort().executeCommand(null, command, 1000));
		}
		catch (IOException e)
		{
			exitFail("error while executing command " + e.getMessage());
			// exitFail never returns; this return only satisfies the compiler.
			return null; // never reached
		}
	}

	/**
	 * Send the given file to the BEAMICON device.
	 * 
	 * @param fname			name of the file to send
	 * @param cmdLetter		upload command (U/M/Q)
	 * @param bpath			target path
	 */
	private static void sendDataFile(String fname, char cmdLetter, String bpath)
	{
		File f = new File(fname);

		// checkFile exits the process on a missing or unreadable file, so nothing is sent.
		checkFile(f, fname);

		try
		{
			getCommunicationPort().uploadFile(_pi, cmdLetter, bpath, f);

			_pi.finished(null);
		}
		catch (IOException e)
		{
			try
			{
				// After a failed upload, reads pending device output for up to 1000 ms. Errors
				// here are ignored, so the upload error is the one reported.
				getCommunicationPort().getData(_pi, 1000, false);
			}
			catch (IOException ignored)
			{
			}

			exitFail("error while sending file: " + e.getMessage());
		}
	}

	/**
	 * Send the given update firmware file to the BEAMICON device.
	 * 
	 * @param fname	name of the file to send
	 */
	private static void sendFirmwareFile(String fname)
	{
		File f = new File(fname);

		checkFile(f, fname);

		try
		{
			getCommunicationPort().sendUpdateFile(_pi, f);

			_pi.finished(null);
		}
		catch (IOException e)
		{
			exitFail("error while sending file: " + e.getMessage());
		}
	}

	/**
	 * Verify that the given file exists and is readable.
	 * 
	 * @param f			the file object
	 * @param fname		the file name as given by the user
	 */
	private static void checkFile(File f, String fname)
	{
		if (!f.exists())
		{
			exitUsage("file '" + fname + "' does not exist");
		}
		if (!f.canRead())
		{
			exitUsage("file '" + fname + "' is not readable");
		}
	}

	/**
	 * Cyclically poll the port.
	 * Used for debugging purposes.
	 */
	private static void pollPort()
	{
		try
		{
			CommunicationPort cp = getCommunicationPort();
			for (;;)
			{
				try
				{
					// Each read waits up to 200 ms. A busy port is retried immediately, without a
					// pause.
					String[] data = CommunicationPort.splitLines(cp.getData(null, 200, false));
					for (int i = 0; i < data.length; i++)
					{
						System.out.println(data[i]);
					}
				}
				catch (CommunicationPort.PortBusyException ignored)
				{
				}
			}
		}
		catch (IOException e)
		{
			exitFail("error while executing command " + e.getMessage());
		}
	}

	/**
	 * Run an endless loop which spools files from the given folder.
	 * The loop only exits if the process is terminated or interrupted.
	 * Port errors are reported and the loop continues after a pause.
	 * A busy port is skipped, so the spooler pauses while another
	 * connection to the device is open.
	 * 
	 * @param folder	the folder to process
	 */
	private static void spoolFromFolder(String folder)
	{
		File dir = new File(folder);
		if (!dir.isDirectory())
		{
			exitFail("'" + folder + "' is not a directory");
		}

		int nr = 0;
		char[] spinner = { '-', '/', '|', '\\' };
		// Holds only rejected entries, so each is reported once. It is cleared only when the
		// folder is empty, so a rejected name reappearing is reported again only after the folder
		// has been emptied.
		Hashtable seenFiles = new Hashtable();

		try
		{
			for (;;)
			{
				try
				{
					File[] files = dir.listFiles();
					if (files == null)
						throw new IOException("can not list " + dir);
					if (files.length == 0)
						seenFiles.clear();

					for (int i = 0; i < files.length; i++)
					{
						File f = files[i];
						if (checkSpoolFile(f, seenFiles))
						{
							System.out.println();
							System.out.println("spooling file " + f);
							// The port is opened only when a spoolable file exists. It is then
							// reused for the remaining files of this scan.
							CommunicationPort cp = getCommunicationPort(10000);
							cp.uploadFile(_pi, 'U', PATH_RAM, f);
							_pi.finished(null);
							// Deleted only after uploadFile returns normally; a failed upload
							// leaves the file for a later scan.
							f.delete();
						}
					}

					// Releases the port after every successful scan, so other connections can
					// reach the device between scans. It is skipped when an exception leaves the
					// block, so after an error the cached port stays open for the next scan.
					closeCommunicationPort();
				}
				catch (CommunicationPort.PortBusyException e)
				{
				}
				catch (NoSuchPortException e)
				{
					System.err.println("ERR: controller not found at port!");
					// A missing controller or I/O error pauses the spooler for 60 s. An interrupt
					// during this pause ends the process through exitOK.
					Thread.sleep(1000 * 60);
				}
				catch (IOException e)
				{
					System.err.println("ERR: " + e.getMessage());
					Thread.sleep(1000 * 60);
				}

				// The spinner advances one step per interval: nr 0→1→2→3→0 shows '/', '|', '\\',
				// '-'.
				nr = (nr + 1) % spinner.length;
				System.out.print("Waiting for files " + spinner[nr]);

				Thread.sleep(SPOOL_INTERVAL);
				// Carriage return makes the next status overwrite this line.
				System.out.print("\r");
			}
		}
		catch (InterruptedException e)
		{
			exitOK();
		}
	}

	/**
	 * Check if the given file is a spool file.
	 * 
	 * @param f				the file to check
	 * @param seenFiles		a table of all findings
	 * @return <code>true</code> if the file is a spool file.
	 */
	private static boolean checkSpoolFile(File f, Hashtable seenFiles)
	{
		// Computed before any put, so only the first sighting of a rejected entry prints a
		// message.
		boolean isNew = !seenFiles.containsKey(f);

		// directory -> ignore
		if (f.isDirectory())
		{
			if (isNew)
				System.err.println("spooler found directory: " + f + " (skipped)");
			seenFiles.put(f, f);
			return false;
		}

		// unreadable file -> ignore
		if (!f.canRead())
		{
			if (isNew)
				System.err.println("spooler cant read file: " + f + " (skipped)");
			seenFiles.put(f, f);
			return false;
		}

		// invalid file -> ignore
		if (!isDataFile(f))
		{
			if (isNew)
				System.err.println("spooler found invalid file: " + f + " (skipped)");
			seenFiles.put(f, f);
			return false;
		}

		// ok
		return true;
	}

	/**
	 * Check if the given file may be a spool file.
	 * 
	 * @param df	the file to check
	 * @return <code>true</code> if the file may be a spool file
	 */
	private static boolean isDataFile(File df)
	{
		try
		{
			LineNumberReader lr = new LineNumberReader(new FileReader(df));
			try
			{
				String line = null;

				// first look for the "%" descriptor
				for (;;)
				{
					line = lr.readLine();
					// The "%" line must be one of lines 1 to 20. After line 21 is read,
					// getLineNumber is 21 and the file is rejected.
					if (line == null || lr.getLineNumber() > 20)
						return false;

					if (line.trim().startsWith("%"))
						break;
				}

				// check all other lines
				for (;;)
				{
					line = lr.readLine();
					if (line == null)
						break;

					boolean labeled = false;
					// Blanks are skipped and an uppercase letter starts a label; a second
					// uppercase letter before any other char rejects the line, e.g. "GX1". The
					// first other char after a label ends the check of that line, so "G1X10"
					// passes. Chars before any label are ignored.
					for (int i = 0; i < line.length(); i++)
					{
						char c = line.charAt(i);
						if (c == '\t' || c == ' ')
							continue;

						// start of a label
						if (c >= 'A' && c <= 'Z')
						{
							if (labeled)
								return false;
							labeled = true;
						}
						else if (c == '(')
						{
							// remark: skip over brackets
							int x = line.indexOf(')', i);
							// A "(" without a ")" on the same line rejects the file.
							if (x == -1)
								return false;
							// The loop increment then steps past the ')'.
							i = x;
						}

						// first char of label value
						else if (labeled)
						{
							// remark: this condition never holds, so all chars are accepted
							if (c < '0' && c > '9')
								return false;
							break;
						}
					}
				}

				// seems ok
				return true;
			}
			finally
			{
				try
				{
					lr.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including failing to open the file, counts as an invalid file.
			return false;
		}
	}

	/**
	 * Return the communication port to use.
	 * 
	 * @return the port to use for communication
	 */
	private static CommunicationPort getCommunicationPort()
	{
		try
		{
			return getCommunicationPort(10000);
		}
		catch (NoSuchPortException e)
		{
			exitFail("COM-port " + _port + " unknown");
		}
		catch (IOException e)
		{
			exitFail("error while opening port " + _port + " " + e.getMessage());
		}

		return null;
	}

	/**
	 * Return the communication port to use.
	 * 
	 * @param timeout	timeout for opening the serial connection (currently unused)
	 * @return the port to use for communication
	 */
	private static CommunicationPort getCommunicationPort(int timeout)
		throws NoSuchPortException, IOException
	{
		if (_port == null)
		{
			// exitFail does not return, so no port is opened without a name.
			exitFail("COM-port must be specified before commands!");
		}

		if (_cp == null)
		{
			// The port is created once and cached in _cp; waitForPrompt always waits up to 10000
			// ms, whatever timeout is passed.
			CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(_port);
			_cp = new CommunicationPort(cpi, _baudrate);
			_cp.waitForPrompt(10000);
		}

		return _cp;
	}

	/**
	 * Close the communication port.
	 * After closing, waits 10 seconds before the port may be opened again.
	 */
	private static void closeCommunicationPort()
	{
		try
		{
			if (_cp != null)
			{
				_cp.close();
				try
				{
					Thread.sleep(10000);
				}
				catch (InterruptedException e)
				{
					// Restores the interrupt flag, so the spooler's next sleep throws
					// InterruptedException and ends the process.
					Thread.currentThread().interrupt();
				}
			}
			// If close throws, the process exits instead.
			_cp = null;
		}
		catch (IOException e)
		{
			exitFail("closing of port failed");
		}
	}

	/**
	 * Show GUI for this program.
	 */
	private static void showWindow()
	{
		// remove the ENTER key bindings of text and password fields
		JTextField tf = new JTextField();
		// getKeymap returns the keymap shared by text fields, so removing ENTER on these throwaway
		// fields affects every field created later.
		tf.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		JPasswordField pf = new JPasswordField();
		pf.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

		// configure our gui
		EComponentRegistry.addComponentFactory(new ComponentFactoryImpl());
		EConstantLookupRegistry.addConstantLookupTable(new PropertiesLookupTable("strings"));

		// create the main window on the AWT thread
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// The main window is built on the event dispatch thread.
				new AppController().showMainWindow();
			}
		});
	}
}
