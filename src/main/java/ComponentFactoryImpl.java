/*
 * Maps layout descriptor types to component classes: "headerRenderer" yields a renderer that draws
 * cells with the table header's default renderer, and "JTextField" yields BTextField. BTextField
 * resets its caret when it gains focus and, while unfocused, redirects scroll requests by its
 * scroll offset.
 */
import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.EDefaultComponentFactory;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

public class ComponentFactoryImpl extends EDefaultComponentFactory {
  private static final boolean DEBUG = false;

  public Class getComponentClass(final EComponentDescriptor d) {
    String type = d.getType();

    if ("headerRenderer".equals(type)) {
      return ConstantTableCellRenderer.class;
    } else if ("JTextField".equals(type)) {
      return BTextField.class;
    }

    // Any other type, including a null type, gives null, because the constant string is the
    // receiver of each equals call.
    return null;
  }

  /////////////////////////////////////////////////////////////////////////////
  // C L A S S E S
  /////////////////////////////////////////////////////////////////////////////

  public static class ConstantTableCellRenderer extends DefaultTableCellRenderer {
    public ConstantTableCellRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int rowIx, int colIx) {
      // All arguments go unchanged to the header's default renderer, so body cells take on the
      // header's look.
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
          // Sets the caret to the position it already holds each time focus arrives.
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
        // The caller's rectangle is changed in place: with a scroll offset of 30, r.x becomes -30
        // before the request is passed on.
        r.x = -getScrollOffset();
      }
      super.scrollRectToVisible(r);
    }

  }

}
