/*
 * Builds the main window, creates its files manager and titles it from the controller's info. Each
 * property change refreshes the title. A controller change with a new serial number refreshes the
 * window's widget values. It then either clears the file data (negative serial) or fetches the
 * file list. Most other methods forward to the controller. Closing asks the controller to quit,
 * and a close reached during that quit goes to the superclass.
 */
import java.beans.PropertyChangeEvent;
import java.util.Vector;

/**
 * Description:  Represents the main window of the BeamiDevTool. This is the entry
 * point for all sub-windows. It also holds the file manager.<br>
 *
 */

public class MainWindow extends AbstractWindow implements GUIConstants
{
	private static final boolean DEBUG = false;

	public final FilesManager FileMgr;
	private AppController _provider;
	private boolean _closing = false;

	/**
	 * Constructor.
	 *
	 * @param controller The event handler
	 */

	public MainWindow(AppController controller)
	{
		super(AppController.translate(MSG_NO_CONNECTION));

		_provider = controller;
		FileMgr = new FilesManager(controller, this);

		//Layout:
		loadLayout("MainWindow.xml");
		pack();
		updateTitle();
	}





	public void propertyChange(PropertyChangeEvent event)
	{
		updateTitle();

		String propName = event.getPropertyName();
		Object newValue = event.getNewValue();
		Object oldValue = event.getOldValue();

		if(PROPERTY_CONTROLLER.equals(propName))
		{
			// Equal values need no refresh. Both values are cast to ControllerInfo without a null
			// check.
			if(newValue.equals(oldValue)) return;

			_layout.updateWidgetValues();

			int s = ((ControllerInfo)newValue).getSerialNumber();
			if(((ControllerInfo)oldValue).getSerialNumber() != s)
			{
				// A negative serial number hands null to the file manager. Any other new serial
				// number fetches the list.
				if(s < 0)
				{
					FileMgr.consumeData(null);
				}
				else
				{
					FileMgr.fetchFileList();
				}
			}
		}
	}

	public String getStatusMessage()
	{
		return _provider.getStatusMessage();
	}


	private final void updateTitle()
	{
		ControllerInfo nfo = _provider.getControllerInfo();

		setTitle(
			_provider.translate(TITLE_MAIN, new String[] {"",nfo.getSerialNumberInfo(), nfo.getMachineTypeName(),nfo.getConfigDescription(), AppController.PROGRAM_VERSION})
		);
	}

	public void setPort(String str)
	{
		_provider.openCommunicationPort(str);
	}

	public String getPort()
	{
		return _provider.getPortName();
	}

	public Vector getAllPorts()
	{
		return _provider.getPortNames();
	}

	public void updatePorts()
	{
		_layout.updateWidgetValues();
	}

	public void showInfoWindow()
	{
		_provider.showInfoWindow();
	}

	public void showParameterWindow()
	{
		_provider.showParameterWindow();
	}

	public void showToolWindow()
	{
		_provider.showToolWindow();
	}

	public void showPortWindow()
	{
		_provider.showDebugWindow();
	}





	/**
	 * Asks the controller to quit; when called again while quitting,
	 * delegates to super.
	 */

	public void close()
	{
		if(_closing)
		{
			super.close();
		}
		else
		{
			// While quit() runs, a nested close() goes to super.close(). The finally block resets
			// the flag, so a quit that returns or throws leaves the window closable again.
			_closing = true;

			try
			{
				_provider.quit();
			}
			finally
			{
				_closing = false;
			}
		}
	}
}
