/*
 * Holds string-valued settings checked against per-key types. initialize fills a type table and a
 * default table from a resource bundle's ".type" and ".base" entries. readValues parses
 * "key=value" lines from an ISO-8859-1 stream, and writeValues writes them back as "key = value"
 * lines. setProperty fixes and checks a value before storing it, and tells the single optional
 * listener when the value changes. getProperty falls back to the default table on a miss. The
 * nested ValueType subclasses are checks for integer, decimal, string, bitmask and fixed-length
 * vector values.
 */
import ch.ergon.lib.layout.util.EOrderedMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class Configuration implements Cloneable {

    private static final boolean DEBUG = false;

    /**
     * Current values by key; only this map is copied by clone and compared by equals.
     */
    private EOrderedMap _properties = new EOrderedMap();
    /**
     * Maps a property name to the ValueChecker that fixValue and checkValue use; a key with no
     * entry is accepted unchecked.
     */
    private Hashtable _types = new Hashtable();
    private Hashtable _defaultValues = new Hashtable();
    private PropertyChangeListener _listener;

    public Object clone() {
        Configuration clone = null;
        try {
            clone = (Configuration) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // super.clone copies fields shallowly, so the clone shares the type and default tables
        // with the original but gets its own value map; clearing the listener keeps the original's
        // listener from hearing the clone's changes.
        clone._properties = (EOrderedMap) _properties.clone();
        clone._listener = null;
        return clone;
    }

    public boolean equals(Object obj) {
        if (obj instanceof Configuration) {
            Configuration conf = (Configuration) obj;
            // Only current values count, so two configurations with different types or defaults
            // but the same values are equal.
            return conf._properties.equals(_properties);
        } else {
            return false;
        }
    }

    public void setPropertyChangeListener(PropertyChangeListener listener) {
        _listener = listener;
    }

    /**
     * Bytes are decoded one-to-one as ISO-8859-1, matching the low-byte output of writeString, so
     * writeValues output reads back unchanged.
     */
    public void readValues(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));

        String line;
        while ((line = reader.readLine()) != null) {
            // Splits at the first '=', so a value may itself contain '=' but a key cannot.
            int index = line.indexOf('=');
            if (index == -1) {
                continue; // no delimiter '='
            }

            if (line.startsWith("#")) {
                continue; // comment line
            }

            String key = line.substring(0, index).trim();
            String value;
            if (index == line.length()) {
                value = "";
            } else {
                value = line.substring(index + 1).trim();
            }

            try {
                // The raw value is checked here; with no listener it is stored directly, without
                // fixValue and without an event, otherwise setProperty fixes it, checks it again
                // and fires the change.
                if (checkValue(key, value)) {
                    if (_listener == null) {
                        _properties.put(key, value);
                    } else {
                        setProperty(key, value);
                    }
                } else {
                    System.err.println("ERR: Invalid value for '" + key + "' : '" + value +"'");
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
        }
    }

    public void writeValues(OutputStream out) throws IOException {
        // Entries with null values are skipped, so they are absent from the output and return as
        // defaults after a reread.
        Object[] keys = _properties.getKeys();

        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];

            String value = (String) _properties.get(key);

            if (value == null) {
                System.out.println("null value for key " + key);
                continue;
            }

            writeString(out, key);
            writeString(out, " = ");
            writeString(out, value);
            out.write('\r');
            out.write('\n');
        }
    }

    public byte[] toByteArray() {
        try {
            // 5000 is only the starting capacity; the stream grows as writeValues needs. Returns
            // null only if writing fails.
            ByteArrayOutputStream out = new ByteArrayOutputStream(5000);
            writeValues(out);
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void writeString(OutputStream out, String string) throws IOException {
        for (int i = 0; i < string.length(); i++) {
            out.write(string.charAt(i) & 0xFF);
        }
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        // The checker may first normalize the value, and the fixed value is what gets checked and
        // stored.
        value = fixValue(key, value);
        if (!checkValue(key, value)) {
            System.err.println("illegal value '" + value + "' for property " + key);
            return;
        }
        String oldValue = (String) _properties.put(key, value);
        // The event fires only on a real change; oldValue is null for a first set, so that always
        // fires.
        if (_listener != null && !value.equals(oldValue)) {
            _listener.propertyChange(new PropertyChangeEvent(this, key, oldValue, value));
        }
    }

    public String getProperty(String key) {
        String value = (String) _properties.get(key);
        if (value == null) {
            // A miss stores whatever default exists, so later reads and writeValues see it as a
            // set value.
            value = getDefaultValue(key);
            _properties.put(key, value);
        }
        return value;
    }

    public boolean getBooleanProperty(String key) {
        String property = getProperty(key);
        // Only the exact string "1" is true; "true", "0", an empty string and null all give false.
        return "1".equals(property);
    }

    public void setBooleanProperty(String key, boolean value) {
        String sValue = "0";
        if (value) {
            sValue = "1";
        }
        setProperty(key, sValue);
    }

    public int getIntegerProperty(String key) {
        int value = -1;
        String property = getProperty(key);
        try {
            // Surrounding blanks are ignored, so " 42 " gives 42. A null or non-numeric value
            // makes parseInt throw, and the method returns -1, the same as a stored "-1".
            value = Integer.parseInt(property == null ? null : property.trim());
        } catch (NumberFormatException e) {
            System.err.println("** not a number: " + property);
        }
        return value;
    }

    public void setIntegerProperty(String key, int value) {
        setProperty(key, "" + value);
    }

    public String getDefaultValue(String key) {
        return (String) _defaultValues.get(key);
    }

    private String fixValue(String key, String value) {
        ValueChecker checker = (ValueChecker) _types.get(key);
        if (checker == null) {
            return value;
        } else {
            return checker.fixValue(value);
        }
    }

    private boolean checkValue(String key, String value) throws IllegalArgumentException {
        ValueChecker checker = (ValueChecker) _types.get(key);
        if (checker == null) {
            // Keys without a registered type are accepted with a warning rather than rejected.
            System.err.println("unknown property " + key + " value not checked!");
            return true;
        } else {
            return checker.checkValue(value);
        }
    }

    public void initialize(String configBundleName) {
        ResourceBundle bundle = ResourceBundle.getBundle(configBundleName);
        Enumeration keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            try {
                if (key.endsWith(".type")) {
                    // Drops the five characters of ".type", so "freeRam.type" registers the type
                    // for "freeRam".
                    String propName = key.substring(0, key.length() - 5);
                    String typeDesc = bundle.getString(key);
                    // The type is registered before the base value is read, so the base is checked
                    // against its own type. If the ".base" key is missing, the
                    // MissingResourceException leaves the type in place with no default.
                    _types.put(propName, ValueChecker.getValueChecker(typeDesc));
                    String value = bundle.getString(propName + ".base");
                    if (checkValue(propName, value)) {
                        _defaultValues.put(propName, value);
                    } else {
                        System.err.println("ERR: Invalid base value for '" + key + "'");
                    }
                } else if (key.endsWith(".desc")) {
                    // description
                } else if (key.endsWith(".base")) {
                    // base value, read together with its ".type" key
                } else {
                    System.err.println("Configuration: Unknown key + '" + key + "'");
                }
            } catch (MissingResourceException e) {
                // is ok
            } catch (IllegalArgumentException e) {
                // Catches type descriptions that the checker factory or parsers reject;
                // NumberFormatException is also an IllegalArgumentException.
                System.err.println("Configuration: Invalid config for + '" + key + "'");
                e.printStackTrace();
            }
        }
    }

    public static abstract class ValueType {

        public abstract boolean checkValue(String value);
    }

    private static class IntegerType extends ValueType {

        boolean _allowNegative;

        public IntegerType(String type) {
            if (type.equals("INTEGER") || type.equals("INTEGER+")) {
                // ok
            } else {
                throw new IllegalArgumentException("unknown type " + type);
            }
            // "INTEGER+" forbids negatives and "INTEGER" allows them.
            _allowNegative = !type.endsWith("+");
        }

        public boolean checkValue(String value) {
            try {
                int i = Integer.parseInt(value);
                // "-3" passes for "INTEGER" but fails for "INTEGER+"; "0" passes for both.
                return _allowNegative || i >= 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    private static class DecimalType extends ValueType {

        boolean _allowNegative;

        public DecimalType(String type) {
            if (type.equals("DECIMAL") || type.equals("DECIMAL+")) {
                // ok
            } else {
                throw new IllegalArgumentException("unknown type " + type);
            }
            _allowNegative = !type.endsWith("+");
        }

        public boolean checkValue(String value) {
            try {
                int i = value.indexOf('.');
                if (i != -1) {
                    // The part after the point must be a non-negative integer: "12.5" passes,
                    // "1.-5" fails, and "1." fails because parsing "" throws.
                    if (Integer.parseInt(value.substring(i + 1)) < 0) {
                        return false;
                    }
                    value = value.substring(0, i);
                }
                // An empty integer part is allowed, so ".5" is valid for both signs.
                if (value.length() == 0) {
                    return true;
                }
                i = Integer.parseInt(value);
                // the sign is checked as written, since "-0" of "-0.5" parses to 0
                return _allowNegative || (i >= 0 && !value.startsWith("-"));
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    private static class StringType extends ValueType {

        public StringType(String type) {
            if (type.equals("STRING")) {
                // ok
            } else {
                throw new IllegalArgumentException("type desc invalid");
            }
        }

        public boolean checkValue(String value) {
            // Any non-null string passes, including an empty one.
            return value != null;
        }
    }

    private static class BitMaskType extends ValueType {

        private int _len;

        public BitMaskType(String type) {
            if (type.startsWith("BITMASK")) {
                // ok
            } else {
                throw new IllegalArgumentException("type desc invalid");
            }
            // For "BITMASK{8}" this leaves "{8}", from which the digits between the braces give a
            // length of 8.
            String len = type.substring("BITMASK".length());
            if (len.startsWith("{") && len.endsWith("}")) {
                // ok
                _len = Integer.parseInt(len.substring(1, len.length() - 1));
            } else {
                throw new IllegalArgumentException("type desc invalid missing {} around len specification");
            }
        }

        public boolean checkValue(String value) {
            // The value must be exactly _len characters of '0' or '1'; with length 4, "1010"
            // passes while "101" and "10a0" fail.
            if (value == null || value.length() != _len) {
                return false;
            }
            for (int i = 0; i < _len; i++) {
                if (value.charAt(i) != '0' && value.charAt(i) != '1') {
                    return false;
                }
            }
            return true;
        }
    }

    private static class VectorType extends ValueType {

        private ValueType _baseType;
        private int _len;

        public VectorType(ValueType baseType, int len) {
            if (len <= 0) {
                throw new IllegalArgumentException("len must be greater than zero");
            }
            _len = len;
            _baseType = baseType;
        }

        public boolean checkValue(String value) {
            // Each of the first _len pieces from splitVector must pass the base type; one failing
            // piece rejects the whole value.
            String vals[] = ValueChecker.splitVector(value, _len);
            for (int i = 0; i < _len; i++) {
                if (!_baseType.checkValue(vals[i])) {
                    return false;
                }
            }
            return true;
        }
    }
}
