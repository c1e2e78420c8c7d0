/*
 * Dialog that shows progress while a background worker deletes files over the communication port
 * one at a time. Afterwards the worker lists the directory and passes that listing to the data
 * sink. The worker reports back through the ProgressIndicator methods, which update the two layout
 * widgets, hand over the result or close the dialog. Without an open port the sink gets null at
 * once and the dialog is not shown.
 */
import java.io.IOException;

public class DeleteDialog extends AbstractDialog implements ProgressIndicator, GUIConstants {
	private static final boolean DEBUG = false;
	
	private AppController _provider;
	private DataSink _dataSink;
	private AsyncDeleter _dataFetcher;
	
	public DeleteDialog(AbstractWindow owner,String title, AppController provider, DataSink sink) {
		super(owner,title);
		_provider = provider;
		_dataSink = sink;
		
		loadLayout("DeleteDialog.xml");
		pack();
		setResizable(false);
		centerToParent();
	}
	
	public void deleteFiles(FileDescriptor[] files, int timeoutMillis) {
		CommunicationPort port = _provider.getCommunicationPort();
		if (port == null) {
			System.out.println("** no open port");
			_dataSink.consumeData(null);
		} else {
			_dataFetcher = new AsyncDeleter(port, this,files, timeoutMillis, _provider);
			// The worker starts before the dialog is shown, so early progress calls may arrive
			// before it is visible.
			new Thread(_dataFetcher).start();
			setVisible(true);
		}
	}
	
	public void abort() {
		// A running worker is only asked to stop; the dialog is disposed here only when nothing is
		// running.
		if (_dataFetcher != null && _dataFetcher.isAlive()) {
			_dataFetcher.abort();
		} else {
			dispose();
		}
		_dataFetcher = null;
	}
	
	public boolean requiresAWTSynchronization() {
		return true;
	}
	
	public void updateProgress(String status,int percentage) {
		// A percentage of -1 leaves the bar as it is, and a null status leaves the message as it
		// is; doWork uses each to update only one of the two.
		if (percentage != -1) {
			_layout.setWidgetValue("progressIndicator", new Integer(percentage));
		}
		if (status != null) {
			_layout.setWidgetValue("progressMessage", _provider.translate(status));
		}	
	}
	
	public void finished(Object result) {
		// Assumes the worker's result is a byte array, namely the output of the final "L" command.
		_dataSink.consumeData((byte[]) result);
		dispose();
	}
	
	public void failed(String errorMessage, Exception e) {
		// Shows the exception text and resets the bar to 0, but leaves the dialog open.
		updateProgress(e.getMessage(), 0);
		e.printStackTrace();
	}
	
	public void aborted() {
		dispose();
	}

    private static class AsyncDeleter extends CommPortWorker {

        private FileDescriptor[] _files;
        private int _timeout = 5000;
        private AppController _translator;

        public AsyncDeleter(CommunicationPort port, ProgressIndicator indicator,FileDescriptor[] files, int timeout, AppController provider) {
            super(port, indicator);
            _translator = provider;
            // Copies the array so that later changes to the caller's array do not alter the list
            // of files to delete.
            _files = files.clone();
            // -1 keeps the 5000 ms default command timeout.
            if (timeout != -1) {
                _timeout = timeout;
            }
        }

        public Object doWork(CommunicationPort port, ProgressIndicator indicator) throws IOException {
            for (int i = 0; i < _files.length; i++) {
                String name = _files[i].path +'/'+_files[i].name;
                String command = "D " + name;
                indicator.updateProgress(_translator.translate(MSG_DELETING_FILE, name), -1);
                port.executeCommand(null, command, this._timeout);
                // The wait for the prompt uses a fixed 15000 ms, whatever command timeout was
                // given.
                port.waitForPrompt(15000);
                // Multiplying before dividing keeps the percentage exact enough; with 4 files, the
                // third deletion gives 100*3/4 = 75.
                indicator.updateProgress(null,(100*(i+1))/_files.length);
            }
            return port.executeCommand(indicator, "L", this._timeout);
        }
    }
}
