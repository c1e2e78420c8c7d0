/*
 * Holds a machine-controller parameter set on top of Configuration's string properties and keeps
 * derived state in step with those strings. Construction loads the machine definitions,
 * initialises the defaults from "parameters", optionally reads stored values, and then decodes the
 * machine type, the gantry flags and the reference flags from the strings. The setters work in the
 * opposite direction: changing the machine type, a gantry flag or a reference flag re-encodes the
 * geometry, homing, selectable, dacOutputMode and referenceMode properties. The geometry and
 * reference-mode strings can be written only through the private path. The inner Selector and Axis
 * objects give indexed views onto five-element vector properties and per-axis letter sets, and the
 * inverted property is a string of 0/1 flags addressed through a name-to-position table.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class BeamiConfiguration
    extends Configuration
{
    private static final boolean DEBUG = false;

    public static final String DEFINITIONS = "parameters";

    // Property names
    private static final String PROP_REFMODE        = "referenceMode";
    private static final String PROP_GEOMETRY       = "geometry";
    private static final String PROP_SELECTABLE     = "selectable";
    private static final String PROP_HOMING         = "homing";
    private static final String PROP_DACMODE        = "dacOutputMode";
    private static final String PROP_MACHINE_TYPE   = "machineType";
    private static final String PROP_INVERTED       = "inverted";
    public static final String PROP_LICENSE        = "licenseCode";
    

    /**
     * Maps each signal name to its character position in the inverted property, from 0 to 19.
     */
    private static Hashtable   INVERTED_INDEX       = createInvertedIndices();


    /**
     * These are instance initialisers, so the inner views are bound to this object before the
     * constructor body runs. clone rebuilds them so that a copy does not read through the
     * original.
     */
    public Selector[] ZeroPoints                = createZeroPoints();
    public Selector[] CorrectionMatrix          = createCorrectionMatrix();
    public Selector[] ReferenceSwitches         = createReferenceSwitches();
    public Axis  [] Axes                        = createAxes();


    private final MachineConfiguration[] _machineConfigs;
    private MachineConfiguration _currentMachineConfig;

    /**
     * Gantry flags exist only for the first three machine axes.
     */
    private boolean[] _gantry                   = new boolean[3];
    /**
     * The machine axes with gantry twins added: index 3 and 4 are the only slots a twin can
     * occupy.
     */
    private String[]  _axesWithGantry           = new String[5];

    boolean _testMode;
    boolean _yInverse;
    boolean _referenceDrive;


