/**
 * Runnable that, when run, makes the given FilesManager fetch its file list.
 */
class FileListFetcher implements Runnable {
  private final FilesManager manager;
  FileListFetcher(FilesManager manager) {
    this.manager = manager;
  }
  public void run() {
    manager.fetchFileList();
  }
}
