/*
 * Supplies the box parser by name: getLayoutParser builds a fresh EXmlBoxLayoutParser only for the
 * exact name "box" and returns null otherwise. getComponentParser returns null for every input, so
 * no component-level parser comes from here.
 */
package ch.ergon.lib.layout.box;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserFactory;

/**
 * Factory for parsers for Box Layout.
 */
public class EXmlBoxLayoutParserFactory implements ELayoutParserFactory {
    
    private final static boolean DEBUG = false;
    
    /* (non-Javadoc)
     * @see ch.ergon.lib.layout.ELayoutParserFactory#getLayoutParser(java.lang.String, ch.ergon.lib.layout.ELayout)
     */
    public ELayoutParser getLayoutParser(String layoutName, ELayout layout) {
        // The literal is the receiver, so a null name yields null rather than an exception.
        if ("box".equals(layoutName)) {
            return new EXmlBoxLayoutParser(layout);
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
