/*
 * Configures a java.awt.FlowLayout from XML. The constructor creates one FlowLayout, installs it
 * with an empty-string default constraint, and keeps a reference so that later "alignment", "hgap"
 * and "vgap" attributes change the installed manager directly. Because each attribute sets a
 * separate property, their order does not matter; "elem" children go to the generic element
 * parser.
 */
package ch.ergon.lib.layout.flow;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.xml.EAbstractXmlLayoutParser;
import ch.ergon.lib.layout.xml.EXmlLayoutElemParser;
import ch.ergon.lib.simplexml.EXmlTag;

import java.awt.FlowLayout;

public class EXmlFlowLayoutParser extends EAbstractXmlLayoutParser {
    private static final boolean DEBUG = false;
    private Object _defaultConstraints = "";
    private ELayout _layout;
    /**
     * Same instance handed to the layout in the constructor; mutating it here is what makes the
     * attributes take effect.
     */
    private FlowLayout _flowLayout;

    public EXmlFlowLayoutParser(ELayout layout) {
        _layout = layout;
        
        _flowLayout = new FlowLayout();
        _layout.setLayoutManager(_flowLayout);
        _layout.setDefaultConstraints(_defaultConstraints);
    }
        
    public void addResolvedAttribute(String name, Object value) {
        if ("alignment".equals(name)) {
            // Only these five exact upper-case names are recognised; each maps to the FlowLayout
            // constant of the same name.
            if ("LEFT".equals(value)) {
                _flowLayout.setAlignment(FlowLayout.LEFT);
            } else if ("RIGHT".equals(value)) {
                _flowLayout.setAlignment(FlowLayout.RIGHT);
            } else if ("CENTER".equals(value)) {
                _flowLayout.setAlignment(FlowLayout.CENTER);
            } else if ("LEADING".equals(value)) {
                _flowLayout.setAlignment(FlowLayout.LEADING);
            } else if ("TRAILING".equals(value)) {
                _flowLayout.setAlignment(FlowLayout.TRAILING);
            } else {
                // The alignment stays at its previous value, FlowLayout's default centring if none
                // was set yet.
                System.err.println("flow layout: unknown constraint value " + name + "=" + value);
            }                
        } else if ("hgap".equals(name)) {
            // The resolved value may be any object, so its text form is parsed; text such as "5px"
            // throws NumberFormatException.
            _flowLayout.setHgap(Integer.parseInt(value.toString()));
        } else if ("vgap".equals(name)) {
            _flowLayout.setVgap(Integer.parseInt(value.toString()));            
        } else {
            super.addResolvedAttribute(name, value);
        }
    }
    
    public EXmlTag addSubTag(String name) {
        if (name.equals("elem")) {
            return new EXmlLayoutElemParser(_layout);
        } else  return super.addSubTag(name);
    }  
    
}
