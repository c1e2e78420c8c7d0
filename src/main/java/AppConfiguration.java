import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
  *
  * The class AppConfiguration provides convenient access to
  * the configuration data of the application.
  *
  *
  */
public class AppConfiguration extends Configuration {
	private static final boolean DEBUG = false;
	
	public static final String DEFINITIONS = "application";
	
	/**
	  * Creates an <code>AppConfiguration</code> object with empty values.
	  * <code>getEmptyConfig</code> is used when the <code>AppController</code>
	  * fails to load the configuration data.
	  */
	public static AppConfiguration getEmptyConfig() {
		// Returns null when even an empty configuration throws, so callers may receive no object.
		try {
			return new AppConfiguration();
		} catch(IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
	}
	
	
	public AppConfiguration() throws IOException {
		this(null);
	}
	
	public AppConfiguration(InputStream in) throws IOException {
		// With a null stream, only the "application" definitions are set up and no values are
		// read.
		initialize(DEFINITIONS);
		if(in != null) {
			readValues(in);
		}
	}

	public String getDefaultValue(String key) {
		String retValue = super.getDefaultValue(key);
		if(retValue == null) {
			// A missing default is logged but still returned as null.
			System.err.println("ERR: no default value for "+key);
		}
		return retValue;
	}
	
	//--------------------------------------------------------
	// NICER ACCESS TO BOUND RECTANGLES
	//-------------------------------------------------------
	public Rectangle getBoundsProperty(String key) {
		final String tmp = getProperty(key);
		try {
			// The delimiters "(,;)" accept the form written by setBoundsProperty, such as
			// "(10;20;640;480)", and also "10,20,640,480". Extra tokens are ignored.
			StringTokenizer st = new StringTokenizer(tmp, "(,;)");
			int x = Integer.parseInt(st.nextToken());
			int y = Integer.parseInt(st.nextToken());
			int w = Integer.parseInt(st.nextToken());
			int h = Integer.parseInt(st.nextToken());
			return new Rectangle(x,y,w,h);
		} catch( Exception e) {
			return null;
		}		
	}
	
	public void setBoundsProperty(String key, Rectangle bounds) {
		setProperty(key,
			"("+bounds.x+";"+bounds.y+";"+bounds.width+";"+bounds.height+")");
	}

}
