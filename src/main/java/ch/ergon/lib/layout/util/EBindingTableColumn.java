/*
 * Describes one column of an EBindingTableModel: its name, whether it is editable, an optional
 * fixed value, and a data path. The table model resolves a path without ROW_PLACEHOLDER against
 * each row object. A path that contains it is marked absolute, and the model instead substitutes
 * the row number and resolves the result against the delegate.
 */
package ch.ergon.lib.layout.util;

import javax.swing.table.TableColumn;

public
class EBindingTableColumn
extends     TableColumn {

  public static final String ROW_PLACEHOLDER = "${ROW}";

  private     String          _datapath;
  private     Object          _value;
  private     String          _name;
  /**
   * Columns stay editable unless setEditable(false) is called, and
   * EBindingTableModel.isCellEditable returns this flag unchanged.
   */
  private     boolean         _editable = true;
  private     boolean         _absolutePath = false;

  private EBindingTableColumn() {
  }

  public EBindingTableColumn(int       modelIndex) {

    super(modelIndex);
  }

  public void setDataPath(String      datapath) {

    _datapath     = datapath;
    // The flag is recomputed on every call, so setting a null path clears it.
    _absolutePath = (datapath != null
                    && datapath.indexOf(ROW_PLACEHOLDER) != -1);
  }

  public String getDataPath() {

    return _datapath;
  }

  /**
   * Replaces the ROW_PLACEHOLDER in the data path with the specified
   * row number.
   *
   * @throws    IllegalStateException if the datapath contains no
   *            ROW_PLACEHOLDER string.
   */
  public String getDataPath(int         row)
  throws IllegalStateException {

    if (!hasAbsolutePath()) {
      throw new IllegalStateException("the column datapath "
                                    + "contains no "
                                    + ROW_PLACEHOLDER
                                    + " placeholder");
    }

    StringBuffer buff = new StringBuffer(_datapath);
    // Only the first occurrence is replaced; for example "a${ROW}b" with row 3 becomes "a3b".
    int index = _datapath.indexOf(ROW_PLACEHOLDER);
    buff.replace(index,
                 index+ROW_PLACEHOLDER.length(),
                 "");
    buff.insert(index, row);
    return buff.toString();
  }

  public void setValue(Object   value) {

    _value = value;
  }

  public Object getValue() {

    return _value;
  }

  public void setName(String    name) {

    _name           = name;
  }

  public String getName() {

    return _name;
  }

  public void setEditable(boolean editable) {

    _editable       = editable;
  }

  public boolean getEditable() {

    return _editable;
  }

  public boolean hasAbsolutePath() {

    return _absolutePath;

  }
}
