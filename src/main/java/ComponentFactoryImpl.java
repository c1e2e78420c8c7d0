import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.EDefaultComponentFactory;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Maps the descriptor types "headerRenderer" and "JTextField" to the nested classes below; any
 * other type gets null.
 */
public class ComponentFactoryImpl extends EDefaultComponentFactory {
  private static final boolean DEBUG = false;

  static Class constantTableCellRendererClass;
  static Class bTextFieldClass;


  public Class getComponentClass(final EComponentDescriptor d) {
    String type = d.getType();

    if ("headerRenderer".equals(type)) {
      // Looked up by binary name with '$' and cached on first use; renaming or moving a nested
      // class breaks this at run time.
      return constantTableCellRendererClass == null ? (constantTableCellRendererClass = classForName("ComponentFactoryImpl$ConstantTableCellRenderer")) : constantTableCellRendererClass;
    } else if ("JTextField".equals(type)) {
      return bTextFieldClass == null ? (bTextFieldClass = classForName("ComponentFactoryImpl$BTextField")) : bTextFieldClass;
    }

    return null;
  }

  /////////////////////////////////////////////////////////////////////////////
  // P R I V A T E  S T A T I C S
  /////////////////////////////////////////////////////////////////////////////

  static Class classForName(String name) {
    Class t;
    try {
      t = Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // A missing class surfaces as an Error, not a checked exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return t;
  }

  /////////////////////////////////////////////////////////////////////////////
  // C L A S S E S
  /////////////////////////////////////////////////////////////////////////////

  public static class ConstantTableCellRenderer extends DefaultTableCellRenderer {
    public ConstantTableCellRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int rowIx, int colIx) {
      // Delegates to the header's renderer so body cells look like header cells; the table needs a
      // header.
      return table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value,
              isSelected, hasFocus, rowIx, colIx);
    }

  }

  /** A fix to get the scrolling of JTextFields right */
  public static class BTextField extends JTextField {

    /** constructs with focus listener */
    public BTextField() {
      addFocusListener(new FocusAdapter() {
        public void focusGained(FocusEvent e) {
          // Setting the caret to its own position on focus gain makes the field scroll to the
          // caret.
          setCaretPosition(getCaretPosition());
        }
      });
    }


    /** makes a debug description of this field */
    private String info() {
      return "## " + getName() + " hasF=" + hasFocus() + " scrOff= " + getScrollOffset() + ": ";
    }

    /** scroll at origin most if no focus */
    public void scrollRectToVisible(Rectangle r) {
      if (!hasFocus()) {
        // Without focus the view moves back to the start of the text; the caller's Rectangle is
        // changed in place.
        r.x = -getScrollOffset();
      }
      super.scrollRectToVisible(r);
    }

  }

}
