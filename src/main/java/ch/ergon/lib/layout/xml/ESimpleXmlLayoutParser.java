package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserRegistry;
import ch.ergon.lib.simplexml.EXmlTag;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Base class for xml layout parsers that creates the container component
 * (scroll pane, tabbed pane or panel) for sub-layouts, unless a predefined
 * component is available, and delegates to the registered layout parser.
 */
public abstract class ESimpleXmlLayoutParser extends EAbstractXmlParser implements EXmlLayoutParser {


	/**
	 * A predefined component with the layout's name is reused, and it must be a JComponent, then
	 * the layout's own component. Otherwise scrollpane and tabbedpane get their own container and
	 * any other tag gets a JPanel.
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
		// Set before the lookup so the layout passed to the registry already holds its component.
		parentLayout.setComponent(component);		
		ELayoutParser layoutParser = ELayoutParserRegistry.getLayoutParser(subTagName, parentLayout);
		// Any other parser type, including none, is reported as an unknown tag, which yields null
		// by default.
		if(layoutParser instanceof EXmlLayoutParser) {
			result = (EXmlLayoutParser) layoutParser;
		} else {
			result = handleUnknownTag(subTagName);
		}
		return result;
	}
                  	
}
