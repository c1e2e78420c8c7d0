/*
 * Parses a tabbedpane layout element. tabPlacement sets where the layout's JTabbedPane shows its
 * tabs, and each elem child gets its own ETabbedPaneConstraints, filled from tab attributes such
 * as title, tooltip, icons, enabled state and colors.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.EDefaultComponentFactory;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.util.ETabbedPaneConstraints;
import ch.ergon.lib.simplexml.EXmlTag;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class EXmlTabbedPaneParser extends EAbstractXmlLayoutParser {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	private final ELayout _layout;

	public EXmlTabbedPaneParser(ELayout layout) {
		_layout = layout;
	}

	public void addResolvedAttribute(String attID, Object value) {
		if ("tabPlacement".equals(attID)) {
			// An unknown placement value is only printed to the error stream and is not passed to
			// the base class, so the current placement stays.
			if ("TOP".equals(value))
				setTabPlacement(JTabbedPane.TOP);
			else if ("BOTTOM".equals(value))
				setTabPlacement(JTabbedPane.BOTTOM);
			else if ("LEFT".equals(value))
				setTabPlacement(JTabbedPane.LEFT);
			else if ("RIGHT".equals(value))
				setTabPlacement(JTabbedPane.RIGHT);
			else
				System.err.println("tabbedpane: unknown constraint value " + attID + "=" + value);
		} else {
			super.addResolvedAttribute(attID, value);
		}
	}

	/**
	 * Casts the layout's component on each call, so it must be a JTabbedPane by the time the
	 * attribute is read.
	 */
	private void setTabPlacement(int tabPlacement) {
		((JTabbedPane) _layout.getComponent()).setTabPlacement(tabPlacement);
	}

	public EXmlTag addSubTag(String name) {
		if (name.equals("elem"))
			return new ElemTag(_layout);
		return super.addSubTag(name);
	}

	private static class ElemTag extends EXmlLayoutElemParser {
		public ElemTag(ELayout layout) {
			super(layout);
			_constraints = new ETabbedPaneConstraints();
		}

		/**
		 * Tab attributes fill the constraints; only names that setTabAttribute does not know reach
		 * the base class.
		 */
		public void addResolvedAttribute(String attID, Object value) {
			if (!setTabAttribute((ETabbedPaneConstraints) _constraints, attID, value))
				super.addResolvedAttribute(attID, value);
		}
	};

	/**
	 * Returns true when the attribute was stored. Icons must arrive already resolved to Icon
	 * objects. enabled is true only for the text true in any case, so enabled=yes disables the
	 * tab.
	 */
	private static boolean setTabAttribute(ETabbedPaneConstraints tabConstraints, String attID, Object value) {
		boolean handled = true;
		if ("title".equals(attID) || "tabTitle".equals(attID)) {
			tabConstraints.title = value.toString();
		} else if ("tooltip".equals(attID)) {
			tabConstraints.tooltip = value.toString();
		} else if ("icon".equals(attID)) {
			tabConstraints.icon = (Icon) value;
		} else if ("disabledicon".equals(attID)) {
			tabConstraints.disabledIcon = (Icon) value;
		} else if ("enabled".equals(attID)) {
			tabConstraints.enabled = Boolean.valueOf(value.toString());
		} else if ("foreground".equals(attID)) {
			tabConstraints.foreground = EDefaultComponentFactory.getColor(value);
		} else if ("background".equals(attID)) {
			tabConstraints.background = EDefaultComponentFactory.getColor(value);
		} else {
			handled = false;
		}
		return handled;
	}

}
