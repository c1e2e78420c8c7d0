/*
 * Configures a java.awt.GridLayout from XML. The constructor installs one GridLayout with an
 * empty-string default constraint and keeps it, so the integer attributes "hgap", "vgap", "rows"
 * and "columns" update the installed manager in place. "elem" children are parsed by the generic
 * element parser.
 */
package ch.ergon.lib.layout.grid;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.xml.EAbstractXmlLayoutParser;
import ch.ergon.lib.layout.xml.EXmlLayoutElemParser;
import ch.ergon.lib.simplexml.EXmlTag;

import java.awt.GridLayout;

public class EXmlGridLayoutParser extends EAbstractXmlLayoutParser {
    private static final boolean DEBUG = false;
    private Object _defaultConstraints = "";
    private ELayout _layout;
    private GridLayout _gridLayout;

    public EXmlGridLayoutParser(ELayout layout) {
        _layout = layout;
        
        // The no-argument GridLayout starts with one row and zero columns.
        _gridLayout = new GridLayout();
        _layout.setLayoutManager(_gridLayout);
        _layout.setDefaultConstraints(_defaultConstraints);
    }
        
    public void addResolvedAttribute(String name, Object value) {
        if ("hgap".equals(name)) {
            _gridLayout.setHgap(Integer.parseInt(value.toString()));
        } else if ("vgap".equals(name)) {
            _gridLayout.setVgap(Integer.parseInt(value.toString()));            
        } else if ("rows".equals(name)) {
            // GridLayout rejects rows and columns both being zero, so attribute order can matter:
            // from the start state of one row and zero columns, rows="0" throws
            // IllegalArgumentException, while columns="3" followed by rows="0" succeeds.
            _gridLayout.setRows(Integer.parseInt(value.toString()));
        } else if ("columns".equals(name)) {
            _gridLayout.setColumns(Integer.parseInt(value.toString()));            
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
