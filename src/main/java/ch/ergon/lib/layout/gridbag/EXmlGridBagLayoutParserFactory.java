/*
 * Supplies gridbag parsers by name. getLayoutParser returns a normal EXmlGridBagLayoutParser for
 * "gridbag", one in compatibility mode for "layoutdata", and null for any other name.
 * getComponentParser returns null for every input.
 */
package ch.ergon.lib.layout.gridbag;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserFactory;

/**
 * Factory for parsers for GridBag Layout.
 */
public class EXmlGridBagLayoutParserFactory implements ELayoutParserFactory {
    
    private final static boolean DEBUG = false;
    
    /* (non-Javadoc)
     * @see ch.ergon.lib.layout.ELayoutParserFactory#getLayoutParser(java.lang.String, ch.ergon.lib.layout.ELayout)
     */
    public ELayoutParser getLayoutParser(String layoutName, ELayout layout) {
        if ("gridbag".equals(layoutName)) {
            return new EXmlGridBagLayoutParser(layout);
        } else if ("layoutdata".equals(layoutName)) {
            System.out.println("Creating COMPATIBILITY EXmlGridBagLayoutParser");
            return new EXmlGridBagLayoutParser(layout, true);            
        } else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see ch.ergon.lib.layout.ELayoutParserFactory#getComponentParser(java.lang.String, ch.ergon.lib.layout.EComponentDescriptor)
     */
    public ELayoutParser getComponentParser(String layoutName, EComponentDescriptor element) {
        return null;
    }

}
