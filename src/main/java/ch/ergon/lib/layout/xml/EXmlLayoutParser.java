/*
 * A layout parser that also receives XML parse callbacks, so registry results can serve directly
 * as tag handlers.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.simplexml.EXmlTag;

public interface EXmlLayoutParser extends ELayoutParser, EXmlTag {

	public abstract void addAttribute(String attID, String value);

	public abstract void finishAttributes();

	public abstract void addContent(String content);

	public abstract EXmlTag addSubTag(String name);

	public abstract void finishTag();
}
