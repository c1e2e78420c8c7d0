package ch.ergon.lib.layout;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

/**
 * This class is similar to a normal ActionEvent, but carries additional data 
 * about one or multiple selected items in a list. 
 *
 * It is used to provide a way to use the same user interface regardless of 
 * whether a component supports multiple selections.
 */
public class ESelectionActionEvent extends ActionEvent {

    /**
     * Stored as given, not copied; getSelectedValues returns this same array.
     */
    protected Object[] selectedValues;

    /**
     * Creates a ESelectionActionEvent.
     * @param actionEvent corresponding event processed by ErgonLayout,
     *   that corresponds to a user action that triggers an implicitly attached
     *   action (e.g. ValueBinding, ButtonActivator etc.).
     * @param selectedValues array of values that are currently selected.
     */
    public ESelectionActionEvent(
        ActionEvent actionEvent,
        Object[] selectedValues) {
        // Keeps source, command and modifiers but always uses ACTION_PERFORMED. The original
        // event's timestamp is not carried over.
        super(
            actionEvent.getSource(),
            ACTION_PERFORMED,
            actionEvent.getActionCommand(),
            actionEvent.getModifiers());
        this.selectedValues = selectedValues;
    }

    /**
     * Creates a ESelectionActionEvent.
     * @param listSelectionEvent corresponding list selection event processed 
     *    by ErgonLayout, that corresponds to a user action that triggers 
     *    an implicitly attached action (e.g. ValueBinding, ButtonActivator etc.).
     * @param selectedValues array of values that are currently selected.
     */
    public ESelectionActionEvent(
        ListSelectionEvent listSelectionEvent,
        Object[] selectedValues) {
        // A list selection has no command or modifiers, so an empty command and 0 are used.
        super(listSelectionEvent.getSource(), ACTION_PERFORMED, "", 0);
        this.selectedValues = selectedValues;
    }

    /**
     * Returns the array of values currently selected in the list that is
     * the source of the event.
     */
    public Object[] getSelectedValues() {
        return selectedValues;
    }
}
