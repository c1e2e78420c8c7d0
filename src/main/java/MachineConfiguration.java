/*
 * Reads machine definitions from the "machines" resource bundle on first use and caches them in a
 * static array shared by all callers. Each definition is keyed by an index 0 to 99, its type.
 * getMachineConfigs returns the whole array, and getMachineConfig looks one up by type.
 */
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class MachineConfiguration {
  private final static boolean DEBUG = false;

  /**
   * The full bundle keys are these prefixes plus the index, e.g. "MACHINE_NAME.3".
   */
  public final static String  PROP_MACHINE_NAME  = "MACHINE_NAME.";
  public final static String  PROP_MACHINE_AXES  = "MACHINE_AXES.";
  public final static String  PROP_MACHINE_GEOMETRY = "MACHINE_GEOM.";
  public final static String  PROP_MACHINE_LASER    = "MACHINE_LASR.";

  private static MachineConfiguration[] CONFIGS = null;

//
// implementation
//
  
  private int _type;
  private String   _name;
  private String[] _axes;
  private String   _geometry;
  private boolean  _isLaser;

  private MachineConfiguration(int type, String name, String[] axes, String geometry, boolean isLaser) {
    _type = type;
    _name = name;
    _axes = axes;
    _geometry = geometry;
    _isLaser = isLaser;
  }
  
  /**
   * @description supports display name
   */
  public String toString() {
    return _name;
  }

  /**
   * @description supports config name
   */
  public String getType() {
    // The type as decimal text, e.g. 3 becomes "3".
    return ""+_type;
  }
  
  public String[] getAxes() {
    // Returns the internal array, five slots with null for absent axes.
    return _axes;
  }
  public String getGeometry() {
    return _geometry;
  }
  public boolean isLaser() {
    return _isLaser;
  }

  private static MachineConfiguration[] loadConfigs() {
    Vector v = new Vector();
    ResourceBundle props = ResourceBundle.getBundle("machines");

    // Indexes 0 to 99 are scanned and gaps are allowed. An index is kept only when its name, axes
    // and geometry keys all exist; a missing one throws MissingResourceException and skips the
    // index.
    for (int i=0; i<100; i++) {
      try {
        String name = props.getString(PROP_MACHINE_NAME+i);
        if (name != null) {
          String[] axes = split5(props.getString(PROP_MACHINE_AXES+i));
          String geometry = props.getString(PROP_MACHINE_GEOMETRY+i);
          boolean isLaser = false;
          try {
            // Laser is true only for "YES" in any case; a missing key means false.
            isLaser = "YES".equalsIgnoreCase(props.getString(PROP_MACHINE_LASER+i));
          } catch (MissingResourceException ex) {}
          v.addElement(new MachineConfiguration(i, name, axes, geometry, isLaser));
        }
      } catch (MissingResourceException ex) {
        // no complete config entry for this index
      }
    }

    // The array keeps ascending index order.
    MachineConfiguration[] cfgs = new MachineConfiguration[v.size()];
    v.copyInto(cfgs);
    return cfgs;
  }

 /**
  *  @return all configured machines
  */
  public static MachineConfiguration[] getMachineConfigs() {
    // Loading happens once under the class lock; callers share the returned array.
    synchronized (MachineConfiguration.class) {
      if (CONFIGS == null)
        CONFIGS = loadConfigs();
    }
    return CONFIGS;
  }

  /**
   * @return the config of the given type, or null if there is none
   */
  public static MachineConfiguration getMachineConfig(int type) {
    synchronized (MachineConfiguration.class) {
      if (CONFIGS == null)
        CONFIGS = loadConfigs();
    }
    // Linear scan by type; returns null when no entry has that index.
    for (int i=0; i<CONFIGS.length; i++)
      if (CONFIGS[i]._type == type)
        return CONFIGS[i];
    return null;
  }

  /**
   * - to keep some order on configs
   * - display null strings for missing axes
   */
  private static String[] split5(String str) {
    // StringTokenizer drops empty tokens, so "X,,Y" yields two axes, and tokens after the fifth
    // are ignored. Example: "X,Y,-,Z" gives X, Y, null, Z, null.
    StringTokenizer st = new StringTokenizer(str, ",");
    String[] res = new String[5];
    for (int i=0; i<res.length && st.hasMoreTokens(); i++) {
      String s = st.nextToken();
      if ("-".equals(s))
        res[i] = null;
      else
        res[i] = s;
    }
    return res;
  }
}
