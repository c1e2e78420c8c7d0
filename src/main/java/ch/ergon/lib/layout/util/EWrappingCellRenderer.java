/*
 * Picks its rendering path from which constructor ran: a renderer (given, or fetched from the
 * table for the first column rendered), or a single wrapped JLabel or JTextComponent. On the
 * renderer path the returned component is only recoloured for stripes. On the wrapped path the
 * first call captures the default String renderer's colours in four states, and each later call
 * copies one of those Config snapshots onto the wrapped component according to selection and
 * focus.
 */
package ch.ergon.lib.layout.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/** 
 * A TableCellRenderer delegating either to a given renderer (or the table's
 * default renderer for the column class) or to a wrapped label or text component,
 * optionally painting alternating row backgrounds.
 */
public class EWrappingCellRenderer implements TableCellRenderer {
	
	/**
	 * Null on the renderer path; its non-null value is what sends calls to the wrapped-component
	 * branch.
	 */
	private final JComponent _delegate;
	/**
	 * Filled in lazily by the colour-only constructor's first render and never replaced
	 * afterwards.
	 */
	private TableCellRenderer _renderer;
	
	/**
	 * Guards the one-time probe; the Config fields are null before it is set.
	 */
	private boolean _initialized = false;
	private Config _default;			
	private Config _focused;	
	private Config _selected;
	private Config _focusedSelected;	
	
	/**
	 * Checked by each constructor to be null or non-null together.
	 */
	private Color _evenBackground;
	private Color _oddBackground;
	
	public EWrappingCellRenderer(JComponent component, 
						  		  Color evenBackground, 
						  		  Color oddBackground)
		throws IllegalArgumentException {
		
		super();
		
		if (component instanceof JLabel)
			_delegate = component;
		else if(component instanceof JTextComponent) {
			// Set read-only because it is used only to show values.
			_delegate = component;
			((JTextComponent)component).setEditable(false);
		} else
			throw new IllegalArgumentException("delegate type not supported");
		
		_renderer = null;
		
		_evenBackground = evenBackground;
		_oddBackground = oddBackground;
		// Passing exactly one stripe colour, say only an even one, throws here.
		if ((_evenBackground == null) != (_oddBackground == null))
			throw new IllegalArgumentException("even and odd background must be set together");
		
	}
	
	
	public EWrappingCellRenderer(TableCellRenderer renderer, 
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
	public EWrappingCellRenderer(Color evenBackground, Color oddBackground)
		throws IllegalArgumentException {

		super();

		_delegate = null;
		_renderer = null;

		_evenBackground = evenBackground;
		_oddBackground = oddBackground;
		if ((_evenBackground == null) != (_oddBackground == null))
			throw new IllegalArgumentException("even and odd background must be set together");
		
	}
	
	public EWrappingCellRenderer(JComponent component) 
		throws IllegalArgumentException {
		
		// With a null stripe pair, plain cells fall through to the _default snapshot.
		this(component, null, null);
		
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
		
		// The renderer looked up for this column's class is cached, so a later call for another
		// column class still uses it.
		if (_delegate == null && _renderer == null) {
			_renderer = table.getDefaultRenderer(table.getColumnClass(column));
		}

		if(_renderer != null) {
			
			Component c = _renderer.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
			
			if (!selected && !hasFocus && _evenBackground != null) {
				// A row of 6 yields 0 and the even colour; a row of 7 yields 1 and the odd colour;
				// -1 also takes the odd colour. The component must be a JComponent for the cast
				// below.
				if(row%2 == 0)
					c.setBackground(_evenBackground);								
				else			
					c.setBackground(_oddBackground);								
				((JComponent)c).setOpaque(true);
			}
			
			// Selected and focused cells are returned exactly as the renderer made them.
			return c;
			
		} else {
			
			if (!_initialized)
				initialize(table, row < 0);
			
			// A null value becomes empty text.
			String text = value == null ? "" : value.toString();
			if(_delegate instanceof JLabel)
				((JLabel)_delegate).setText(text);
			else
				((JTextComponent)_delegate).setText(text);
			
			// Focus together with selection uses its own snapshot; striping is reached only when
			// neither flag is set.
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
				// Opacity is forced so the stripe colour shows.
				_delegate.setOpaque(true);
			} else {
				_delegate.setForeground(_default.foreground);
				_delegate.setBackground(_default.background);
				_delegate.setOpaque(_default.opaque);
			}
			// Every cell gets this one component back, reconfigured on each call.
			return _delegate;
						
		}
		
	}
	
	/**
	 * The header flag reflects only the first call; the snapshots are never refreshed, so later
	 * changes to the table's look are not picked up.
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
	 * Copies colours and opacity out of the probe component at construction, so later probes or
	 * renders on the same component leave it unchanged.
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
