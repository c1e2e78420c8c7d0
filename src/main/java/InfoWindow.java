/*
 * A fixed-size window, laid out from InfoWindow.xml, that shows the program version, controller
 * info and Java system properties through the getters below. Any property change refreshes the
 * title. A controller change with a different serial number also refreshes every widget value.
 */
import java.beans.PropertyChangeEvent;

/**
 * shows name + program version
 *   displays extensive information (Java system profile)
 */
public class InfoWindow extends AbstractWindow implements GUIConstants {
  private final static boolean DEBUG = false;
  
  private AppController _provider;

  public InfoWindow(AppController provider) {
    // super must run before _provider is assigned, so a no-connection text serves as the first
    // title, and updateTitle replaces it below.
    super(provider.translate(MSG_NO_CONNECTION));

    _provider = provider;
    loadLayout("InfoWindow.xml");
    pack();
    setResizable(false);
    updateTitle();
  }



  public void propertyChange(PropertyChangeEvent e) {
    updateTitle();
    String property   = e.getPropertyName();
    Object newValue = e.getNewValue();
    Object oldValue = e.getOldValue();
      
    if (PROPERTY_CONTROLLER.equals(property)) {
      
      // Both old and new values are cast to ControllerInfo; a null one throws
      // NullPointerException.
      int serial = ((ControllerInfo)newValue).getSerialNumber();
      int oldSerial = ((ControllerInfo)oldValue).getSerialNumber();
        
      if (oldSerial == serial) {
        // no change
      } else
        _layout.updateWidgetValues();
    }
  }
    
  public ControllerInfo getControllerInfo() {
    return _provider.getControllerInfo();
  }
  public String getProgramVersion() {
    return "BEAMICON "+AppController.PROGRAM_VERSION;
  }
  public String getJavaProperty(String k) {
    // Underscores become dots, so "java_version" reads "java.version"; a missing property gives
    // "".
    k = k.replace('_', '.');
    return System.getProperties().getProperty(k, "");
  }

  private final void updateTitle() {
    setTitle(_provider.translate(TITLE_INFO, AppController.PROGRAM_VERSION));
  }
}
