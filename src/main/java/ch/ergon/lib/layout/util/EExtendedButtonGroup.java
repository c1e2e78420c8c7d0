package ch.ergon.lib.layout.util;

import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//--------------------------------------------------------------------------
/**
* This class is used to enable multiple selections in a group of <code>AbstractButton</code>'s.
* It extends the class <code>ButtonGroup</code> and also acts as a <code>ListModel</code>,
* which is basically the list of all buttons within this group. With help of the
* <code>ListSelectionModel</code> you can select multiple buttons. If the
* <code>selectionMode</code> is <code>SINGLE_SELECTION</code> (default) then only one button at
* the same time can be selected.
*/
public class EExtendedButtonGroup extends ButtonGroup implements ListModel, ListSelectionModel {
  private static final boolean DEBUG = false;
  
  /**
   * Parallel to buttons: entry i is the selected state of buttons.elementAt(i). Its length must
   * match buttons.size(), so it is grown on every add.
   */
  private boolean []            _selectionIndices = new boolean[0];
  private Vector                _selectionListeners = new Vector();
  private boolean               _valueIsAdjusting = false;
  private int                   _selectionMode = SINGLE_SELECTION;

  /**
   * The array is rebuilt after super.add so that its length counts the new button. Earlier buttons
   * keep their index and state, and the new slot takes the button's state.
   */
  public void add(AbstractButton b) {
    super.add(b);
    boolean temp[] = _selectionIndices;
    _selectionIndices = new boolean[buttons.size()];
    System.arraycopy(temp,0,_selectionIndices,0,temp.length);
    if (b.isSelected()) setSelected(b.getModel(),true);
  };
  /**
   * The button's slot leaves the array, so the later buttons keep their states.
   */
  public void remove(AbstractButton b) {
    int index = buttons.indexOf(b);
    super.remove(b);
    if (index < 0) return;
    boolean temp[] = _selectionIndices;
    _selectionIndices = new boolean[buttons.size()];
    System.arraycopy(temp,0,_selectionIndices,0,index);
    System.arraycopy(temp,index + 1,_selectionIndices,index,_selectionIndices.length - index);
  };
  //------------------------------------------------------------------------------------
  public Vector getButtons() {
    return buttons;
  };
  //------------------------------------------------------------------------------------
  public ButtonModel getSelection() {
    // Returns the model of the lowest-index selected button, or null when none is selected. In the
    // multiple modes the other selected buttons are not reported here.
    for (int i = 0; i < _selectionIndices.length; i++) {
      if (_selectionIndices[i]) {
        return ((AbstractButton)buttons.elementAt(i)).getModel();
      };
    };
    return null;
  };
  //------------------------------------------------------------------------------------
  /**
  * @see javax.swing.ButtonGroup#setSelected
  */
  public void setSelected(final ButtonModel m,final boolean b) {
    // SINGLE_SELECTION -> selecting a model unselects all other buttons
    // other modes -> the selection of the other buttons is kept
    for (int i = 0; i < buttons.size(); i++) {
      // This is reached from a button model reporting its own change. So the models are only
      // touched for the other buttons, and the array carries the new state of m.
      ButtonModel bm = ((AbstractButton)buttons.elementAt(i)).getModel();
      if (b && m != null) {
        if (m == bm) {
          _selectionIndices[i] = true;
        } else if (_selectionMode == SINGLE_SELECTION && _selectionIndices[i]) {
          updateButtonModel(bm,false); // unselect all other buttons
          _selectionIndices[i] = false;
        };
      } else if (!b && m == bm) { // must use <m> here
        _selectionIndices[i] = false; // can only unselect this button
        break; // since each button can only have one instance of a button model
      };
    };
    // Fires even when no entry changed.
    fireListSelectionChange();
  };
  /**
   * Answers from the array, not from the model. A model outside this group gives false.
   */
  public boolean isSelected(final ButtonModel m) {
    for (int i = 0; i < buttons.size(); i++) {
      if (m == ((AbstractButton)buttons.elementAt(i)).getModel()) {
        return _selectionIndices[i];
      };
    };
    return false;
  };
  //------------------------------------------------------------------------------------
  /**
  * Additional method.
  */
  public void setSelected(final ButtonModel m[]) {
    boolean b = false;
    for (int i = 0; i < buttons.size(); i++) {
      ButtonModel bm = ((AbstractButton)buttons.elementAt(i)).getModel();
      boolean bTemp = false;
      for (int j = 0; j < m.length; j++) {
        if (m[j] == bm) {
          bTemp = true;
          break;
        };
      };
      if (_selectionIndices[i] != bTemp) {
        updateButtonModel(bm,bTemp);
        _selectionIndices[i] = bTemp;
        b = true;
      };
    };
    if (b) fireListSelectionChange();
  };
  //------------------------------------------------------------------------------------
  /**
  * Additional method.
  */
  public ButtonModel[] getSelected() {
    Vector temp = new Vector();
    for (int i = 0; i < buttons.size(); i++) {
      ButtonModel bm = ((AbstractButton)buttons.elementAt(i)).getModel();
      if (_selectionIndices[i]) {
        temp.addElement(bm);
      };
    };
    ButtonModel ret[] = new ButtonModel[temp.size()];
    temp.copyInto(ret);
    return ret;
  };
  //------------------------------------------------------------------------------------
  private void updateButtonModel(final ButtonModel m,final boolean selected) {
    m.setGroup(null); // to avoid <ButtonGroup.setSelected> with <false> and <ActionListener.actionPerformed>
    m.setSelected(selected);
    m.setGroup(this);
  };
  //------------------------------------------------------------------------------------
  private boolean changeInterval(final int ind0,final int ind1,final boolean selected) {
    boolean ret = false;
    for (int i=ind0; i <= ind1; i++) {
      ButtonModel bm = ((AbstractButton)buttons.elementAt(i)).getModel();
      if (_selectionIndices[i] != selected) {
        updateButtonModel(bm,selected);
        _selectionIndices[i] = selected;
        ret = true;
      };
    };
    return ret;
  };
  //========================================================================================
  // ListModel
  public void addListDataListener(ListDataListener l) {
    // do nothing, since buttons are not expected to change dynamically
  };
  //------------------------------------------------------------------------------------
  public void removeListDataListener(ListDataListener l) {
    // do nothing, since buttons are not expected to change dynamically
  };
  //------------------------------------------------------------------------------------
  public Object getElementAt(int index) {
    // The list shows each button's component name, which may be null.
    return ((AbstractButton)buttons.elementAt(index)).getName();
  };
  //------------------------------------------------------------------------------------
  public int getSize() {
    return buttons.size();
  };
  //========================================================================================
  // ListSelectionModel
  public void addListSelectionListener(ListSelectionListener l) {
    _selectionListeners.addElement(l);
  };
  //------------------------------------------------------------------------------------
  public void removeListSelectionListener(ListSelectionListener l) {
    _selectionListeners.removeElement(l);
  };
  //------------------------------------------------------------------------------------
  public void clearSelection() {
    // The pair -1,-1 is the clear case handled in setSelectionInterval.
    setSelectionInterval(-1,-1);
  };
  //------------------------------------------------------------------------------------
  public int getMaxSelectionIndex() {
    for (int i = _selectionIndices.length - 1; i >= 0; i--) {
      if (_selectionIndices[i]) {
        return i;
      };
    };
    return -1;
  };
  //------------------------------------------------------------------------------------
  public int getMinSelectionIndex() {
    for (int i = 0; i < _selectionIndices.length; i++) {
      if (_selectionIndices[i]) {
        return i;
      };
    };
    return -1;
  };
  //------------------------------------------------------------------------------------
  /**
  * @param selectionMode SINGLE_SELECTION, SINGLE_INTERVAL_SELECTION or MULTIPLE_INTERVAL_SELECTION
  */
  public void setSelectionMode(int selectionMode) {
    // Only the mode is stored. The current selection is not trimmed to fit a newly chosen mode.
    if (selectionMode != SINGLE_SELECTION && selectionMode != SINGLE_INTERVAL_SELECTION && selectionMode != MULTIPLE_INTERVAL_SELECTION) {
      throw new IllegalArgumentException("selection mode not supported");
    };
    _selectionMode = selectionMode;
  };
  //------------------------------------------------------------------------------------
  public int getSelectionMode() {
    return _selectionMode;
  };
  //------------------------------------------------------------------------------------
  /**
  * @see javax.swing.event.ListSelectionListener#valueChanged
  */
  public void setValueIsAdjusting(boolean isAdjusting) {
    // Only stored. Events from this group always carry isAdjusting false.
    _valueIsAdjusting = isAdjusting;
  };
  //------------------------------------------------------------------------------------
  /**
  * @see javax.swing.event.ListSelectionListener#valueChanged
  */
  public boolean getValueIsAdjusting() {
    return _valueIsAdjusting;
  };
  //------------------------------------------------------------------------------------
  public boolean isSelectedIndex(int index) {
    // An index outside 0..getSize()-1 throws ArrayIndexOutOfBoundsException.
    return _selectionIndices[index];
  };
  //------------------------------------------------------------------------------------
  public boolean isSelectionEmpty() {
    throw new UnsupportedOperationException("### EExtendedButtonGroup.isSelectionEmpty");
  };
  //------------------------------------------------------------------------------------
  public void addSelectionInterval(int index0,int index1) {
    // Adds the interval to the selection even in SINGLE_SELECTION mode. index0 may be the larger.
    if (changeInterval(Math.min(index0,index1),Math.max(index0,index1),true)) fireListSelectionChange();
  };
  //------------------------------------------------------------------------------------
  public void removeSelectionInterval(int index0,int index1) {
    if (changeInterval(Math.min(index0,index1),Math.max(index0,index1),false)) fireListSelectionChange();
  };
  //------------------------------------------------------------------------------------
  public void setSelectionInterval(int index0,int index1) {
    boolean b = false;
    if (index0 == -1 && index1 == -1) {
      b = changeInterval(0,buttons.size() - 1,false);
    } else {
      // index0 may be the larger one, as when a list extends its selection upward
      int min = Math.min(index0,index1), max = Math.max(index0,index1);
      // every interval must be updated, so evaluate changeInterval first
      b = changeInterval(0,min - 1,false) || b;
      b = changeInterval(min,max,true) || b;
      b = changeInterval(max + 1,buttons.size() - 1,false) || b;
    };
    if (b) fireListSelectionChange();
  };
  //------------------------------------------------------------------------------------
  public void insertIndexInterval(int index,int length,boolean before) {
    throw new UnsupportedOperationException("### EExtendedButtonGroup.insertIndexInterval");
  };
  //------------------------------------------------------------------------------------
  public void removeIndexInterval(int index0,int index1) {
    throw new UnsupportedOperationException("### EExtendedButtonGroup.removeIndexInterval");
  };
  //------------------------------------------------------------------------------------
  public void setAnchorSelectionIndex(int index) {
    throw new UnsupportedOperationException("### EExtendedButtonGroup.setAnchorSelectionIndex");
  };
  //------------------------------------------------------------------------------------
  public int getAnchorSelectionIndex() {
    throw new UnsupportedOperationException("### EExtendedButtonGroup.getAnchorSelectionIndex");
  };
  //------------------------------------------------------------------------------------
  public void setLeadSelectionIndex(int index) {
    throw new UnsupportedOperationException("### EExtendedButtonGroup.setLeadSelectionIndex");
  };
  //------------------------------------------------------------------------------------
  public int getLeadSelectionIndex() {
    throw new UnsupportedOperationException("### EExtendedButtonGroup.getLeadSelectionIndex");
  };
  //------------------------------------------------------------------------------------
  private void fireListSelectionChange() {
    // The event always spans the whole list, 0..size-1, rather than just the changed range.
    ListSelectionEvent e = new ListSelectionEvent(this,0,buttons.size() - 1,false);
    // Listeners are notified from the most recently added to the first.
    for (int i = _selectionListeners.size() - 1; i >= 0; i--) {
      ((ListSelectionListener)_selectionListeners.elementAt(i)).valueChanged(e);
    };
  };
};
