package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.EConstantLookupRegistry;
import ch.ergon.lib.simplexml.EXmlTag;

/**
 * Basic xml parser, that resolves attribute values as constants through the
 * EConstantLookupRegistry and passes them to $addResolvedAttribute(String, Object)$.
 * Attribute keys beginning with '@' are reserved for internal use and rejected.
 *
 * Subclasses override $addResolvedAttribute(String, Object)$ and $handleUnknownTag$.
 */
public abstract class EAbstractXmlParser implements EXmlLayoutParser {
	
	public void addAttribute(String key, String value) {
		
		// Only a leading '@' is rejected. An empty key passes through.
		if(key.length() > 0 && key.charAt(0) == '@') {
			throw new IllegalArgumentException("key must not begin with @ char, " +
					"reserved for internal use only");
		} else {
			// resolve constants, fall back to the raw value
			Object resolvedValue = EConstantLookupRegistry.resolve(value);
			// A null result means the value is not a known constant, so the raw String is passed
			// on instead.
			if(resolvedValue == null) {
				resolvedValue = value;
			}
			// The argument's static type is Object, so this always calls the overridable Object
			// overload, never the final String one.
			addResolvedAttribute(key, resolvedValue);
		}
	}
	
	/**
	 * Override addResolvedAttribute(String, Object) instead.
	 */
	public final void addResolvedAttribute(String key, String value) {
		// do nothing at this level...
	}
	
	/**
	 * The default reports the attribute on stderr. Subclasses override this for the keys they
	 * accept.
	 */
	public void addResolvedAttribute(String key, Object value) {
		System.err.println("unknown attribute " + key + "=" + value);
	}
	
	public void finishAttributes() {
		// do nothing...
	}
	
	public void addContent(String data) {
		// do nothing...
	}
	
	public EXmlTag addSubTag(String name) {
		return handleUnknownTag(name);
	}
	
	/**
	 * Returning null means no handler exists for the tag.
	 */
	protected EXmlTag handleUnknownTag(String name) {
		System.err.println("unknown tag " + name);
		return null;
	}
	
	public void finishTag() {
		// do nothing...
	}
	
}