//########################################################################
// instantiation
//########################################################################

    
    public static BeamiConfiguration getEmptyConfig() {
        // Returns null when the defaults cannot be loaded.
        try {
            return new BeamiConfiguration();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    public BeamiConfiguration()
        throws IOException
    {
        this(null);
    }

    public BeamiConfiguration(InputStream is)
        throws IOException
    {
        _machineConfigs=MachineConfiguration.getMachineConfigs();
        // Defaults are set up before any stream values are read, so values that are missing from
        // the stream keep their defaults.
        initialize(DEFINITIONS);
        if (is!=null) readValues(is);

        // Decoding runs even without a stream, so the derived fields always match the current
        // property strings.
        decodeValues();
    }

    /**
     * Derives the machine type, the gantry flags and the reference flags from the values read.
     */
    final void decodeValues() {
        // decodeMachineType must come first, because decodeGeometry reads _currentMachineConfig's
        // axes.
        decodeMachineType();
        decodeGeometry();
        decodeReferenceMode();
    }
    
    public Object clone() {
        BeamiConfiguration clone=(BeamiConfiguration)super.clone();
        
        // Selector and Axis are inner classes, so copies made by super.clone would still read and
        // write the original's properties. They are therefore recreated through the clone.
        clone.ZeroPoints      = clone.createZeroPoints();
        clone.CorrectionMatrix= clone.createCorrectionMatrix();
        clone.ReferenceSwitches=clone.createReferenceSwitches();
        clone.Axes            = clone.createAxes();
        _gantry         = _gantry.clone();
        _axesWithGantry = _axesWithGantry.clone();
        
        return clone;
    }
    
//########################################################################
// access to configuration
//########################################################################


    public String getDefaultValue(String property) {
        String value=super.getDefaultValue(property);
        // The null is still returned to the caller after the message is printed.
        if (value==null) System.err.println("ERR: no defualt value for "+property);
        return value;
    }

    public void setProperty(String property, String value) {
        // Geometry and reference mode are derived from other state, so outside writes are refused.
        // Internal code uses forceSetProperty instead.
        if (PROP_GEOMETRY.equals(property) || PROP_REFMODE.equals(property))
            throw new IllegalArgumentException("protected property "+property);
        super.setProperty(property, value);
    }
    
    private void forceSetProperty(String property, String value) {
        super.setProperty(property, value);
    }

    public MachineConfiguration[] getMachineConfigs() {
        return _machineConfigs;
    }

    public MachineConfiguration getMachineType() {
        return _currentMachineConfig;
    }

    public void setMachineType(MachineConfiguration type) {
        _currentMachineConfig=type;
        setProperty(PROP_MACHINE_TYPE, type.getType());
        // The existing gantry flags are kept and re-applied to the new machine's axes, and homing
        // and selectable are trimmed to what that machine has.
        updateGeometry(true);
        // This is called after the type change so that the DAC mode matches the new machine's
        // laser flag.
        updateDacMode();
    }

    public String[] getAxesWithGantry() {
        return _axesWithGantry;
    }

    public boolean getGantry(int axis) {
        return _gantry[axis];
    }

    public void setGantry(int axis, boolean gantry) {
        _gantry[axis]=gantry;
        updateGeometry(true);
    }


    // updateGeometry must be called after _currentMachineConfig or _gantry has been changed
    // or a property containing the geometry has been changed
    private final void updateGeometry(boolean updateProperties) {
        String geometry=_currentMachineConfig.getGeometry();
        String[] axes=_currentMachineConfig.getAxes();

        // The twin slots are refilled below from the current gantry flags.
        System.arraycopy(axes, 0, _axesWithGantry, 0, axes.length);
        
        // Scanning starts at slot 3, since slots 0 to 2 hold the base axes.
        int firstFreeAxis=3;
        for(int i=0; i<_gantry.length; i++) {
            if((_gantry[i]) && (axes[i]!=null)) {
                
                // check if there is still space for the axis we want to add
                for(; firstFreeAxis<5 && _axesWithGantry[firstFreeAxis]!=null; firstFreeAxis++);
                // Once both spare slots are used, any remaining gantry requests are ignored.
                if(firstFreeAxis==5) break;
                
                // name the new second axis
                _axesWithGantry[firstFreeAxis]=axes[i]+"2";

                // userfriendly naming of axes
                _axesWithGantry[i]=axes[i]+"1";

                
                // position of the first axis in the geometry
                int lastPos=geometry.indexOf(axes[i]);

                // insert second axis with same char as first axis
                StringBuffer sb=new StringBuffer(geometry);
                // The axis letter is doubled in place. For example, geometry "XYZ" with gantry on
                // X gives "XXYZ", and the slots become X1, Y, Z, X2.
                sb.insert(lastPos, axes[i]);
                
                geometry=sb.toString();
            }
        }
        
        
        // filter out non-existing axes from homing property
        StringBuffer homing=new StringBuffer(getProperty(PROP_HOMING));
        // Any letter that is missing from the new geometry is dropped. For example, homing "XYZA"
        // with geometry "XXYZ" becomes "XYZ".
        for(int i=0; i<homing.length(); ) {
            if(geometry.indexOf(homing.charAt(i))==-1) homing.deleteCharAt(i);
            else i++;
        }
        
        // filter out non-existing axes from selectable property
        StringBuffer selectable=new StringBuffer(getProperty(PROP_SELECTABLE));
        for(int i=0; i<selectable.length();) {
            if(geometry.indexOf(selectable.charAt(i))==-1) selectable.deleteCharAt(i);
            else i++;
        }
        
        // When called from decoding, only _axesWithGantry is refreshed, and the stored strings are
        // left as read.
        if(updateProperties) {
            // The write is forced because geometry is refused by the public setProperty.
            forceSetProperty(PROP_GEOMETRY, geometry);
            forceSetProperty(PROP_HOMING, homing.toString());
            forceSetProperty(PROP_SELECTABLE,  selectable.toString());
        }
    }
    

    private final void decodeGeometry() {
        String geometry=getProperty(PROP_GEOMETRY);
        String repeatedAxes="";
        
        char c='?';
        // Collects each letter that repeats its predecessor; c starts as '?' so the first letter
        // never counts. For example, "XXYZ" gives "X".
        for(int i=0; i<geometry.length(); i++) {
            if(c==geometry.charAt(i)) repeatedAxes+=c;
            else c=geometry.charAt(i);
        }
        
        String[] axes=_currentMachineConfig.getAxes();
        for(int i=0; i<_gantry.length; i++) {
            // A missing machine axis can never be a gantry.
            if(axes[i]==null) _gantry[i]=false;
            else _gantry[i]=(repeatedAxes.indexOf(axes[i])!=-1);
        }
        
        // Rebuilds the twin slots without writing, because the properties already hold this
        // geometry.
        updateGeometry(false);
    }


    private final void decodeMachineType() {
        String machineType=getProperty(PROP_MACHINE_TYPE);
        
        if(machineType==null) {
            // Null is rejected outright; the value "0" is a request to infer the type from the
            // geometry.
            throw new IllegalArgumentException("machineType must not be null");
        }

        if("0".equals(machineType)) {
            machineType=machineTypeFromGeometry();
        }

        MachineConfiguration foundMachine=null;
        
        for(int i=0; i<_machineConfigs.length; i++) {
            if(machineType.equals(_machineConfigs[i].getType())) {
                foundMachine=_machineConfigs[i];
                break;
            }
        }
        
        if(foundMachine==null) {
            // If no definition has the requested type, construction fails here.
            throw new IllegalArgumentException("no matching machine definition found for machine type "+machineType);
        }
        
        _currentMachineConfig=foundMachine;
    }



    private String machineTypeFromGeometry() {
        StringBuffer sb=new StringBuffer(getProperty(PROP_GEOMETRY));
        char c='?';
        // collapse repeated axis letters (gantry axes) to get the base geometry
        for(int i=0; i<sb.length(); ) {
            // Drops any letter equal to the previous one, so "XXYZ" collapses to "XYZ", which is
            // the base geometry of the machine.
            if(c==sb.charAt(i)) {
                sb.deleteCharAt(i);
            } else {
                c=sb.charAt(i);
                i++;
            }
        }
        String geometry=sb.toString();
        // Any DAC mode other than "0" counts as a laser machine, the same rule that updateDacMode
        // enforces.
        boolean isLaser=!"0".equals(getProperty(PROP_DACMODE));
        

        
        for(int machine=0; machine<_machineConfigs.length; machine++) {
            // The first definition that matches on both geometry and laser flag wins.
            if(geometry.equals(_machineConfigs[machine].getGeometry()) && (isLaser==_machineConfigs[machine].isLaser())) {
                return _machineConfigs[machine].getType();
            }
        }
        
        throw new IllegalArgumentException("geometry unknown");
    }

    private final void updateDacMode() {
        String dacMode=getProperty(PROP_DACMODE);
        // A laser machine must have a non-zero DAC mode and any other machine must have "0". A
        // laser machine with "0" is set to "1", and other non-zero values are kept.
        if(_currentMachineConfig.isLaser()) {
            if("0".equals(dacMode))  setProperty(PROP_DACMODE, "1");
        } else {
            if(!"0".equals(dacMode)) setProperty(PROP_DACMODE, "0");
        }
    }

    public boolean getLicenseFeature(String featureId) {

        String licenseString=getProperty(PROP_LICENSE);
        
        // The license string is split at slashes: the serial comes before the first slash and the
        // features lie between the first and second.
        int firstSlash=licenseString.indexOf('/');
        if(firstSlash==-1) return false;
        
        int secondSlash=licenseString.indexOf('/', firstSlash+1);
        if(secondSlash==-1) return false;

        // create features substring  
        String features=licenseString.substring(firstSlash+1, secondSlash);

        // This is a substring match. For example, the code "12/AB/x" gives the features "AB", so
        // "A", "B" and "AB" all match.
        return (features.indexOf(featureId)>-1);
    }

    public boolean licenseMatchesSerial(int serial) {

        String licenseString = getProperty(PROP_LICENSE);
        
        int firstSlash=licenseString.indexOf('/');
        if(firstSlash==-1) return false;

        String serialCode=licenseString.substring(0, firstSlash);
        
        try {
            // A serial part that is not a number gives false instead of an exception.
            if (serial==Integer.parseInt(serialCode)) return true;
        } catch (Exception e) {
            return false;
        }
        
        return false;
    }



    public boolean getTestMode() {
        return _testMode;
    }

    public void setTestMode(boolean testMode) {
        _testMode=testMode;
        updateReferenceMode();
    }

    public boolean getYInverse() {
        return _yInverse;
    }

    public void setYInverse(boolean yInverse) {
        _yInverse=yInverse;
        updateReferenceMode();
    }

    public boolean getReferenceDrive() {
        return _referenceDrive;
    }

    public void setReferenceDrive(boolean referenceDrive) {
        _referenceDrive=referenceDrive;
        updateReferenceMode();
    }

    
    private void updateReferenceMode() {
        // Test mode encodes as 0. Otherwise the value is 1 plus 2 for Y inverse plus 1 for the
        // reference drive, so the range is 1 to 4. For example, both flags set gives 4.
        int refMode=0;
        // In test mode the other two flags keep their field values but are not encoded.
        if(!_testMode) {
            refMode++;
            if(_yInverse)     refMode+=2;
            if(_referenceDrive) refMode++;
        }
        
        forceSetProperty(PROP_REFMODE, ""+refMode);
        
    }
    
    private final void decodeReferenceMode() {
        int refMode=0;
        
        try {
            // An unparsable value leaves refMode at 0, which decodes as test mode.
            refMode=Integer.parseInt(getProperty(PROP_REFMODE));
        } catch (NumberFormatException nfe) {
            System.err.println("Illegal value for "+PROP_REFMODE+": "+getProperty(PROP_REFMODE));
        }



        // Out-of-range values are only reported and are still decoded below.
        if ((refMode<0) || (refMode>4)) {
            System.err.println("Illegal value for "+PROP_REFMODE+": "+getProperty(PROP_REFMODE));
        }
        
        if(refMode==0) {
            _testMode = true;
            _yInverse = false;
            _referenceDrive = false;
        } else {
            _testMode = false;
            // Removes the offset of 1 before the bits are read. For example, 4 becomes 3, which
            // gives Y inverse as (3/2)%2 = 1 and reference drive as 3%2 = 1, so both are true.
            refMode--;
            _yInverse=((refMode/2) % 2)==1;
            _referenceDrive=(refMode % 2)==1;
        }
        
    }


    public String getAxisBackward(String axisName) {
        return getInverted("BACKWARD_"+axisName);
    }
    
    public void   setAxisBackward(String axisName, String isBackward) {
        setInverted("BACKWARD_"+axisName, isBackward);
    }

    public String getFallingEdge(String axisName) {
        return getInverted("FALLINGEDGE_"+axisName);
    }

    public void setFallingEdge(String axisName, String isFallingEdge) {
        setInverted("FALLINGEDGE_"+axisName, isFallingEdge);
    }
    
    
    public String getInverted(String signal) {
        // The signal must be a key of INVERTED_INDEX, and the inverted string must be long enough
        // to reach that position.
        int index=((Integer)INVERTED_INDEX.get(signal)).intValue();
        return getProperty(PROP_INVERTED).substring(index, index+1);
    }

    public void   setInverted(String signal, String value) {
        // Any value other than "1" clears the flag.
        setInvertedFlag(((Integer)INVERTED_INDEX.get(signal)).intValue(), "1".equals(value));
    }

    
    private void setInvertedFlag(int pos, boolean flag) {
        String inverted=getProperty(PROP_INVERTED);

        StringBuffer sb=new StringBuffer(inverted);
        
        // Only the one character at pos changes, so every other signal's flag is kept.
        if(flag) sb.setCharAt(pos, '1');
        else     sb.setCharAt(pos, '0');
        
        setProperty(PROP_INVERTED, sb.toString());
    }

    
    
//########################################################################
// vector access
//########################################################################


    public String getVectorValue(String propertyName, int index) {
        String vectorProp=getProperty(propertyName);

        // A value that is not in vector form is replaced by five zeros, both here and in
        // setVectorValue.
        if (!vectorProp.startsWith("(")) {
            System.err.println("BeamiConfiguration fixing "+propertyName);
            vectorProp="(0;0;0;0;0)";
        }
        
        return ValueChecker.splitVector(vectorProp, 5)[index];
    }

    public void setVectorValue(String propertyName, int index, String value) {
        String vectorProp=getProperty(propertyName);

        if (!vectorProp.startsWith("(")) {
            System.err.println("BeamiConfiguration fixing "+propertyName);
            vectorProp="(0;0;0;0;0)";
        }
        
        // Rebuilds the vector from splitVector's five values with one slot replaced, and writes it
        // back in the form (v0;v1;v2;v3;v4).
        String[] values=ValueChecker.splitVector(vectorProp, 5);
        values[index]=value;

        StringBuffer sb=new StringBuffer(100);
        sb.append('(');
        for (int i=0; i<4; i++) {
            sb.append(values[i]);
            sb.append(';');
        }
        sb.append(values[4]);
        sb.append(')');
        
        setProperty(propertyName, sb.toString());
    }



    /**
     * An indexed view onto one vector property, with optional display labels per index. getLabel
     * needs the labels, which the one-argument constructor leaves null.
     */
    public class Selector {
        private String   _propertyName;
        private String[] _labels;
        
        public Selector(String propertyName) {
            this(propertyName, null);
        }

        public Selector(String propertyName, String[] labels) {
            _propertyName=propertyName;
            _labels=labels;
        }

        public String getValue(int index) {
            return getVectorValue(_propertyName, index);
        }

        public void   setValue(int index, String val) {
            setVectorValue(_propertyName, index, val);
        }

        public String getPropertyName() {
            return _propertyName;
        }
        
        public String getLabel(int index) {
            return _labels[index];
        }

    } // Selector
    
    
    
    /**
     * A per-axis view. Its index selects the machine axis letter for the homing and selectable
     * sets, and the slot in five-element vector properties.
     */
    public class Axis {
        private int _index;

        public Axis(int axis) {
            _index=axis;
        }

        public boolean getBoolProp(String propertyName) {
            // Only the two letter-set properties are accepted.
            if (!PROP_HOMING.equals(propertyName) && !PROP_SELECTABLE.equals(propertyName)) throw new IllegalArgumentException();

            String prop=getProperty(propertyName);
            String ax=_currentMachineConfig.getAxes()[_index];
            
            // A null machine axis always reads as false.
            if ((ax!=null) && (prop.indexOf(ax)!=-1)) return true;
            else return false;
        }

        public void setBoolProp(String propertyName, boolean flag) {
            if (!PROP_HOMING.equals(propertyName) && !PROP_SELECTABLE.equals(propertyName)) throw new IllegalArgumentException();

            String[] axes=_currentMachineConfig.getAxes();
            String prop=getProperty(propertyName);
            
            StringBuffer sb=new StringBuffer();
            
            // The set is rebuilt in machine axis order: every other axis keeps its current
            // membership and this one follows flag. For example, with axes X, Y, Z and homing
            // "XZ", setting axis 1 gives "XYZ".
            for (int i=0; i<axes.length; i++) {
                if (axes[i]==null) continue;
                    
                if (i==_index) {
                    if (flag) sb.append(axes[i]);
                } else {
                    if (prop.indexOf(axes[i])!=-1) sb.append(axes[i]);
                }
            }
            
            // The write is forced, although neither property is protected in setProperty.
            forceSetProperty(propertyName, sb.toString());
        }
        
        public String  getProp(String propertyName) { return getVectorValue(propertyName, _index); }
        public void    setProp(String propertyName, String value) { setVectorValue(propertyName, _index, value); }

    } // Axis
    

    /**
     * The six zero points are each labelled with their own property name.
     */
    private final Selector[] createZeroPoints() {
        return new Selector[] {
            new Selector("L54", new String[] { "L54" }),
            new Selector("L55", new String[] { "L55" }),
            new Selector("L56", new String[] { "L56" }),
            new Selector("L57", new String[] { "L57" }),
            new Selector("L58", new String[] { "L58" }),
            new Selector("L59", new String[] { "L59" })
        };
    }

    private final Selector[] createReferenceSwitches() {
        return new Selector[] { 
            new Selector("refOffset"    , new String[] { "PREF_REF_OFFSET"      }),
            new Selector("refHysteresis", new String[] { "PREF_REF_HYSTERESIS"  }) };
    }
    
    /**
     * Each row's labels name which input axis feeds the row's axis, in index order X, Y, Z.
     */
    private final Selector[] createCorrectionMatrix() {
        return new Selector[] {
            new Selector("correctionX", new String[] { "X->X", "Y->X", "Z->X" }),
            new Selector("correctionY", new String[] { "X->Y", "Y->Y", "Z->Y" }),
            new Selector("correctionZ", new String[] { "X->Z", "Y->Z", "Z->Z" })
        };
    }

    /**
     * There are five views, one for each slot of the five-element vectors and of _axesWithGantry.
     */
    private final Axis[] createAxes() {
        return new Axis[] {
            new Axis(0), new Axis(1), new Axis(2), new Axis(3), new Axis(4)
        };
    }


    /**
     * Positions 0 to 9 hold the plain signals, and positions 10 to 19 pair FALLINGEDGE and
     * BACKWARD for each axis in turn.
     */
    private static final Hashtable createInvertedIndices() {
        Hashtable ht=new Hashtable();
        ht.put("X",                  new Integer( 0));
        ht.put("Y",                  new Integer( 1));
        ht.put("Z",                  new Integer( 2));
        ht.put("4",                  new Integer( 3));
        ht.put("5",                  new Integer( 4));
        ht.put("Alarm",              new Integer( 5));
        ht.put("Menu",               new Integer( 6));
        ht.put("Current",            new Integer( 7));
        ht.put("Up",                 new Integer( 8));
        ht.put("Down",               new Integer( 9));
        ht.put("FALLINGEDGE_X",      new Integer(10));
        ht.put("BACKWARD_X",         new Integer(11));
        ht.put("FALLINGEDGE_Y",      new Integer(12));
        ht.put("BACKWARD_Y",         new Integer(13));
        ht.put("FALLINGEDGE_Z",      new Integer(14));
        ht.put("BACKWARD_Z",         new Integer(15));
        ht.put("FALLINGEDGE_4",      new Integer(16));
        ht.put("BACKWARD_4",         new Integer(17));
        ht.put("FALLINGEDGE_5",      new Integer(18));
        ht.put("BACKWARD_5",         new Integer(19));

        return ht;
    }

}
