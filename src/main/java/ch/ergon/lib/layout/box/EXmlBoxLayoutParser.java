/*
 * Configures a javax.swing.BoxLayout from XML. The constructor only sets an empty-string default
 * constraint; no layout manager exists until an "axis" attribute of X_AXIS or Y_AXIS arrives and a
 * BoxLayout is built around the layout's component. "elem" children use the generic
 * EXmlLayoutElemParser, and other attributes and tags go to the inherited parser.
 */
package ch.ergon.lib.layout.box;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.xml.EAbstractXmlLayoutParser;
import ch.ergon.lib.layout.xml.EXmlLayoutElemParser;
import ch.ergon.lib.simplexml.EXmlTag;

import java.awt.Container;

import javax.swing.BoxLayout;

public class EXmlBoxLayoutParser extends EAbstractXmlLayoutParser {
    private static final boolean DEBUG = false;
    private ELayout _layout;

    public EXmlBoxLayoutParser(ELayout layout) {
        _layout = layout;
        // An empty string is used because BoxLayout places components by insertion order and
        // ignores constraints.
        _layout.setDefaultConstraints("");
    }
    
    public void addResolvedAttribute(String name, Object value) {
        if ("axis".equals(name)) {
            if ("X_AXIS".equals(value)) {
                // BoxLayout needs its target container at construction, so the layout's component
                // must already be set and be a Container, or the cast throws ClassCastException.
                _layout.setLayoutManager(new BoxLayout((Container)_layout.getComponent(), BoxLayout.X_AXIS));
            } else if ("Y_AXIS".equals(value)) {
                _layout.setLayoutManager(new BoxLayout((Container)_layout.getComponent(), BoxLayout.Y_AXIS));                                
            } else {
                // With an unknown axis value no layout manager is installed at all by this parser.
                System.err.println("box layout: unknown constraint value " + name + "=" + value);
            }                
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
