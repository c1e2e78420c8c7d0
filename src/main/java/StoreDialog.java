import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A modal dialog which stores the given data into the beamicon controller.
 * The data might be given directly or as a filename which contents is
 * uploaded into the device.
 * 
 * Remember that this implementation has to be synchronized with the AWT thread (@see AbstractDialog).
 */
public class StoreDialog
	extends AbstractDialog
	implements ProgressIndicator, GUIConstants
{
	/** Debug flag. */
	private static final boolean DEBUG = false;

	/** Controller for this application. */
	private AppController _provider;
	/** Data sink. */
	private DataSink _dataSink;
	/** Asynchronously initiated worker. */
	private CommPortWorker _worker;

	/**
	 * Create a new dialog.
	 * 
	 * @param fr				the parent frame
	 * @param title				the title of the dialog
	 * @param provider			the communication port provider
	 * @param dataSink			the data sink
	 */
	public StoreDialog(AbstractWindow fr, String title, AppController provider, DataSink dataSink)
	{
		super(fr, title);
		_provider = provider;
		_dataSink = dataSink;

		loadLayout("StoreDialog.xml");
		pack();
		setResizable(false);
		centerToParent();
	}

	/**
	 * Store the parameters using the given configuration.
	 * 
	 * @param config			the configuration object
	 */
	public void storeParameters(final BeamiConfiguration config)
	{
		byte[] data;
		try
		{
			// 5000 is only the initial capacity; the buffer grows as needed.
			ByteArrayOutputStream bo = new ByteArrayOutputStream(5000);
			config.writeValues(bo);
			bo.flush();
			data = bo.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// On a serialization error nothing is sent and no dialog is shown.
			return;
		}

		// "Parameters.txt" names the object on the controller. The reply to "P" reaches the data
		// sink through finished.
		storeData(data, "Parameters.txt", "P");
	}

	/**
	 * Store the tools using the given tools array.
	 * 
	 * @param tools			the tools array
	 */
	public void storeTools(final Tool[] tools)
	{
		byte[] data;
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream(5000);
			Tool.storeTools(tools, bo);
			bo.flush();
			data = bo.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		storeData(data, "ToolList.txt", "T");
	}

	/**
	 * Store the given data into the controller under the given name.
	 * The upload runs in a worker thread while this dialog is shown.
	 * 
	 * @param data				the data to store
	 * @param name				name of the data object on the controller
	 * @param refetchCommand	command used to reload the values afterwards
	 */
	private void storeData(final byte[] data, String name, String refetchCommand)
	{
		CommunicationPort cp = _provider.getCommunicationPort();
		if (cp == null)
		{
			System.out.println("** no open port");
			return;
		}
		
		// The worker must start before setVisible, because showing this modal dialog blocks until
		// it is disposed.
		_worker = new AsyncDataStorer(cp, this, data, name, refetchCommand);
		new Thread(_worker).start();

		setVisible(true);
	}

	/**
	 * Store the contents of the given file into the controller using the
	 * given command name.
	 * 
	 * @param command			character command to use
	 * @param beamiconPath		path name on the BEAMICON
	 * @param file				the file to store
	 */
	public void storeFile(char command, String beamiconPath, File file)
	{
		CommunicationPort cp = _provider.getCommunicationPort();
		if (cp == null)
		{
			System.out.println("** no open port");
			return;
		}

		_worker = new AsyncFileStorer(cp, this, command, beamiconPath, file);
		new Thread(_worker).start();

		// Only file uploads set this info text; storeData leaves it unchanged.
		_layout.setWidgetValue("info", AppController.translate(MSG_STORING_FILE, file.getName()));

		setVisible(true);
	}

	// -----------------------------------------------------------------------
	// ProgressIndicator Implementation
	// -----------------------------------------------------------------------

	/**
	 * Abort action.
	 */
	public void abort()
	{
		// While the worker runs, abort only signals it; the dialog closes later through aborted or
		// finished. _worker is cleared either way, so a second abort disposes at once.
		if (_worker != null && _worker.isAlive())
			_worker.abort();
		else
		{
			// worker has finished -> terminate dialog immediately
			dispose();
		}
		_worker = null;
	}

	/*
	 * @see ProgressIndicator#requiresAWTSynchronization()
	 */
	public boolean requiresAWTSynchronization()
	{
		return true;
	}

	/*
	 * @see ProgressIndicator#updateProgress(String, int)
	 */
	public void updateProgress(String message, int progress)
	{
		// -1 leaves the progress bar unchanged, and a null message leaves the text unchanged.
		if (progress != -1)
			_layout.setWidgetValue("progressIndicator", new Integer(progress));
		if (message != null)
			_layout.setWidgetValue("progressMessage", AppController.translate(message));
	}

	/*
	 * @see ProgressIndicator#finished(Object)
	 */
	public void finished(Object result)
	{
		// The result is the reply of the refetch or "L" command and must be a byte[].
		if (result != null)
			_dataSink.consumeData((byte[]) result);

		dispose();
	}

	/*
	 * @see ProgressIndicator#failed(String, Exception)
	 */
	public void failed(String resourceId, Exception ex)
	{
		// @todo: adequate treatment in our dialog!
		updateProgress(ex.getMessage(), 0);
		// failed does not dispose, so the dialog stays open showing the error with progress reset
		// to 0.
		ex.printStackTrace();
	}

	/*
	 * @see ProgressIndicator#aborted()
	 */
	public void aborted()
	{
		dispose();
	}

	/**
	 * Asynchronous worker which stores the given data into the
	 * BEAMICONs ram.
	 */
	static class AsyncDataStorer extends CommPortWorker
	{
		/** Data to store. */
		private byte[] _data;
		/** Name of the data object. */
		private String _name;
		/** Command to use for refetching the values. */
		private String _refetchCommand;
		/** The dialog which initiated this worker. */
		final StoreDialog _initiator;

		/**
		 * Create a new asynchronous worker.
		 *
		 * @param cp				the communication port
		 * @param initiator			the component which initiated this worker.
		 * @param data				the data to store
		 * @param name				name of the data object
		 * @param refetchCommand	command to use for refetching the values
		 */
		public AsyncDataStorer(CommunicationPort cp, ProgressIndicator initiator, byte[] data, String name, String refetchCommand)
		{
			super(cp, initiator);

			this._initiator = (StoreDialog)initiator;
			this._data = data;
			this._name = name;
			this._refetchCommand = refetchCommand;
		}

		/**
		 * Override this function to supply the worker implementation.
		 * 
		 * @param cp				the communication port to use
		 * @param pi				the progress indicator to use
		 * @return any kind of data object
		 */
		public Object doWork(CommunicationPort cp, ProgressIndicator pi) throws IOException
		{
			// The upload runs first; only after it succeeds are the values reloaded, with progress
			// set to 95.
			cp.uploadData(pi, 'U', _name, _data);

			pi.updateProgress(MSG_RELOADING_VALUES, 95);
			return cp.executeCommand(pi, _refetchCommand, 3000);
		}
	}

	/**
	 * Asynchronous worker which stores the given file into the BEAMICON.
	 */
	private static class AsyncFileStorer extends CommPortWorker
	{
		/** The command to use. */
		private char _command;
		/** The data file to use. */
		private File _dataFile;
		/** Path name on the BEAMICON. */
		private String _beamiconPath;

		/**
		 * Create a new asynchronous worker.
		 * 
		 * @param cp				the communication port
		 * @param initiator			the component which initiated this worker.
		 * @param command			the command to use
		 * @param beamiconPath		path name on the BEAMICON
		 * @param file				the data file to use
		 */
		public AsyncFileStorer(CommunicationPort cp, ProgressIndicator initiator, char command, String beamiconPath, File file)
		{
			super(cp, initiator);

			_command = command;
			_beamiconPath = beamiconPath;
			_dataFile = file;
		}

		/**
		 * Override this function to supply the worker implementation.
		 * 
		 * @param cp				the communication port to use
		 * @param pi				the progress indicator to use
		 * @return any kind of data object
		 */
		public Object doWork(CommunicationPort cp, ProgressIndicator pi)
			throws IOException
		{
			cp.uploadFile(pi, _command, _beamiconPath, _dataFile);

			pi.updateProgress(MSG_LOADING_FILELIST, 95);
			// The file list reply is returned as the result and handed to the data sink.
			return cp.executeCommand(pi, "L", 3000);
		}
	}
}
