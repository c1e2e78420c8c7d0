package ch.ergon.lib.layout.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;

/**
 * A ComboBoxModel bound to an array or vector reached through a data path.
 */
public class EBindingListModel
extends AbstractListModel
implements ListModel, ComboBoxModel, EBindingModel {

  private static final boolean DEBUG = false;

  private Object                 _delegate;
  private String                 _dataPath;
  /**
   * Holds null until updateData() runs; in that state getSize() returns 0 and getElementAt()
   * returns null.
   */
  private Object                 _resolvedData;
  private Object                 _selectedItem;

  /**
   * @param   delegate            An object with the fields or methods as
   *                              described in the method data passed.
   * @param   datapath            A dotted path string to the fields connected
   *                              to the delegate classes fields that is the
   *                              array or vector to connect the this model to.
   *                              For example, if your delegate has a public
   *                              field named <code>PersonPanel</code>, then
   *                              you could have the data path
   *                             <code>"PersonPanel.SrcPersAdrChildren"</code>.
   */
  public EBindingListModel(Object    delegate,
                          String     datapath) {

    // Only the delegate is checked; a null datapath is stored as given.
    if (delegate == null) {
      throw new IllegalArgumentException("delegate must not be null");
    }
    _delegate   = delegate;
    _dataPath   = datapath;
  }

  /**
   * One time getter, for internal use.
   */
  private final Object getData() {

    // Returns the value cached by the last updateData(); the path is not resolved again here.
    return _resolvedData;
  }

  /**
   * Call this method when the delegate object being modeled has new feed
   * data. The data path is resolved again and the listeners are told that
   * the contents changed.
   *
   * @throws  NoSuchFieldException      If one of the methods in the method
   *                                    data cant be invoked because they
   *                                    dont exist.
   * @throws  IllegalAccessException    If one of the methods in the method
   *                                    data cant be invoked because they
   *                                    are not public
   * @throws  InvocationTargetException If one of the methods in the method
   *                                    data collapse for whatever reason.
   */
  public void updateData()
  throws
  NoSuchFieldException,
  IllegalAccessException,
  InvocationTargetException {
    
   // Resolve before firing, so listeners that call getSize() see the new data.
   _resolvedData = EBindingHelper.getFieldValue(_delegate, _dataPath);
   // The upper index is the last element; for empty data the range is 0 to -1.
   fireContentsChanged(this, 0, getSize() - 1);
  }

  /*
   * ListModel implementation.
   */
  public Object getElementAt(int index) {

    Object data = getData();
    if (data == null) {
      return null;
    } else if (data instanceof Vector) {
      // An index outside the vector throws ArrayIndexOutOfBoundsException.
      return ((Vector) data).elementAt(index);
    } else {
      // Any other non-null value must be an array, or Array.get throws IllegalArgumentException;
      // primitive elements come back wrapped.
      return Array.get(data, index);
    }
  }

  /*
   * ListModel implementation.
   */
  public int getSize() {

    Object data = getData();
    if (data == null) {
      return 0;
    } else if (data instanceof Vector) {
      return ((Vector) data).size();
    } else {
      return Array.getLength(data);
    }
  }

  /*
   * ComboBoxModel implementation.
   */
  public Object getSelectedItem() {

    return _selectedItem;
  }

  /*
   * ComboBoxModel implementation.
   */
  public void setSelectedItem(Object selection) {

    // The selection is not checked against the data, and no event is fired.
    _selectedItem   = selection;
  }
}
