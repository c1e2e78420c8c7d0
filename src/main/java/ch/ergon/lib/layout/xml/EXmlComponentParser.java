/*
 * Turns a component XML element into a filled EComponentDescriptor. The "type" and "id" attributes
 * set the descriptor's type and name, and every other attribute is stored as a property. A "model"
 * sub-tag goes to a list or table model parser, chosen by the type already set. When the tag ends,
 * the registry builds the component and it is stored back in the descriptor. Table columns are
 * gathered by TableColumnParser into a Vector shared with TableModelParser, which turns them into
 * an EBindingTableModel at its end. Column renderers cast the row colour properties to Color, so
 * they rely on finishAttributes having converted them first.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.EComponentRegistry;
import ch.ergon.lib.layout.EDefaultComponentFactory;
import ch.ergon.lib.layout.ETunnelException;
import ch.ergon.lib.layout.ErgonLayoutException;
import ch.ergon.lib.layout.util.EBindingListModel;
import ch.ergon.lib.layout.util.EBindingTableColumn;
import ch.ergon.lib.layout.util.EBindingTableModel;
import ch.ergon.lib.layout.util.EWrappingCellRenderer;
import ch.ergon.lib.simplexml.EXmlTag;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class EXmlComponentParser extends EAbstractXmlParser {
	private static final boolean DEBUG = false;	
	private EComponentDescriptor _descriptor;
	
	public EXmlComponentParser(EComponentDescriptor descriptor) {
		_descriptor = descriptor;
	}
	
	public EXmlTag addSubTag(String tagName) {
		// The model parser is chosen from the type set by the "type" attribute, so that attribute
		// must already be resolved. A "model" tag on any other type, or with no type, goes to the
		// default handling.
		if("model".equals(tagName)) {
			String type = _descriptor.getType();
			if("JComboBox".equals(type) || "JList".equals(type)) {
				return new ListModelParser(_descriptor);
			} else if("JTable".equals(type)) {
				return new TableModelParser(_descriptor);
			}
		}
		return super.addSubTag(tagName);
	}

	/**
	 * Any attribute other than "type" and "id" becomes a descriptor property under its own name.
	 * This is how evenRowBackground and oddRowBackground reach finishAttributes.
	 */
	public void addResolvedAttribute(String attributeName, Object resolvedValue) {
		if("type".equals(attributeName))
			_descriptor.setType((String)resolvedValue);
		else if("id".equals(attributeName))
			_descriptor.setName((String)resolvedValue);
		else {
			_descriptor.setProperty(attributeName, resolvedValue);
		}
	}
	
	public void finishAttributes() {
		Object eRowBg = _descriptor.getProperty("evenRowBackground"),
			oRowBg = _descriptor.getProperty("oddRowBackground");
		
		// Giving exactly one of the two colours fails. Giving neither skips the whole block and
		// leaves both null.
		if( (eRowBg==null) != (oRowBg==null) ) {
			throw new ETunnelException(new ErgonLayoutException(
					"evenRowBackground and oddRowBackground must be specified together"));
		} else if(eRowBg instanceof String) {
			try {
				eRowBg = EDefaultComponentFactory.getColor(eRowBg);
				oRowBg = EDefaultComponentFactory.getColor(oRowBg);
			} catch(NumberFormatException nfe) {
				// The layout exception travels inside ETunnelException, because this method
				// declares no checked exception.
				throw new ETunnelException(new ErgonLayoutException("not a valid color"));				
			}
			_descriptor.setProperty("evenRowBackground", eRowBg);
			_descriptor.setProperty("oddRowBackground", oRowBg);
		}
	}
	
	public void finishTag() {
		Component comp = EComponentRegistry.getComponent(_descriptor);
		// An unknown type is only reported on stderr. The descriptor is then left without a
		// component and parsing goes on.
		if(comp == null) {
			System.err.println("ERR: unknown component type:"+_descriptor.getType());
		} else {
			// A JTable is made opaque unless an "Opaque" property was given. The property name is
			// matched with exact case.
			if(comp instanceof JTable && _descriptor.getProperty("Opaque")==null) {
				((JTable)comp).setOpaque(true);
			}
			_descriptor.setComponent(comp);
		}
	}	
	
	
	//
	// TABLE MODEL PARSER
	//
	
	public static class TableModelParser extends EAbstractXmlParser {
		/**
		 * This Vector is shared with every TableColumnParser. Each column appends itself when its
		 * parser is created, so tag order gives the column order.
		 */
		private EComponentDescriptor _compDesc;
		private Vector _columns;
		private String _dataPath = null;
		
		public TableModelParser(EComponentDescriptor compDesc) {
			_compDesc = compDesc;
			_columns = new Vector();
		}
		
		public void addResolvedAttribute(String attributeName, Object resolvedValue) {
			// A null DATAPATH is not stored and goes to the default handling instead, so _dataPath
			// stays null.
			if("DATAPATH".equals(attributeName) && resolvedValue!=null) {
				// resolvedDatapath setzen
				_dataPath = (String) resolvedValue;
			} else {
				super.addResolvedAttribute(attributeName, resolvedValue);
			}
		}
		
		public EXmlTag addSubTag(String tagName) {
			if("tablecolumn".equals(tagName)) {
				return new TableColumnParser(_columns, _compDesc);
			} else {
				return super.addSubTag(tagName);
			}
		}
		
		public void finishTag() {
			// The column array is sized from the Vector, so a table with no tablecolumn tags gets
			// an empty array. The model is built even when no DATAPATH was given.
			EBindingTableColumn[] cols = new EBindingTableColumn[_columns.size()];
			_columns.copyInto(cols);
			_compDesc.setModel(new EBindingTableModel(_compDesc.getDelegate(""),_dataPath,cols));
			_compDesc.setProperty("MODEL_DATAPATH", _dataPath);
		}
	}

	
	public static class ColumnDescriptor {
		public String _datapath;
		public String _name;
		public boolean _editable;
	}
	

	//
	// TABLE COLUMN PARSER
	//
	
	public static class TableColumnParser extends EAbstractXmlParser {
		private EBindingTableColumn _desc;
		private EComponentDescriptor _tableDesc;
		
		public TableColumnParser(Vector aVector, EComponentDescriptor tableDesc) {
			super();
			// The model index is the Vector size before this column is added. The first column
			// gets 0 and the second gets 1.
			_desc = new EBindingTableColumn(aVector.size());
			_tableDesc = tableDesc;
			aVector.add(_desc);
		}
		
		public void addResolvedAttribute(String attributeName, Object resolvedValue) {
			// look at attributes to configure the table column
			if("DATAPATH".equals(attributeName)) {
				_desc.setDataPath((String) resolvedValue);
			} else if("Value".equals(attributeName)) {
				// set value
				_desc.setValue(resolvedValue);
			} else if("name".equals(attributeName)) {
				// set name (identifier and header)
				_desc.setName((String) resolvedValue);
				// The name fills the identifier and the header only while they are still unset. An
				// Identifier or HeaderValue given before "name" is kept, and one given after it
				// replaces the name's value.
				if(_desc.getIdentifier() == null) {
					_desc.setIdentifier(resolvedValue);
				}
				if(_desc.getHeaderValue() == null) {
					_desc.setHeaderValue(resolvedValue);
				}
			} else if("editable".equals(attributeName) || "Editable".equals(attributeName)) {
				// Boolean.valueOf yields true only for "true" in any case. Any other text, such as
				// "yes", gives false.
				_desc.setEditable(Boolean.valueOf(resolvedValue.toString()));
			} else if("HeaderValue".equals(attributeName)) {
				_desc.setHeaderValue(resolvedValue);
			} else if("Identifier".equals(attributeName) || "id".equals(attributeName)) {
					_desc.setIdentifier(resolvedValue);
			} else if("Width".equals(attributeName)) {
				// Integer.parseInt throws NumberFormatException on text such as "100px". The same
				// holds for the other width attributes.
				_desc.setWidth(Integer.parseInt(resolvedValue.toString()));
			} else if("MaxWidth".equals(attributeName)) {
				_desc.setMaxWidth(Integer.parseInt(resolvedValue.toString()));
			} else if("MinWidth".equals(attributeName)) {
				_desc.setMinWidth(Integer.parseInt(resolvedValue.toString()));
			} else if("PreferredWidth".equals(attributeName)) {
				_desc.setPreferredWidth(Integer.parseInt(resolvedValue.toString()));
			} else if("ModelIndex".equals(attributeName)) {
				// The model index comes only from the column's position, so setting it explicitly
				// is rejected.
				throw new IllegalArgumentException("model index must not be defined");
			} else if("resizable".equals(attributeName) || "Resizable".equals(attributeName)) {
				_desc.setResizable(Boolean.valueOf(resolvedValue.toString()));
			} else if("CellEditor".equals(attributeName)) {
				_desc.setCellEditor(makeTableEditor(resolvedValue, _desc.getModelIndex()));
			} else if("CellRenderer".equals(attributeName)) {
				_desc.setCellRenderer(makeTableRenderer(resolvedValue, _desc.getModelIndex()));
			} else if("HeaderRenderer".equals(attributeName)) {
				_desc.setHeaderRenderer(makeTableRenderer(resolvedValue, _desc.getModelIndex()));
			} else {
				super.addResolvedAttribute(attributeName, resolvedValue);
			}
		}
		
		public void finishAttributes() {
			// Without an explicit renderer, the column gets a striped renderer when row colours
			// exist. Otherwise it gets null, which keeps the table's default.
			if(_desc.getCellRenderer() == null) {
				_desc.setCellRenderer(makeTableRenderer(null, _desc.getModelIndex()));
			}
		}
		
		/**
		 * Accepts an editor object or a String id looked up in the table descriptor. A null value
		 * ends in "illegal value type", and a component found under the id that is not an editor
		 * is rejected.
		 */
		private TableCellEditor makeTableEditor(Object value, int modelIndex) {
			Object ret = null;
			if(value instanceof TableCellEditor) {
				ret = value;
			} else if(value instanceof String) {
				// look it up as an identifier
				ret = _tableDesc.getComponent((String)value);
			} else {
				throw new IllegalArgumentException("illegal value type");
			}
			if(ret == null) {
				throw new IllegalArgumentException(value.toString() + " is neither a known type nor a know id");
			} else if(ret instanceof TableCellEditor) {
				return (TableCellEditor) ret;
			} else {
				throw new IllegalArgumentException("wrapping of cell editors not supported yet");
			}
		}
		
		/**
		 * A null value with row colours gives a plain striped renderer, and without them null. A
		 * renderer is wrapped only when colours exist, and a component is always wrapped.
		 */
		private TableCellRenderer makeTableRenderer(Object value, int modelIndex) {
			Object ret = null;
			// These casts expect Color objects. The enclosing component parser's finishAttributes
			// converts String colours before this runs.
			Color evenBackground = (Color) _tableDesc.getProperty("evenRowBackground");
			Color oddBackground = (Color) _tableDesc.getProperty("oddRowBackground");
			if(value == null) {
				// without colours the table's default renderer is kept
				return evenBackground == null ? null : new EWrappingCellRenderer(evenBackground, oddBackground);
			}
			if(value instanceof TableCellRenderer || value instanceof Component) {
				ret = value;
			} else if(value instanceof String) {
				// look it up as an identifier
				ret = _tableDesc.getComponent((String)value);
			} else {
				throw new IllegalArgumentException("illegal value type");
			}
			if(ret == null) {
				throw new IllegalArgumentException(value.toString() + " is neither a known type nor a know id");
			} else if(ret instanceof TableCellRenderer) {
				if(evenBackground==null)
					return (TableCellRenderer) ret;
				else
					return new EWrappingCellRenderer((TableCellRenderer)ret, evenBackground, oddBackground);
			} else {
				return new EWrappingCellRenderer((JComponent)ret, evenBackground, oddBackground);
			}
		}
	}


	//
	// LIST MODEL PARSER
	//
	
	public static class ListModelParser extends EAbstractXmlParser {
		private EComponentDescriptor _compDesc;
		/**
		 * One ListValueTag instance serves every "value" sub-tag and appends to the same Vector.
		 */
		private ListValueTag _vTag;
		
		public ListModelParser(EComponentDescriptor compDesc) {
			_compDesc = compDesc;
		}
		
		public void addResolvedAttribute(String attributeName, Object resolvedValue) {
			if("DATAPATH".equals(attributeName) && resolvedValue!=null) {
				// resolvedDatapath setzen
				String dataPath = (String) resolvedValue;
				
				// Setting the model here makes any later "value" sub-tag fail, because that
				// sub-tag requires an empty model.
				_compDesc.setModel(new EBindingListModel(_compDesc.getDelegate(""), dataPath));
				_compDesc.setProperty("MODEL_DATAPATH", dataPath);
			} else {
				super.addResolvedAttribute(attributeName, resolvedValue);
			}
		}
		
		public EXmlTag addSubTag(String tagName) {
			if("value".equals(tagName)) {
				// add a value tag
				if(_vTag == null) {
					// The check runs only on the first "value" tag. DATAPATH and inline values are
					// therefore exclusive only when DATAPATH comes first.
					if(_compDesc.getModel()!=null)
						throw new RuntimeException("Model already exists (assigned by DATAPATH?)");
					Vector v = new Vector();
					// The plain Vector itself becomes the model. Values are appended to it as each
					// value tag's attributes finish.
					_compDesc.setModel(v);
					_vTag = new ListValueTag(v);
				}
				return _vTag;
			} else {
				return super.addSubTag(tagName);
			}
		}
	}
	
	/**
	 * Appends one entry per "value" element to the shared Vector. The "type" attribute is read but
	 * the stored entry is only the value. An element without a "value" attribute adds null.
	 */
	private static class ListValueTag extends EAbstractXmlParser {
		private final Vector _data;
		private String _type = null;
		private Object _value = null;
		
		public ListValueTag(Vector aVector) {
			super();
			_data = aVector;
		}

		public void addResolvedAttribute(String attributeName, Object resolvedValue) {
			if("value".equals(attributeName)) {
				_value = resolvedValue;
			} else if("type".equals(attributeName)) {
				_type = (String) resolvedValue;
			} else {
				super.addResolvedAttribute(attributeName, resolvedValue);
			}
		}
		
		public void finishAttributes() {
			// add the object to the vector
			_data.add(_value);
			// Both fields are reset because the same instance is reused for the next value
			// element.
			_type = null;
			_value = null;
		}
	}
}
