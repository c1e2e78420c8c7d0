package ch.ergon.lib.layout;

/**
 * generic interface to a table for looking up values and replacing placeholder in Strings with entries in the table<br>
 */
public interface EConstantLookupTable {

    /**
     * Get the names of values this can be used to resolve
     *
     */
    String[] getAllNames();

    /**
     * Update the values contained in the lookup-table
     */
    void updateValues();

    /**
     * Get the value associated with a name
     *
     * @param aname
     * @return Object value for the name, if the object does not contain this key, null must be returned
     */
    Object getValue(String aname);
}
