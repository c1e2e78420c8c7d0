package ch.ergon.lib.layout;

/**
 * The Factory is used to create a list of automatically detected
 * layout importers.
 *
 */

public interface ELayoutImporterFactory {
    
    /**
     * This method returns an importer whose <code>addLayout</code> 
     * method knows how to load a layout from either
     * the path/name as a <code>String</code> or from a <code>InputStream</code>.
     *
     * @param name The path/name of the layout to be imported
     * @param isStream Indicates that the layout is read from an InputStream instead of a path
     * @return An importer or <code>null</code>, if none exists.
     */
    public ELayoutImporter getImporterFor(String name, boolean isStream);
    
}
