import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Does the same as BTextField's own listener: re-sets the caret on focus gain so the field scrolls
 * to it.
 */
class CaretFocusListener extends FocusAdapter {
  /** the owner */
  private final ComponentFactoryImpl.BTextField textField;

  /** constructor - save owning BTextField */
  CaretFocusListener(ComponentFactoryImpl.BTextField textField) {
    this.textField = textField;
  }

  /** focus gained - set caret position */
  public void focusGained(FocusEvent e) {
    textField.setCaretPosition(textField.getCaretPosition());
  }

}
