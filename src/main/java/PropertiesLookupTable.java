import ch.ergon.lib.layout.EConstantLookupTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * A symbol lookup table, which takes its values from a property file.
 * This class use the Default Locale.
 *
 */
public class PropertiesLookupTable implements EConstantLookupTable {
	
	private static final boolean DEBUG = false;
	
	/** default value to enforce language update, etc. */
	private Locale _locale = Locale.getDefault();
	
	private ResourceBundle _bundle;
	
	private String _propBase;
	
	/**
	 * Constructs the lookup table with a property base name.
	 * @param base the property base name as a path
	 */
	public PropertiesLookupTable(String base) throws MissingResourceException{
		_propBase = base;
		// Only the constructor resolves the bundle through the locale.
		_bundle = ResourceBundle.getBundle(_propBase,_locale);
	}
	
	public void setLocale(Locale locale) throws MissingResourceException{
		// loads the properties file for the locale, falling back to the base file
		_bundle = ResourceBundle.getBundle(_propBase,locale);
		_locale = locale;
	}
	
	public String[] getAllNames() {
		throw new RuntimeException("not yet implemented");
	}
	
	public Object getValue(String key) {
		try {
			String val = _bundle.getString(key);			
			
			// Keys starting with ICON_ name an image resource. Keys starting with BORDER_ are
			// wrapped, so "Axes" becomes "Title(Axes)".
			if (key.startsWith("ICON_")) {
				return new ImageIcon(getData(val));
			}
			else if (key.startsWith("BORDER_")) {
				return 
				new StringBuffer()
					.append("Title(")
					.append(val)
					.append(")")
					.toString();
			}
			else {
				return val;
			}
		}
		// untranslated requests return null
		catch(MissingResourceException e){
			return null;
		} 
		catch (IOException e) {
			return null;
		}
	}
		
	public void updateValues() {
		setLocale(_locale);
	}
	
	/**
	 * Reads the whole content of a class path resource.
	 */
	private byte[] getData(String resourcePath) throws IOException {
		InputStream in = getClass().getResourceAsStream(resourcePath);
		try {
			int len = in.available();
			// The buffer size comes from available(), or 32 KB when that is 0. Reading stops when the
			// buffer is full or at end of stream, and the array is returned at its full length.
			if (len == 0) len = 32 * 1024;	// use 32k buffer
		
			byte data[] = new byte[len];
			int offset = 0;
			do {
				int read = in.read(data, offset, data.length - offset);
				offset += read;
			
				if (read == -1) break;	// EOF
			}
			while (offset < data.length);
			return data;
		} finally {
			in.close();
		}
	}	
}
