package ch.ergon.lib.layout.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A TableModel bound to an array or vector reached through a data path.
 */
public class EBindingTableModel
extends AbstractTableModel
implements TableModel, EBindingModel {

  private static final boolean DEBUG      = false;
  private static final boolean VALUEDEBUG = false;
  private Object                 _delegate;
  private String                 _dataPath;
  private Object                 _resolvedData;
  /**
   * Stored without copying; its length fixes the column count, so it must not be null.
   */
  private EBindingTableColumn[]  _columns;

  /**
   * The datapath parameter is a dot (".") delimited path of fields or
   * methods which lead to the data object of the rows.
   *
   * @param   delegate            An object with the fields or methods as
   *                              described in the method data passed.
   * @param   datapath            A dotted path string to the fields connected
   *                              to the delegate's field that is the
   *                              array or vector to connect the this model to.
   *                              For example, if your delegate has a public
   *                              field named <code>PersonPanel</code>, then
   *                              you could have the data path
   *                             <code>"PersonPanel.SrcPersAdrChildren"</code>.
   * @param   columns             The columns of the table.
   */
  public EBindingTableModel(  Object    delegate,
                          String     datapath,
                          EBindingTableColumn[] columns) {

    if (delegate == null) {
      throw new IllegalArgumentException("delegate must not be null");
    }
    _delegate   = delegate;
    _dataPath   = datapath;
    _columns    = columns;
  }

  public EBindingTableColumn[] getColumns() {

    return _columns;
  }

  /**
   * One time getter, for internal use.
   */
  private final Object getData() {

    // Returns the cached result of the last updateData(); nothing is resolved here.
    return _resolvedData;
  }

  /**
   * One time getter, for internal use.
   */
  private final Object getRow(int             row) {

    Object data = getData();
    if (data == null) {
      return null;
    } else if (data instanceof Vector) {
      // A row outside the vector or array throws an index exception.
      return ((Vector) data).elementAt(row);
    } else {
      return Array.get(data, row);
    }
  }

  /**
   * Call this method when the delegate object being modeled has new feed
   * data. This when you want your changes "put back" to the "front end"
   * (the view). This only applies when you have add, remove, copy,
   * delete or similar functions - when all you are doing is changing
   * values, you are better off calling
   * <code>fireTableCellUpdated(row, column)</code> or
   * <code>fireTableDataChanged()</code>.
   * <p>
   * This really is a convenience method that saves you for calling
   * <code>fireTableDataChanged</code>.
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
    
   _resolvedData = EBindingHelper.getFieldValue(_delegate, _dataPath);
   // Fired after the assignment, so the table reads the new rows.
   fireTableDataChanged();
  }

  /*
   * AbstractTableModel implementation.
   */
  public Class getColumnClass(   int         column) {

    // Before the first updateData(), and without rows, every column reports Object.
    if (_resolvedData == null || getRowCount() == 0) {
      return Object.class;
    }

    // The column class is taken from row 0 only; a null value there falls back to Object.
    Object  value     = getValueAt(0,column);
    if (value != null) {
      return value.getClass();
    }
    return Object.class;

  }

  /*
   * AbstractTableModel implementation.
   */
  public String getColumnName(   int            column) {

    return _columns[column].getName();
  }

  /*
   * AbstractTableModel implementation.
   */
  public int getColumnCount() {

    return _columns.length;
  }

  /*
   * AbstractTableModel implementation.
   */
  public int getRowCount() {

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
   * AbstractTableModel implementation.
   */
  public Object getValueAt(      int            row,
                                 int            column) {

    String    datapath;
    Object    value;

    // A fixed column value wins over both kinds of path and is the same for every row.
    value   = _columns[column].getValue();
    if (value != null) {
      return value;
    }
    // Absolute paths start at the delegate with the row number filled in, not at the row object.
    if (_columns[column].hasAbsolutePath()) {
      try {
        datapath = _columns[column].getDataPath(row);

        return EBindingHelper.getFieldValue(_delegate, datapath);

     } catch (Exception e) {
        // Errors are logged and shown as an empty cell, since getValueAt cannot throw checked
        // exceptions.
        System.err.println("ERR while getting field "
                          + _columns[column].getDataPath()
                          + ": "
                          + e);

        return null;
      }
    } else {
      // Relative paths start at the row element; a null row gives an empty cell.
      Object data = getRow(row);
      if (data == null) {
        return null;
      }
      datapath  = _columns[column].getDataPath();

      try {
        return EBindingHelper.getFieldValue(data, datapath);
      } catch (Exception e) {
        System.err.println("ERR while getting field "
                          + _dataPath
                          + "."
                          + _columns[column].getDataPath()
                          + ": "
                          + e);

        return null;
      }
    }
  }

  /*
   * AbstractTableModel implementation.
   */
  public boolean isCellEditable( int            row,
                                 int            column) {

    // Editability is set per column; the row is ignored.
    return _columns[column].getEditable();
  }

  /*
   * AbstractTableModel implementation
   */
  public void setValueAt(        Object         value,
                                 int            row,
                                 int            column) {

    // Writes always use the column path relative to the row object; fixed values and the row
    // marker are not consulted, and no table event is fired.
    Object    data   = getRow(row);

    try {
      EBindingHelper.setFieldValue(data, _columns[column].getDataPath(), value);
    } catch (Exception e) {
      System.err.println("ERR while setting field "
                        + _dataPath
                        + "."
                        + _columns[column].getDataPath()
                        + e);
    }
  }

  /**
   * Plain holder of column settings with public fields and no behaviour.
   */
  public
  static
  class ColumnDescriptor {

    public String _datapath;
    public String _name;
    public boolean _editable;
  }

}
