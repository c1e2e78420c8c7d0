/*
 * Hands out an EXmlXywhLayoutParser only when the layout name is "xywh" and returns null
 * otherwise; component parsers are never supplied, since getComponentParser always returns null.
 */
package ch.ergon.lib.layout.xywh;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserFactory;

public class EXmlXywhLayoutParserFactory implements ELayoutParserFactory {
	private static final boolean DEBUG = false;

	public ELayoutParser getLayoutParser(String name, ELayout layout) {
		if ("xywh".equals(name)) {
			return new EXmlXywhLayoutParser(layout);
		}
		return null;
	}

	public ELayoutParser getComponentParser(String name, EComponentDescriptor componentDescriptor) {
		return null;
	}
}
