import java.io.IOException;

/**
 * 
 * shows progress for receiving data from machine
 * receives data executing communication cmd manually
 * 
 * @widget progressMessage
 * @widget progressIndicator
 */
public class LoadDialog extends AbstractDialog implements ProgressIndicator {
  private final static boolean DEBUG = false;
  
  private AppController _provider;

  private DataSink _dataSink;
  private AsyncDataFetcher _dataFetcher;

  public LoadDialog(AbstractWindow parent, String title, AppController provider, DataSink dataSink) {
    super(parent, title);

    _provider = provider;
    _dataSink = dataSink;
    loadLayout("LoadDialog.xml");

    pack();
    setResizable(false);
    centerToParent();
  }

  /**
   * without an open port the data sink receives null
   */
  public void loadData(String cmd, int timeout) {
    // Without an open port the sink gets null at once and no dialog is shown.
    CommunicationPort port = _provider.getCommunicationPort();
    if (port == null) {
      System.out.println("** no open port");
      _dataSink.consumeData(null);
      return;
    }
    _dataFetcher = new AsyncDataFetcher(port, this, cmd, timeout);
    new Thread(_dataFetcher).start();
    setVisible(true);
  }

  /**
   * A running worker is asked to abort, and the dialog closes later through aborted. Otherwise it
   * closes now.
   */
  public void abort() {
    if (_dataFetcher != null && _dataFetcher.isAlive()) {
      _dataFetcher.abort();
    } else
      dispose();
    _dataFetcher = null;
  }

  /**
   * FilesManager.consumeData throws off the AWT thread, and finished passes results to such sinks.
   */
  public boolean requiresAWTSynchronization() {
    return true;
  }

  /**
   * @param step -1 keeps the current progress value
   */
  public void updateProgress(String message, int step) {
    if (step != -1)
      _layout.setWidgetValue("progressIndicator", new Integer(step));
    if (message != null)
      _layout.setWidgetValue("progressMessage", _provider.translate(message));
  }

  public void finished(Object result) {
    _dataSink.consumeData((byte[])result);
    dispose();
  }
  public void failed(String mssg, Exception ex) {
    // The dialog stays open, showing the error text with progress reset to 0.
    updateProgress(ex.getMessage(), 0);
    ex.printStackTrace();
  }
  public void aborted() {
    dispose();
  }

  /**
   * executes and processes cmd (sends cmd and beamicon client receives response)
   */
  static class AsyncDataFetcher extends CommPortWorker {
    private String _command;
    /**
     * Milliseconds, used when the caller passes -1.
     */
    private int _timeout = 5000;

    public AsyncDataFetcher(
      CommunicationPort port,
      ProgressIndicator indicator,
      String cmd,
      int timeout) {
      super(port, indicator);
      _command = cmd;
      // -1 keeps the default timeout
      if (timeout != -1)
        _timeout = timeout;
    }

    /**
     * loading data
     */
    public Object doWork(CommunicationPort port, ProgressIndicator indicator) throws IOException {
      return port.executeCommand(indicator, _command, _timeout);
    }
  }
}
