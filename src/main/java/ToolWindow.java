import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Window for editing the toollist. Values will be transmitted to the controller.
 */
public class ToolWindow extends AbstractWindow implements DataSink, GUIConstants
{
  private static final boolean DEBUG = false;

  public JTable _toolTable;
  
  /** the toollist that the user edits */
  public final Vector ToolList = new Vector();

  private AppController _provider;
  // the original toollist loaded from the controller
  private Vector _controllerTools = null;
  private boolean _valuesChanged = false;

  /** Create a new tool window.
   */
  public ToolWindow(AppController ac)
  {
    super("ToolWindow");
    // Must be set before updateTitle, which reads the controller info through it.
    _provider = ac;

    loadLayout("ToolWindow.xml");

    updateTitle();
    pack();
  }

	public void propertyChange(PropertyChangeEvent ev)
  {
    // react on ControllerInfo changes
    if (PROPERTY_CONTROLLER.equals(ev.getPropertyName())) {
      updateTitle();
      return;
    }

    // other properties are toolchanges
    _valuesChanged = false;
    // Without a baseline from the controller the flag stays false, so edits to a list loaded from
    // a file are never reported as changes.
    if (_controllerTools != null) {
      // check if new toollist equals the old
      Tool changedTool = (Tool)ev.getSource();
      int toolNr = changedTool.getNumber();
      // Marked changed if the list length differs, if the changed tool no longer equals the
      // baseline tool with the same number, or if the whole list differs from the baseline.
      _valuesChanged =  (_controllerTools.size() != ToolList.size()) ||
        (!changedTool.equals(Tool.findTool(_controllerTools, toolNr))) || (!_controllerTools.equals(ToolList));
    }
    updateTitle();
  }

  private final void updateTitle()
  {
    String pref = hasChanges() ? "[!]" : "";
    ControllerInfo ci = _provider.getControllerInfo();
    this.setTitle(_provider.translate(TITLE_TOOL, new String[]
                                      { pref,
                                        ci.getSerialNumberInfo(),
                                        ci.getMachineTypeName(), 
                                        ci.getConfigDescription() }));
  }

  // set the toollist. This will add us as property change listener
  private final void setTools(Tool[] tools)
  {
    // remove all tools from the list
    ToolList.setSize(0);

		// Each tool reports its edits back to propertyChange.
		for (int i = 0; i < tools.length ; i++) {
      // listen to changes of the new tools
			tools[i].setPropertyChangeListener(this);
      // add the tool
      ToolList.addElement(tools[i]);
    }

    if (_layout != null) _layout.updateWidgetValues();     
    updateTitle();
  }

  /** Activate the new tool data.
   * must only be called from the AWT thread !
   */
  public final void consumeData(byte[] data)
  {
    if (!SwingUtilities.isEventDispatchThread())
      throw new IllegalStateException("must be called from AWT thread");

    try {
      Tool[] tools;
      // Null data clears the list but keeps the previous baseline and change flag.
      if (data == null) {
        tools = new Tool[0];
      } else {
        tools = Tool.loadTools(new ByteArrayInputStream(data));
        // The baseline holds clones rather than the objects put into ToolList, so later edits are
        // compared against the values as received.
        _controllerTools = new Vector();
        for (int i = 0; i < tools.length; i++) {
          _controllerTools.add(tools[i].clone());    
        }
        _valuesChanged = false;
      }
      setTools(tools);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void addTool()
  {
    int desireNr = 0;
    if (ToolList.size() > 0) {
      // The number follows the last entry, not the highest one. A last tool numbered 7 gives 8,
      // and an empty list gives 0.
      desireNr = ((Tool)ToolList.lastElement()).getNumber() + 1;
    }
    // The new tool reports its edits, and the longer list counts as changed by the same rule.
    Tool tool = new Tool(desireNr);
    tool.setPropertyChangeListener(this);
    ToolList.addElement(tool);
    _layout.updateWidgetValues();
    propertyChange(new PropertyChangeEvent(tool, "Number", null, null));
  }
      
  public void downloadTools()
  {
    LoadDialog ld = new LoadDialog(this, 
                            _provider.translate(TITLE_DOWNLOAD_TOOLS), 
                            _provider, this);
    ld.loadData("T",-1);
  }
  
  public void uploadTools()
  {
    StoreDialog sd = new StoreDialog(this, 
                              _provider.translate(TITLE_UPLOAD_TOOLS), 
                              _provider, this);
    // The dialog gets a fixed array of the current entries rather than the live Vector.
    Tool[] tmpList = new Tool[ToolList.size()];
    ToolList.copyInto(tmpList);
    sd.storeTools(tmpList);
  }

  public void load() throws IOException
  {
    JFileChooser toolfinder = new JFileChooser(_provider.getStoredDir(PROP_TOOL_DIR));
    toolfinder.setFileSelectionMode(JFileChooser.FILES_ONLY);

    // show choose file dialog
    if (toolfinder.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
    File tools = toolfinder.getSelectedFile();
    // store filename in config
    _provider.setStoredDir(PROP_TOOL_DIR, tools.getParentFile());
    System.out.println("Reading toollist from file: " + tools.getName());

    FileInputStream wof = new FileInputStream(tools);
    Tool[] newTools;
    try {
      newTools = Tool.loadTools(wof);
    } finally {
      wof.close();
    }

    // add all listeners and tools; the list counts as changed if it differs from the controller's
    _valuesChanged = _controllerTools != null && !_controllerTools.equals(Arrays.asList(newTools));
    setTools(newTools);
  }

  public void store() throws IOException
  {
    JFileChooser toolfinder = new JFileChooser(_provider.getStoredDir(PROP_TOOL_DIR));
    toolfinder.setFileSelectionMode(JFileChooser.FILES_ONLY);

    // show choose file dialog
    if (toolfinder.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
    File tools = toolfinder.getSelectedFile();
    // store filename in config
    _provider.setStoredDir(PROP_TOOL_DIR, tools.getParentFile());
    System.out.println("Writing toollist to file: " + tools.getName());

    FileOutputStream wof = new FileOutputStream(tools);
    try {
      Tool[] tmpList = new Tool[ToolList.size()];
      ToolList.copyInto(tmpList);
      Tool.storeTools(tmpList, wof);

      wof.flush();
    } finally {
      wof.close();
    }
  }

  public void abort()
  {
    dispose();
  }

  public void close()
  {
    if (hasChanges()) {
      String msg = AppController.translate(MSG_DISCARD_TOOL_CHANGES);
      int rt = JOptionPane.showConfirmDialog(this, msg,
                  AppController.translate(TITLE_UNSAVED_TOOLS),
                  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      // Closing the dialog without an answer returns -1 and still discards the changes.
      if (rt == JOptionPane.NO_OPTION) return;
    }
    dispose();
  }
  
  public boolean hasChanges()
  {
    return _valuesChanged;    
  }
}
