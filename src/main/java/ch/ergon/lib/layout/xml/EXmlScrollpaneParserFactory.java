/*
 * Supplies the scrollpane parser for layout elements with the id scrollpane and null for any other
 * id. It offers no component parsers, so getComponentParser always returns null.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserFactory;

public class EXmlScrollpaneParserFactory implements ELayoutParserFactory {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	public ELayoutParser getLayoutParser(String id, ELayout layout) {
		if ("scrollpane".equals(id))
			return new EXmlScrollpaneParser(layout);
		return null;
	}

	@SuppressWarnings("unused")
	public ELayoutParser getComponentParser(String id, EComponentDescriptor compDescriptor) {
		return null;
	}
}
