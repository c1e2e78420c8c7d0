/*
 * Supplies the table parser for the layout key "table" and null for any other key, and offers no
 * component parsers.
 */
package ch.ergon.lib.layout.table;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserFactory;

public class EXmlTableLayoutParserFactory implements ELayoutParserFactory {

	private static final boolean DEBUG = false;

	public EXmlTableLayoutParserFactory() {
	}

	public ELayoutParser getLayoutParser(String key, ELayout layout) {
		// The key comparison is case-sensitive.
		if ("table".equals(key)) {
			return new EXmlTableLayoutParser(layout);
		} else {
			return null;
		}
	}

	public ELayoutParser getComponentParser(String classname,
			EComponentDescriptor data) {
		return null;
	}
}
