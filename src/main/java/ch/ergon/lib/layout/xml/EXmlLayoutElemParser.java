/*
 * Parses a layout element that must carry an id. If the element has any sub-tag, it becomes a
 * nested ELayout that takes those sub-tags. Otherwise it becomes a plain ELayoutElement. Either
 * way it is added to the parent layout when the tag ends. _constraints defaults to the string
 * "NO_CONSTRAINTS", and subclasses can change it before the element is built.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutElement;
import ch.ergon.lib.layout.ETunnelException;
import ch.ergon.lib.layout.ErgonLayoutException;
import ch.ergon.lib.simplexml.EXmlTag;

public class EXmlLayoutElemParser extends EAbstractXmlLayoutParser {
	private ELayoutElement _layoutElement;
	private ELayout _parentLayout;
	private String _name;
	protected Object _constraints;
	
	public EXmlLayoutElemParser(ELayout parentLayout) {
		_parentLayout = parentLayout;
		_constraints = "NO_CONSTRAINTS";
	}

	public void addResolvedAttribute(String attributeName, Object resolvedValue) {
		if("id".equals(attributeName)) {
			_name = (String)resolvedValue;
		} else {
			super.addResolvedAttribute(attributeName, resolvedValue);
		}
	}
	
	/**
	 * The id is checked only after all attributes are read, so the "id" attribute may appear
	 * anywhere on the tag.
	 */
	public void finishAttributes() {
		if(_name == null) {
			throw new ETunnelException(new ErgonLayoutException("tag \"id\" is missing"));
		}
	}
	
	public EXmlTag addSubTag(String tagName) {
		try {
			// The nested layout is built at the first sub-tag because sub-tags need it as their
			// parent; later sub-tags add to the same layout.
			if(_layoutElement == null) {
				_layoutElement = new ELayout(_parentLayout, _constraints, _name);
			}
		} catch (ErgonLayoutException e) {
			throw new ETunnelException(e);
		}
		return super.getSubLayoutTag(tagName, (ELayout)_layoutElement);
	}
	
	/**
	 * The element is put into the parent only at the end, after any nested layout has been filled.
	 * If there were no sub-tags, a plain element with the same constraints and name is used.
	 */
	public void finishTag() {
		try {
			if(_layoutElement == null) {
				_layoutElement = new ELayoutElement(_constraints, _name);
			}
			_parentLayout.putNew(_layoutElement);
		} catch (ErgonLayoutException e) {
			throw new ETunnelException(e);
		}
	}

}
