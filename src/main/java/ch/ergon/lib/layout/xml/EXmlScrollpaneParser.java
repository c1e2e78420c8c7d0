/*
 * Parses a scrollpane layout element. Scrollbar policy attributes are applied directly to the
 * layout's JScrollPane, and each elem child is parsed with the scroll pane client constraint.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.simplexml.EXmlTag;

import javax.swing.JScrollPane;

public class EXmlScrollpaneParser extends EAbstractXmlLayoutParser {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	private final ELayout _layout;

	private final JScrollPane _scrollPane;

	public EXmlScrollpaneParser(ELayout layout) {
		_layout = layout;
		// The layout's component must already be a JScrollPane, or construction fails with a
		// ClassCastException.
		_scrollPane = (JScrollPane) layout.getComponent();
	}

	public void addResolvedAttribute(String attID, Object value) {
		if ("hsbPolicy".equals(attID)) {
			// Accepts both the short and the full constant name, so NEVER and
			// HORIZONTAL_SCROLLBAR_NEVER select the same policy; any other value goes to the base
			// class.
			if ("NEVER".equals(value) || "HORIZONTAL_SCROLLBAR_NEVER".equals(value))
				_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			else if ("ALWAYS".equals(value) || "HORIZONTAL_SCROLLBAR_ALWAYS".equals(value))
				_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			else if ("AS_NEEDED".equals(value) || "HORIZONTAL_SCROLLBAR_AS_NEEDED".equals(value))
				_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			else
				super.addResolvedAttribute(attID, value);
		} else if ("vsbPolicy".equals(attID)) {
			if ("NEVER".equals(value) || "VERTICAL_SCROLLBAR_NEVER".equals(value))
				_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			else if ("ALWAYS".equals(value) || "VERTICAL_SCROLLBAR_ALWAYS".equals(value))
				_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			else if ("AS_NEEDED".equals(value) || "VERTICAL_SCROLLBAR_AS_NEEDED".equals(value))
				_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			else
				super.addResolvedAttribute(attID, value);
		} else {
			super.addResolvedAttribute(attID, value);
		}
	}

	public EXmlTag addSubTag(String name) {
		if (name.equals("elem"))
			return new ElemTag(_layout);
		return super.addSubTag(name);
	}

	/**
	 * Sets the constraint to SCROLL_PANE_CLIENT before any elem attributes are read.
	 */
	private static class ElemTag extends EXmlLayoutElemParser {
		public ElemTag(ELayout layout) {
			super(layout);
			_constraints = "SCROLL_PANE_CLIENT";
		}
	};

}
