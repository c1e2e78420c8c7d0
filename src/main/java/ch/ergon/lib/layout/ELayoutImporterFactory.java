package ch.ergon.lib.layout;

/**
 * The Factory is used to create a list of automatically detected
 * layout importers.
 *
 */

public interface ELayoutImporterFactory {
    
    /**
     * This method returns an importer whose <code>addLayout</code> 
     * method knows how to load the layout of the given path/name.
     *
     * @param name The path/name of the layout to be imported
     * @param createMissingFile Indicates that a layout file that is not found is created
     * @return An importer or <code>null</code>, if none exists.
     */
    public ELayoutImporter getImporterFor(String name, boolean createMissingFile);
    
}
