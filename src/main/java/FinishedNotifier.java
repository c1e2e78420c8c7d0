/**
 * Runnable that, when run, tells the ProgressIndicator the work has finished and passes the stored
 * BeamiConfiguration to it as the result.
 */
class FinishedNotifier implements Runnable {
  private final ProgressIndicator indicator;
  private final BeamiConfiguration configuration;
  private final LoadDialog.AsyncDataFetcher fetcher;
  FinishedNotifier(LoadDialog.AsyncDataFetcher fetcher, ProgressIndicator indicator, BeamiConfiguration configuration) {
    this.fetcher = fetcher;
    this.indicator = indicator;
    this.configuration = configuration;
  }
  public void run() {
    indicator.finished(configuration);
  }
}
