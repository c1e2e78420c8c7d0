/*
 * Renders JTable cells in one of two ways. Either a TableCellRenderer (given, or looked up from
 * the table on the first call) draws the cell and gets alternating row backgrounds, or a single
 * JLabel or JTextComponent has its text and colours set for each cell. Colours for the wrapped
 * component come from four Config snapshots taken once, on the first render, from the table's
 * default String renderer. Stripe colours are optional, must be given as a pair and only affect
 * cells that are neither selected nor focused.
 */
package ch.ergon.lib.layout.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

public class ETableComponentWrapper implements TableCellRenderer {
	
	/**
	 * The wrapped label or text component, null when a renderer is used; which of this and
	 * _renderer is non-null decides the rendering path.
	 */
	private final JComponent _delegate;
	/**
	 * Not final because the colour-only constructor leaves it null until the first render fills it
	 * in.
	 */
	private TableCellRenderer _renderer;
	
	/**
	 * The four Config fields below stay null until initialize runs, so the wrapped-component path
	 * must call it before reading them.
	 */
	private boolean _initialized = false;
	private Config _default;			
	private Config _focused;	
	private Config _selected;
	private Config _focusedSelected;	
	
	/**
	 * Both null or both set, checked by every constructor; a null pair turns striping off.
	 */
	private Color _evenBackground;
	private Color _oddBackground;
	
	public ETableComponentWrapper(JComponent component, 
						  		  Color evenBackground, 
						  		  Color oddBackground)
		throws IllegalArgumentException {
		
		super();
		
		if (component instanceof JLabel)
			_delegate = component;
		else if(component instanceof JTextComponent) {
			// Made read-only so the text component only displays the cell value.
			_delegate = component;
			((JTextComponent)component).setEditable(false);
		} else
			throw new IllegalArgumentException("delegate type not supported");
		
		_renderer = null;
		
		_evenBackground = evenBackground;
		_oddBackground = oddBackground;
		// For example, even set to white with odd left null fails here, because striping needs
		// both colours.
		if ((_evenBackground == null) != (_oddBackground == null))
			throw new IllegalArgumentException("even and odd background must be set together");
		
	}
	
	
	public ETableComponentWrapper(TableCellRenderer renderer, 
						  		  Color evenBackground, 
						  		  Color oddBackground)
		throws IllegalArgumentException {
		
		super();

		_delegate = null;
		_renderer = renderer;

		_evenBackground = evenBackground;
		_oddBackground = oddBackground;
		if ((_evenBackground == null) != (_oddBackground == null))
			throw new IllegalArgumentException("even and odd background must be set together");
		
	}
	
	/**
	 * The renderer will be fetched from the table's default renderer for the column class.
	 */
	public ETableComponentWrapper(Color evenBackground, Color oddBackground)
		throws IllegalArgumentException {

		super();

		_delegate = null;
		_renderer = null;

		_evenBackground = evenBackground;
		_oddBackground = oddBackground;
		if ((_evenBackground == null) != (_oddBackground == null))
			throw new IllegalArgumentException("even and odd background must be set together");
		
	}
	
	public ETableComponentWrapper(JComponent component) 
		throws IllegalArgumentException {
		
		// No stripe colours, so unselected, unfocused cells take the colours of the default
		// renderer's plain state.
		this(component, null, null);
		
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
	
		// Only the colour-only constructor gets here; the renderer found for the first call's
		// column class is kept and used for every column afterwards.
		if (_delegate == null && _renderer == null) 
			_renderer = table.getDefaultRenderer(table.getColumnClass(column));
		
		if (_renderer != null) {

			// default renderer given

			Component c = _renderer.getTableCellRendererComponent(table,
																  value,
																  selected, 
																  hasFocus, 
																  row, 
																  column);

			// make sure the background is set nicely and opaque...
			if (!selected && !hasFocus && _evenBackground != null) {
				// Row 4 gives 0 and the even colour, row 3 gives 1 and the odd colour, and a
				// negative row gives -1 and so also the odd colour; the cast below needs the
				// renderer's component to be a JComponent.
				if(row%2 == 0)
					c.setBackground(_evenBackground);								
				else			
					c.setBackground(_oddBackground);								
				((JComponent)c).setOpaque(true);
			}

			// Selected or focused cells keep the colours the renderer chose.
			return c;
	
		} else {
			
			// no default renderer -> use a wrapped label or text component...
			
			if (!_initialized)
				initialize(table, row < 0);
			
			String text = value == null ? "" : value.toString();
			if (_delegate instanceof JLabel)
				((JLabel)_delegate).setText(text);
			else
				((JTextComponent)_delegate).setText(text);
			
			// Selection takes precedence over focus and focus over striping.
			if (selected) {
				if (hasFocus) {
					_delegate.setForeground(_focusedSelected.foreground);
					_delegate.setBackground(_focusedSelected.background);
					_delegate.setOpaque(_focusedSelected.opaque);
				} else {
					_delegate.setForeground(_selected.foreground);
					_delegate.setBackground(_selected.background);
					_delegate.setOpaque(_selected.opaque);
				}
			} else if (hasFocus) {
				_delegate.setForeground(_focused.foreground);
				_delegate.setBackground(_focused.background);
				_delegate.setOpaque(_focused.opaque);			
			} else if (_evenBackground != null) {
				_delegate.setForeground(_default.foreground);
				if(row%2 == 0)
					_delegate.setBackground(_evenBackground);								
				else			
					_delegate.setBackground(_oddBackground);								
				// Forced opaque so the stripe colour is painted even when the plain snapshot was
				// transparent.
				_delegate.setOpaque(true);
			} else {
				_delegate.setForeground(_default.foreground);
				_delegate.setBackground(_default.background);
				_delegate.setOpaque(_default.opaque);
			}
			// The same instance serves every cell and holds only the state of the last one
			// rendered.
			return _delegate;
						
		}
								
	}
	
	/**
	 * Probes the String renderer with sample text in all four selection and focus combinations;
	 * header comes from the first call's row, so a negative first row fixes the snapshots to row
	 * -1 for good.
	 */
	private void initialize(JTable table, boolean header) {		
		TableCellRenderer defaultRenderer = table.getDefaultRenderer(String.class);
		
		// default
		int row = header? -1 : 0;
		Component c = defaultRenderer.getTableCellRendererComponent(table, "Bla", false, false, row, 0);
		_default = new Config(c);
		
		// selected
		c = defaultRenderer.getTableCellRendererComponent(table, "Bla", true, false, row, 0);
		_selected = new Config(c);

		// focused
		c = defaultRenderer.getTableCellRendererComponent(table, "Bla", false, true, row, 0);
		_focused = new Config(c);
		
		// focused and selected
		c = defaultRenderer.getTableCellRendererComponent(table, "Bla", true, true, row, 0);
		_focusedSelected = new Config(c);
		
		_initialized = true;
	}
	
	/**
	 * Holds a component's foreground, background and opacity as they were when constructed, so
	 * later changes to the reused renderer component do not alter them.
	 */
	private static class Config {
		Color foreground;
		Color background;
		boolean opaque;
		
		public Config(Component c) {
			foreground = c.getForeground();
			background = c.getBackground();
			opaque     = c.isOpaque();
		}		
	}

}
