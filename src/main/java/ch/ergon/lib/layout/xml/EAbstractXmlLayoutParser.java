package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserRegistry;
import ch.ergon.lib.simplexml.EXmlTag;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public abstract class EAbstractXmlLayoutParser extends EAbstractXmlParser implements EXmlLayoutParser {
	
	/**
	 * A predefined component registered under the layout's name takes precedence and must be a
	 * JComponent, then the layout's own component. Any tag other than scrollpane or tabbedpane
	 * gets a JPanel.
	 */
	protected EXmlTag getSubLayoutTag(String subTagName, ELayout parentLayout) {
		EXmlTag result = null;
		JComponent component = (JComponent) parentLayout.getPredefinedComponent(parentLayout.getName());
		// a later sub-tag of the same element keeps the component made for the first one
		if(component == null) component = (JComponent) parentLayout.getComponent();
		if("scrollpane".equals(subTagName)) {
			if(component == null) {
				component = new JScrollPane();
				component.setName(parentLayout.getName());
			}
		} else if("tabbedpane".equals(subTagName)) {
			if(component == null) {
				component = new JTabbedPane();
				component.setName(parentLayout.getName());
			}
		} else {
			if(component == null) {
				component = new JPanel();
				component.setName(parentLayout.getName());
			}
		}
		// Set before the registry lookup, so the layout already carries its component when it is
		// handed over.
		parentLayout.setComponent(component);	
		ELayoutParser layoutParser = ELayoutParserRegistry.getLayoutParser(subTagName, parentLayout);
		// Parsers that are not XML parsers are treated as an unknown tag, which returns null by
		// default.
		if(layoutParser instanceof EXmlLayoutParser) {
			result = (EXmlLayoutParser) layoutParser;
		} else {
			result = handleUnknownTag(subTagName);
		}
		return result;
	}
}
