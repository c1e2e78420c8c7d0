package ch.ergon.lib.layout;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This utility is used for registering layout importer factories and for
 * finding an importer for a given layout.
 *
 */
public class ELayoutImporterRegistry {

    private final static boolean DEBUG = false;

    /**
     * Used for finding the layout folder
     */
    public static final String LAYOUT_FOLDER_NAME = "layouts";

    /**
     * Compared by identity below; a separate instance means setLayoutPath("UNDEFINED") still
     * counts as an explicit path.
     */
    private final static String _undefined = new String("UNDEFINED");

    /* marks the layout path as not yet determined */
    private static String _layoutPath = _undefined;

    private final static Vector _importerFactories =
        new Vector();

    /**
     * Asks all known factories if they would know how to read a layout
     * of the given name. The first factory to answer with anything
     * not <code>null</code> returns an <code>ELayoutImporter</code> 
     * which can load the
     * specified layout.
     *
     * @param name The name of the layout to be loaded
     * @param createMissingFile <code>True</code> if a layout file that is not found is created
     * @return An importer.
     * @exception IOException no importer is known for the layout.
     */
    public static ELayoutImporter getLayoutImporterFor(String name,
        boolean createMissingFile) throws IOException {

        // Factories are asked in list order and the first non-null importer is used. With no
        // match, including an empty list, IOException is thrown, so null is never returned.
        for (int i = 0; i < _importerFactories.size(); i++) {
            ELayoutImporter importer =
                ((ELayoutImporterFactory)
                    _importerFactories.elementAt(i)).getImporterFor(
                    name,
                    createMissingFile);
            if (importer != null)
                return importer;
        }
        throw new IOException(
            "no importer available for layout " + name);
    }

    /**
     * Adds a LayoutImporterFactory to the start of the list.
     * This means that this factory is tried as the first one on every
     * request for a non-<code>null</code> return.
     */
    public static void addLayoutImporter(ELayoutImporterFactory factory) {
        // Inserting at index 0 lets the most recently added factory win over earlier ones and over
        // the defaults.
        _importerFactories.insertElementAt(factory, 0);
    }

    /**
     * Adds the default LayoutImporterFactory to the end of the list.
     * This means that this factory is tried as the last one on every
     * request for a non-<code>null</code> 
     * return.
     */
    static void addDefaultLayoutImporter(ELayoutImporterFactory factory) {
        _importerFactories.addElement(factory);
    }

    /**
     * @param path path of the layout directory
     */
    public static void setLayoutPath(String path) {
        // An explicit null turns off the automatic lookup, and getLayoutPath then returns null.
        _layoutPath = path;
    }

    /**
     * Returns the layout path. The path is determined automatically if 
     * it is not
     * explicitly defined with <code>setLayoutPath</code>. In this case,
     * the directory <code>LAYOUT_FOLDER_NAME</code> in the first entry of
     * the class path that contains it is used.
     *
     * @return the layout path, or <code>null</code> if it could not be
     *  determined.
     */
    public static String getLayoutPath() {
        // The result is cached, including null when nothing was found, so the class path is
        // scanned at most once.
        if (_layoutPath == _undefined) {
            // nothing has been set explicitly => determine automatically
            File d = getDir(LAYOUT_FOLDER_NAME);
            if (d != null) {
                // getDir returns the class path entry, so the folder name is appended here.
                // Example: entry "lib" with "lib/layouts" present gives "lib/layouts".
                _layoutPath = new File(d, LAYOUT_FOLDER_NAME).getPath();
            } else {
                _layoutPath = null;
            }
        }
        return _layoutPath;
    }

    /**
     * @param dirName name of the directory contained in the layout 
     *  root directory.
     * @return first entry in the classpath that contains a directory <code>
     *  dirName</code>, if any, else <code>null</code>
     */
    public static File getDir(String dirName) {
        File d = null;
        StringTokenizer tokenizer =
            new StringTokenizer(
                System.getProperty("java.class.path"),
                System.getProperty("path.separator"));
        while (tokenizer.hasMoreTokens()) {
            String path = tokenizer.nextToken();
            d = new File(path);
            // Relative entries are resolved against the working directory. A jar entry is a file,
            // so it never counts as containing the folder.
            if (new File(d, dirName).exists()) {
                return d;
            }
        }
        return null;
    }
}
