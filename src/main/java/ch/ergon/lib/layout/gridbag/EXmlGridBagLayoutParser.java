/*
 * Configures a java.awt.GridBagLayout from XML. Attributes on the layout tag itself are written
 * into one shared GridBagConstraints that is also the layout's default, and each "elem" child gets
 * an ElemTag holding a clone of that object, which its own attributes then refine. setGbcAttribute
 * is the single translator from attribute names and values to GridBagConstraints fields, and both
 * levels fall back to their inherited parser when it reports a name as unknown. In compatibility
 * mode "comp" children are treated exactly like "elem".
 */
package ch.ergon.lib.layout.gridbag;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.xml.EAbstractXmlLayoutParser;
import ch.ergon.lib.layout.xml.EXmlLayoutElemParser;
import ch.ergon.lib.simplexml.EXmlTag;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class EXmlGridBagLayoutParser extends EAbstractXmlLayoutParser {
    private static final boolean DEBUG = false;
    /**
     * This object is both the layout's default and the template copied into each element, so
     * changes to it also change the layout's default.
     */
    private GridBagConstraints _defaultConstraints;
    private ELayout _layout;
    
    /**
     * When true, "comp" is accepted as a synonym for "elem".
     */
    private boolean _compatibilityMode = false;

    public EXmlGridBagLayoutParser(ELayout layout) {
        _defaultConstraints = new GridBagConstraints();
        _layout = layout;
        _layout.setLayoutManager(new GridBagLayout());
        _layout.setDefaultConstraints(_defaultConstraints);
    }
    
    /**
     * Package-private, so only code in this package, such as the factory, can request
     * compatibility mode.
     */
    EXmlGridBagLayoutParser(ELayout layout, boolean compatibilityMode) {
        this(layout);
        _compatibilityMode = compatibilityMode;
    }    
    
    public EXmlTag addSubTag(String name) {
        if (name.equals("elem")) {
            // ElemTag copies the defaults at creation, so only layout attributes processed before
            // this child affect it; a later default attribute leaves existing elements unchanged.
            return new ElemTag(_layout, _defaultConstraints);
        } else if(_compatibilityMode && name.equals("comp")) {
            return new ElemTag(_layout, _defaultConstraints);
        } else return super.addSubTag(name);
    }   

    /**
     * Add gridbag layout specific attributes
     */    
    public void addResolvedAttribute(String name, Object value) {
        // Unknown gridbag names go to the inherited parser rather than being dropped.
        if (!setGbcAttribute(_defaultConstraints, name, value)) super.addResolvedAttribute(name, value); 
    }
    
    private static class ElemTag extends EXmlLayoutElemParser {
        public ElemTag(ELayout layout, GridBagConstraints constraints) {
            super(layout);       
            // Cloning keeps the element's settings from leaking back into the shared defaults;
            // GridBagConstraints.clone also copies insets, so the insets.* attributes stay per
            // element too.
            _constraints = constraints.clone();
        }
        
        public void addResolvedAttribute(String name, Object value) {
            // The cast holds because the constructor always stores a GridBagConstraints in
            // _constraints.
            if (!setGbcAttribute((GridBagConstraints)_constraints, name, value)) super.addResolvedAttribute(name, value);                          
        }      
    }
    
    /**
     * Tries to set a GridBagConstraints attribute
     * @return    true if the attribute was successfully set, false if the specified attribute is not a gridbag attribute
     */
    private static boolean setGbcAttribute(GridBagConstraints constr, String name, Object value) {
        // result stays true for every recognised name and flips to false only in the final branch.
        boolean result = true;        
        if ("gridx".equals(name)) {
            // Symbolic names are tried first; any other value is read as a plain integer, e.g.
            // gridx="2" sets column 2.
            if ("RELATIVE".equals(value)) {
                constr.gridx = GridBagConstraints.RELATIVE;
            } else {
                constr.gridx = Integer.parseInt(value.toString());                
            }
        } else if ("gridy".equals(name)) {
            if ("RELATIVE".equals(value)) {
                constr.gridy = GridBagConstraints.RELATIVE;
            } else {
                constr.gridy = Integer.parseInt(value.toString());                
            }
        } else if ("gridwidth".equals(name)) {
            // Width and height also accept REMAINDER, which makes the component the last one in
            // its row or column.
            if ("RELATIVE".equals(value)) {
                constr.gridwidth = GridBagConstraints.RELATIVE;
            } else if ("REMAINDER".equals(value)) {
                constr.gridwidth = GridBagConstraints.REMAINDER;
            } else {
                constr.gridwidth = Integer.parseInt(value.toString());                                
            }
                
        } else if ("gridheight".equals(name)) {
            if ("RELATIVE".equals(value)) {
                constr.gridheight = GridBagConstraints.RELATIVE;
            } else if ("REMAINDER".equals(value)) {
                constr.gridheight = GridBagConstraints.REMAINDER;
            } else {
                constr.gridheight = Integer.parseInt(value.toString());                                
            }                
        } else if ("fill".equals(name)) {
            if ("NONE".equals(value)) {
                constr.fill = GridBagConstraints.NONE;
            } else if ("BOTH".equals(value)) {
                constr.fill = GridBagConstraints.BOTH;
            } else if ("HORIZONTAL".equals(value)) {
                constr.fill = GridBagConstraints.HORIZONTAL;
            } else if ("VERTICAL".equals(value)) {
                constr.fill = GridBagConstraints.VERTICAL;
            } else {
                // A value that is not one of the four names is taken as the raw numeric constant;
                // text like "both" in lower case throws NumberFormatException here.
                constr.fill = Integer.parseInt(value.toString());                                                
            }                
        } else if ("anchor".equals(name)) {
            if ("CENTER".equals(value)) {
                constr.anchor = GridBagConstraints.CENTER;
            } else if ("NORTH".equals(value)) {
                constr.anchor = GridBagConstraints.NORTH;
            } else if ("NORTHWEST".equals(value)) {
                constr.anchor = GridBagConstraints.NORTHWEST;                
            } else if ("WEST".equals(value)) {
                constr.anchor = GridBagConstraints.WEST;                
            } else if ("SOUTHWEST".equals(value)) {
                constr.anchor = GridBagConstraints.SOUTHWEST;                
            } else if ("SOUTH".equals(value)) {
                constr.anchor = GridBagConstraints.SOUTH;
            } else if ("SOUTHEAST".equals(value)) {
                constr.anchor = GridBagConstraints.SOUTHEAST;                             
            } else if ("EAST".equals(value)) {
                constr.anchor = GridBagConstraints.EAST;                                             
            } else if ("NORTHEAST".equals(value)) {
                constr.anchor = GridBagConstraints.NORTHEAST;                                                             
            } else {
                // As with fill, unrecognised anchor text must be the numeric constant or parsing
                // throws NumberFormatException.
                constr.anchor = Integer.parseInt(value.toString());                                                                
            }                
        } else if ("weightx".equals(name)) {
            // Weights are parsed as decimals, so "0.5" and "1" are both accepted.
            constr.weightx = Double.valueOf(value.toString()).doubleValue();
        } else if ("weighty".equals(name)) {
            constr.weighty = Double.valueOf(value.toString()).doubleValue();            
        } else if ("ipadx".equals(name)) {
            constr.ipadx = Integer.parseInt(value.toString());
        } else if ("ipady".equals(name)) {
            constr.ipady = Integer.parseInt(value.toString());            
        } else if ("insets.left".equals(name)) {
            // Each side of insets is set separately; sides not mentioned keep their current
            // values, zero for fresh constraints.
            constr.insets.left = Integer.parseInt(value.toString());
        } else if ("insets.right".equals(name)) {
            constr.insets.right = Integer.parseInt(value.toString());
        } else if ("insets.top".equals(name)) {
            constr.insets.top = Integer.parseInt(value.toString());
        } else if ("insets.bottom".equals(name)) {
            constr.insets.bottom = Integer.parseInt(value.toString());            
        } else {
            // Returning false rather than throwing lets callers pass the attribute on to their
            // inherited handling.
            result = false;
        }
        return result;
    }    
}
