package ch.ergon.lib.layout;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is a registry of lookup-tables for various objects.
 * It is only possible to add new tables here, not to remove existing ones
 */
public class EConstantLookupRegistry {

    /**
     * Tables are asked in the order they were added, and none are ever removed.
     */
    private static Vector _lookupTables = new Vector();

    /**
     * Add a new lookup table for providing translations.
     *
     * @param alookuptable EConstantLookupTable
     */
    public static void addConstantLookupTable(EConstantLookupTable alookuptable) {
        _lookupTables.addElement(alookuptable);
    }


    /**
     * Update the values for all this lookup-tables
     */
    public static void updateValues() {
        Enumeration els = _lookupTables.elements();
        while (els.hasMoreElements()) {
            EConstantLookupTable elookuptable = (EConstantLookupTable) els.nextElement();
            elookuptable.updateValues();
        }
    }


    /**
     * Resolve a key to the corresponding value
     *
     * @param aname
     * @return the first non-null value found in the lookup-tables, or null if no value was found
     */
    public static Object resolve(String aname) {
        Enumeration els = _lookupTables.elements();
        while (els.hasMoreElements()) {
            EConstantLookupTable elookuptable = (EConstantLookupTable) els.nextElement();
            Object value = elookuptable.getValue(aname);
            if (value != null)
                return value;
        }
        return null;
    }


    /**
     * Resolve a key to the corresponding String and replace placeholders with Strings from the given array
     *
     * @param aname
     * @param aplaceholders
     * @return the first non-null value found in the lookup-tables, or null if no value was found
     */
    public static String resolveString(String aname, String[] aplaceholders) {
        // A value that is not a String throws ClassCastException.
        String temp = (String) resolve(aname);
        if (temp == null) {
            return null;
        }

        int from = 0;
        int idx;
        int tempidx;
        int placeholder;
        StringBuffer buffer = new StringBuffer(temp.length() * 2);
        // Placeholders look like %{n}: the character after '%' is skipped and the digits up to '}'
        // index aplaceholders. For example "%{1} of %{0}" with {"3", "x"} gives "x of 3". A '%'
        // without '}', a non-number or an index past the array throws.
        while ((idx = temp.indexOf('%', from)) >= 0) {
            tempidx = temp.indexOf('}', idx);
            placeholder = Integer.parseInt(temp.substring(idx + 2, tempidx));
            buffer.append(temp.substring(from, idx));
            buffer.append(aplaceholders[placeholder]);
            from = tempidx + 1;
        }
        buffer.append(temp.substring(from));
        return buffer.toString();
    }


}
