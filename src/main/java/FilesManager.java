/*
 * Keeps a listing of the files stored on a connected controller and shows, in a Swing list, only
 * the files in the folder of one chosen destination. fetchFileList opens a LoadDialog that sends
 * "L". The reply reaches consumeData on the AWT thread, which parses the indented listing into
 * _allFiles. updateFileList then filters _allFiles by _filePath into _files, the Vector the list
 * widget shows. Uploads come from a file chooser or a drop onto the list, pass the same checks,
 * and go out through a StoreDialog; deletes go through a DeleteDialog.
 */
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class FilesManager implements DataSink, DropTargetListener, GUIConstants {
  private final static boolean DEBUG = false;

  /**
   * Each destination pairs a name with the folder that listed files must match exactly and with
   * the command char handed to StoreDialog; all three use 'U'.
   */
  public final static String DEST_RAM = "RAM";
  public final static String PATH_RAM = "/ram/cncprg";
  public final static char   CMD_RAM  = 'U';

  public final static String DEST_ROM = "ROM";
  public final static String PATH_ROM = "/rom/cncprg";
  public final static char   CMD_ROM  = 'U';

  public final static String DEST_MACRO = "MACRO";
  public final static String PATH_MACRO = "/rom/macro";
  public final static char   CMD_MACRO  = 'U';

  /**
   * Fixed entries that render a translated no-connection or no-files message. updateFileList puts
   * one into _files in place of real entries, and setFileSelection compares against
   * NO_FILES_DESCRIPTOR by identity.
   */
  private final FileDescriptor NO_CONNECTION_DESCRIPTOR;
  private final FileDescriptor NO_FILES_DESCRIPTOR;
  
//
// widgets
//

  /** @widget */
  public JList fileList;
  /** @widget */
  public JButton delete;
  
//
// state
//
  private AbstractWindow _parent;
  private AppController _provider;

  /**
   * Set together by setFileDestination; _filePath drives both the list filter and the upload
   * target.
   */
  private String     _fileDest;
  private String     _filePath;
  private char       _fileCmd;  // redundant, should be constant

  /** available file descriptors for selected destination */
  private Vector _files = new Vector();
  /** selected file descriptors for selected destination */
  private FileDescriptor[] _selectedFiles;

  /**
   * Every descriptor from the last parsed listing, across all folders; _files is the filtered view
   * of it.
   */
  private final Vector _allFiles = new Vector();

  /** dnd support */
  private DropTarget _dropTarget = null;

  public FilesManager(AppController provider, AbstractWindow parent) {
    _provider = provider;
    _parent   = parent;
    // toString translates on each call, so the shown text comes from _provider at display time.
    NO_CONNECTION_DESCRIPTOR = new FileDescriptor(null, "", 0) { public String toString() {return _provider.translate(MSG_NO_CONNECTION);}};
    NO_FILES_DESCRIPTOR      = new FileDescriptor(null, "", 0) { public String toString() {return _provider.translate(MSG_NO_FILES);}};
    // This runs updateFileList, so _provider must already give controller info here. fileList is
    // still unset, so no drop target is made yet.
    setFileDestination(DEST_RAM);
  }

  /**
   * The -1 keeps LoadDialog's default timeout. With no open port, LoadDialog calls
   * consumeData(null) at once, so the list then shows no files or no connection.
   */
  public final void fetchFileList() {
    // show loading files dialog
    new LoadDialog(_parent, _provider.translate(TITLE_FETCH_FILELIST), _provider, this).loadData("L", -1);
  }

  private void updateFileList() {
    // The controller counts as connected only when its serial number is positive.
    boolean ready = _provider.getControllerInfo().getSerialNumber() > 0;

    // Clears in place, so the Vector returned by getFileList stays the one the widget holds.
    _files.setSize(0);

    if (ready) {
      for (int i=0; i<_allFiles.size(); i++) {
        FileDescriptor fd = (FileDescriptor)_allFiles.elementAt(i);
        // Exact match only: with PATH_RAM, a file parsed under "/ram/cncprg/sub" is left out.
        if (fd.path.equals(_filePath))
          _files.addElement(fd);
      }
      if (_files.size() == 0)
        _files.addElement(NO_FILES_DESCRIPTOR);
    } else
      _files.addElement(NO_CONNECTION_DESCRIPTOR);

    // _layout is null until the parent has loaded its layout.
    if (_parent._layout != null)
      _parent._layout.updateWidgetValues();

    // configure dnd supprt
    if (fileList != null && _dropTarget == null)
      _dropTarget = new DropTarget(fileList, this);
    if (_dropTarget != null)
      _dropTarget.setActive(ready);
  }

  public Vector getFileList() {
    return _files;
  }
  public FileDescriptor[] getFileSelection() {
    return _selectedFiles;
  }
  public void setFileSelection(FileDescriptor[] files) {
    // Selecting only the no-files entry counts as an empty selection.
    if (files.length == 1 && files[0] == NO_FILES_DESCRIPTOR)
      files = new FileDescriptor[0];
    // Delete is enabled when something is selected and any file was parsed, in any folder.
    delete.setEnabled(_allFiles.size() > 0 && files.length > 0);
    _selectedFiles = files;
  }

  public String getFileDestination() {
    return _fileDest;
  }

  /**
   * @throws IllegalArgumentException for invalid destination
   */
  public final void setFileDestination(String dest) {
    // An unknown destination throws before any field changes.
    if (DEST_RAM.equals(dest)) {
      _filePath = PATH_RAM;
      _fileCmd  = CMD_RAM;
    } else if (DEST_ROM.equals(dest)) {
      _filePath = PATH_ROM;
      _fileCmd  = CMD_ROM;
    } else if (DEST_MACRO.equals(dest)) {
      _filePath = PATH_MACRO;
      _fileCmd  = CMD_MACRO;
    } else throw new IllegalArgumentException("destination unknown");
    _fileDest = dest;
    updateFileList();
  }

  public void deleteSelected() {
    // With an empty or null selection it only logs and returns.
    if (_selectedFiles == null || _selectedFiles.length == 0) {
      System.err.println("delete: no files selected");
      return;
    }
    new DeleteDialog(_parent, _provider.translate(TITLE_DELETE_FILES), _provider, this).deleteFiles(_selectedFiles, -1);
    // The selection is cleared and the widgets refreshed once the DeleteDialog call returns.
    _selectedFiles = null;
    _parent._layout.updateWidgetValues();
  }
  
  public void uploadFile() {
    // choose file dialog
    JFileChooser cmdFileDlg = new JFileChooser(_provider.getStoredDir(PROP_CMDFILE_DIR));
    cmdFileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (cmdFileDlg.showOpenDialog(_parent) != JFileChooser.APPROVE_OPTION)
      return;
    File file = cmdFileDlg.getSelectedFile();
    _provider.setStoredDir(PROP_CMDFILE_DIR, file.getParentFile());
    uploadFile(file);
  }

  /**
   * Checks run in order: not readable, directory, then the reserved names parameters.txt and
   * toollist.txt in any letter case. Each failure shows an error dialog and stops. A file that
   * passes is sent to the current destination's path with _fileCmd.
   */
  private void uploadFile(File file) {
    if (!file.canRead()) {
      JOptionPane.showMessageDialog(_parent, _provider.translate(MSG_CANT_READ_FILE, file.getName()), _provider.translate(TITLE_ERROR), JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (file.isDirectory()) {
      JOptionPane.showMessageDialog(_parent, _provider.translate(MSG_CANT_UPLOAD_DIRECTORY), _provider.translate(TITLE_ERROR), JOptionPane.ERROR_MESSAGE);
      return;
    }
    if ("parameters.txt".equalsIgnoreCase(file.getName()) ||
        "toollist.txt".equalsIgnoreCase(file.getName())) {
      JOptionPane.showMessageDialog(_parent, _provider.translate(MSG_CANT_UPLOAD_SPECIAL_FILE), _provider.translate(TITLE_ERROR), JOptionPane.ERROR_MESSAGE);
      return;
    }
    new StoreDialog(_parent, _provider.translate(TITLE_UPLOAD_FILE), _provider, this).storeFile(_fileCmd, _filePath, file);
  }
  
//
// list contens
//



  public final void consumeData(byte[] data) {
    // _allFiles and _files are read by the Swing list, so they are changed only on the AWT thread.
    if (!SwingUtilities.isEventDispatchThread())
      throw new IllegalStateException("must be called from AWT thread");
    _allFiles.setSize(0);
    // Null data, as sent when there is no port, leaves _allFiles empty.
    if (data != null)
      parseFileListing(data);
    updateFileList();
  }

  private void parseFileListing(byte[] data) {
    String[] strings = CommunicationPort.splitLines(data);

    String path = "";
    _allFiles.setSize(0);
    parseFilePaths(strings, 0, path, 0);
  }

  /**
   * Recursive descent over indented lines; it returns the index of the first line it did not
   * consume. Trace: " (dir) ram" has indent 1, so the path is "/ram" and parsing recurses at
   * indent 2. "  (dir) cncprg" gives "/ram/cncprg" at indent 3. "   1234 prog.nc" records prog.nc,
   * size 1234, under "/ram/cncprg". A later line with indent below 3 returns control to the
   * caller.
   */
  private int parseFilePaths(String[] data, int start, String path, int indent) {
    if (start >= data.length)
      return start;
    int i=start;
    while (i < data.length) {

      String line = data[i];
      int lineIndent = leadingSpace(line);
      // An empty line has indent 0, so inside a folder it ends that folder's recursion; at the top
      // level it is then skipped.
      if (lineIndent < indent)
        break;

      int tag = line.indexOf("(dir)");

      // remove empty lines and blind 'L' ack
      if (lineIndent == 0 || line.trim().equals("L")) {
        i++;
        continue;

      } else if (tag != -1) {
        // directory
        if (tag != lineIndent) {
          // "(dir)" must start right after the indentation. The exception leaves consumeData
          // before updateFileList runs.
          throw new IllegalArgumentException("listing format changed!");
        }
        // tag+6 skips "(dir)" and the space after it.
        String dir = line.substring(tag+6);
        String newpath = path+'/'+dir;
        i = parseFilePaths(data, i+1, newpath, lineIndent+1);

      } else {
        // file
        int delim = line.lastIndexOf(' ');
        String filename = line.substring(delim+1);
        // The size is the text between the indent and the last space; a non-number throws
        // NumberFormatException.
        int size = Integer.parseInt(line.substring(lineIndent, delim));
        FileDescriptor f = new FileDescriptor(path, filename, size);
        _allFiles.addElement(f);
        i++;
      }
    }
    return i;
  }

  private int leadingSpace(String str) {
    int i=0;
    // Spaces and tabs each count as one level of indent.
    while (i<str.length() && (str.charAt(i)==' ' || str.charAt(i)=='\t'))
      i++;
    return i;
  }

//
// dnd support
//
  public void dragEnter(DropTargetDragEvent e) {
    // The list takes focus while a drag is over it and passes focus on when the drag leaves.
    fileList.requestFocus();
  }
  public void dragOver(DropTargetDragEvent e) {}
  public void dropActionChanged(DropTargetDragEvent e) {}
  public void dragExit(DropTargetEvent e) {
    fileList.transferFocus();
  }

  public void drop(DropTargetDropEvent e) {
    Transferable t = e.getTransferable();
    // Anything that isn't a file list is rejected, and its flavors are logged to stderr.
    if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      DataFlavor[] flavors = t.getTransferDataFlavors();
      System.err.println("** drop can not be accessed as file list");
      for (int i=0; i<flavors.length; i++)
        System.err.println("  >"+flavors[i]);
      e.rejectDrop();
      return;
    }

    try {
      e.acceptDrop(e.getDropAction());
      List files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
      // Files are uploaded one at a time, in order. A file that fails a check shows its error, the
      // rest still upload, and the drop is still reported complete.
      for (int i=0; i<files.size(); i++)
        uploadFile((File)files.get(i));
      e.dropComplete(true);
    } catch (UnsupportedFlavorException ex) {
      System.err.println("** drop failed: can not be accessed as file list");
      e.dropComplete(false);
    } catch (IOException ex) {
      System.err.println("** drop failed: IOException! "+ex.getMessage()); 
      e.dropComplete(false);
    }
  }
}
