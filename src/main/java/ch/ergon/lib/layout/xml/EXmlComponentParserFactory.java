/*
 * Hands out an EXmlComponentParser for the given descriptor when the tag is "comp". It gives no
 * layout parsers, and any other component tag gets null after a message on stderr.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserFactory;

public class EXmlComponentParserFactory implements ELayoutParserFactory {
	private static final boolean DEBUG = false;

	public ELayoutParser getLayoutParser(String tagName, ELayout parentLayout) {
		return null;
	}
	
	public ELayoutParser getComponentParser(String tagName, EComponentDescriptor descriptor) {
		if("comp".equals(tagName)) {
			// generate a descriptor
			return new EXmlComponentParser(descriptor);
		} else {
			System.err.println("tag "+tagName+" does not denote a component");
			return null;
		}
	}
	

}
