/*
 * Maps an XML description onto a java.awt.BorderLayout. The constructor installs a new
 * BorderLayout on the given ELayout and makes CENTER the layout-wide default constraint. addSubTag
 * hands each "elem" child to an ElemTag, which starts at CENTER and turns an "orientation"
 * attribute into one of the five BorderLayout region names. Every other attribute or child tag is
 * passed to the inherited parser.
 */
package ch.ergon.lib.layout.border;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.xml.EAbstractXmlLayoutParser;
import ch.ergon.lib.layout.xml.EXmlLayoutElemParser;
import ch.ergon.lib.simplexml.EXmlTag;

import java.awt.BorderLayout;

public class EXmlBorderLayoutParser extends EAbstractXmlLayoutParser {
    private static final boolean DEBUG = false;
    /**
     * The same CENTER object is passed to the layout as its default, so a component added without
     * explicit constraints goes to the middle region.
     */
    private Object _defaultConstraints = BorderLayout.CENTER;
    private ELayout _layout;

    public EXmlBorderLayoutParser(ELayout layout) {
        _layout = layout;
        _layout.setLayoutManager(new BorderLayout());
        _layout.setDefaultConstraints(_defaultConstraints);
        
    }
    
    public EXmlTag addSubTag(String name) {
        if (name.equals("elem")) {
            return new ElemTag(_layout);
        } else  return super.addSubTag(name);
    }   
    
    private static class ElemTag extends EXmlLayoutElemParser {
        public ElemTag(ELayout layout) {
            super(layout);
            // Starting at CENTER means an elem with no orientation attribute lands in the middle,
            // and a later orientation attribute simply overwrites it.
            _constraints = BorderLayout.CENTER;
        }
        
        public void addResolvedAttribute(String name, Object value) {
            // Matching is exact and case-sensitive, so "north" is reported as unknown rather than
            // mapped to NORTH.
            if ("orientation".equals(name)) {
                if ("CENTER".equals(value)) {
                    _constraints = BorderLayout.CENTER;
                } else if ("NORTH".equals(value)) {
                    _constraints = BorderLayout.NORTH;                    
                } else if ("SOUTH".equals(value)) {
                    _constraints = BorderLayout.SOUTH;
                } else if ("WEST".equals(value)) {
                    _constraints = BorderLayout.WEST;                    
                } else if ("EAST".equals(value)) {
                    _constraints = BorderLayout.EAST;                    
                } else {
                    // The unknown value is only reported, so _constraints keeps whatever region it
                    // held before and parsing continues.
                    System.err.println("border layout: unknown constraint value " + name + "=" + value);
                }                
            } else {
                super.addResolvedAttribute(name, value);
            }
        }      
    }    
    
}
