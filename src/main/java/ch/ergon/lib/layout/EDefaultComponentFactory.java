/*
 * Builds Swing components from layout descriptors: getComponent resolves a class from the
 * descriptor type, instantiates it with or without the descriptor's model, names it, and then
 * applies every descriptor property. Plain properties go through setAttribute, which parses string
 * values into dimensions, colours, borders, alignments and selection modes, or passes already
 * typed objects through. The ACTION, OUTLET and DATAPATH properties are handed to EBindingHelper
 * only after all plain properties are set. An EBindingTableModel takes its own path, which builds
 * the column model from the binding columns and makes a JTable end a running edit when focus
 * leaves it. The factory holds only static constants, so one instance can serve many descriptors.
 */
package ch.ergon.lib.layout;

import ch.ergon.lib.layout.util.EBindingHelper;
import ch.ergon.lib.layout.util.EButtonGroupList;
import ch.ergon.lib.layout.util.EBindingTableColumn;
import ch.ergon.lib.layout.util.EBindingTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class EDefaultComponentFactory
    implements EComponentFactory
{
    private static final boolean DEBUG = false;
    private static final Class[] NO_PARAM = new Class[0];
    /**
     * Parameter type lists for the reflective lookups of setText(String), and of setColumns(int)
     * and setRows(int) with the primitive int type.
     */
    private static final Class[] STRING_PARAM = { String.class };
    private static final Class[] INT_PARAM = { Integer.TYPE };
    
    public EDefaultComponentFactory()
    {
        super();
    }
    
    /**
     * Ermittelt aus dem Layoutfile die entsprechende Klasse.<br>
     * Die Klasse wird nur ermittelt aber nicht instantiiert.<br>
     */
    public Class getComponentClass(EComponentDescriptor descriptor)
    {
        String componentType = descriptor.getType();
        
        if (componentType == null)
            throw new NullPointerException("component type must not be null");
        
        // Any type beginning with 'J' is looked up only as a class in javax.swing, so 'JButton'
        // resolves to javax.swing.JButton. A missing class is swallowed and ends in the null
        // return below, and such types never reach the button group or renderer checks.
        if (componentType.startsWith("J"))
            try
            {
                return Class.forName("javax.swing." + componentType);
            }
            catch (ClassNotFoundException ex)
            {
            }
        else if ("buttonGroup".equals(componentType) || "buttongroup".equals(componentType))
        {
            // Both spellings of the button group type map to the same class.
            return EButtonGroupList.class;
        }
        else if ("cellRenderer".equals(componentType))
        {
            return DefaultTableCellRenderer.class;
        }
        // Unknown types, and 'J' types with no javax.swing class, yield null, which getComponent
        // passes on to its own caller instead of failing.
        return null;
    }
    
    /**
     * Erzeugt und initialisiert die Komponente gemaess Beschreibung.<br>
     * 
     * @param descriptor
     * @return
     */
    public Component getComponent(EComponentDescriptor descriptor)
    {
        String name = descriptor.getName();
        
        // The name is checked before the class is resolved, so a descriptor without a name fails
        // with NullPointerException even when its type is unknown.
        if (name == null)
            throw new NullPointerException("component name must not be null");
        
        Class clazz = getComponentClass(descriptor);
        
        if (clazz == null)
            return null;
        
        // The model decides the construction path in createComponent; a null model means the
        // public no-argument constructor.
        Component c = createComponent(clazz, descriptor.getModel());
        
        // The name is set before the attributes are applied, so the error messages that setText,
        // setColumns and setRows print already include it.
        c.setName(name);
        setAttributes(c, descriptor);
        return c;
    }
    
    public Component createComponent(Class clazz, Object model)
    {
        Object component = null;
        
        try
        {
            // Dispatches on the model: null uses the no-argument constructor, an
            // EBindingTableModel goes to createNewTable, and any other model goes to
            // createNewInstance, which needs a public one-argument constructor that accepts it.
            if (model == null)
                component = clazz.newInstance();
            else if (model instanceof EBindingTableModel)
                component = createNewTable(clazz, (EBindingTableModel) model);
            else
                component = createNewInstance(clazz, model);
            // The cast is inside the try, so a class that is not a Component also ends in the
            // wrapped RuntimeException.
            return (Component) component;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Every failure is printed and rethrown unchecked; the RuntimeException carries only
            // the text of the original exception, not the exception itself as its cause.
            throw new RuntimeException("" + ex);
        }
    }
    
    public final Component createComponent(String layoutClass)
    {
        // This overload always throws, whatever the argument; components are built from
        // descriptors through getComponent.
        throw new RuntimeException("deprecated");
    }
    
    private Component createNewTable(Class clazz, EBindingTableModel model)
        throws NoSuchMethodException, InstantiationException, IllegalAccessException,
        InvocationTargetException
    {
        // Columns come only from the binding model's list, added in array order. Because a column
        // model is passed to the constructor, JTable does not create its own columns from the
        // table model.
        TableColumnModel tableColumnModel = new DefaultTableColumnModel();
        EBindingTableColumn[] columns = model.getColumns();
        
        for (int i = 0; i < columns.length; i++)
            tableColumnModel.addColumn(columns[i]);
        Constructor constructor = null;
        
        try
        {
            // The first lookup matches the exact runtime classes, the binding model's class and
            // DefaultTableColumnModel, since getConstructor accepts no subtypes; a failure is
            // swallowed so the general signature can be tried.
            constructor =
                clazz.getConstructor(
                                     new Class[] {
                                         model.getClass(), tableColumnModel.getClass()
                                     });
        }
        catch (Exception ex)
        {
        }
        if (constructor == null)
        {
            // The fallback uses the signature (TableModel, TableColumnModel), which JTable itself
            // offers. If the class lacks it, getConstructor throws NoSuchMethodException and
            // createComponent wraps that.
            constructor =
                clazz.getConstructor(new Class[] { TableModel.class, TableColumnModel.class });
        }
        
        if (constructor == null)
        {
            throw new NoSuchMethodException(
                                            "No constructor for params " + TableModel.class
                                                    + "," + TableColumnModel.class + " in "
                                                    + clazz);
        }
        Component component =
            (Component) constructor.newInstance(new Object[] { model, tableColumnModel });
        
        // Only JTable instances get the focus handling; other components built from a table model
        // are returned unchanged.
        if (component instanceof JTable)
        {
            // On a permanent focus loss during editing, editCellAt first stops the running cell
            // editor, which commits its value when the editor accepts it. removeEditor then closes
            // whatever editor is left. A temporary focus loss, or the focus moving into the table's
            // own editor, leaves the edit open; the client property then ends the edit when the
            // focus leaves the table from the editor.
            ((JTable) component).putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            component.addFocusListener(new FocusAdapter() {
                
                public void focusLost(FocusEvent e)
                {
                    JTable table = (JTable) component;
                    
                    // A null opposite component counts as leaving the table, so moving focus to
                    // nothing inside this program also ends the edit.
                    if (e.isTemporary() == false && (e.getOppositeComponent() == null
                        || !SwingUtilities.isDescendingFrom(e.getOppositeComponent(), table)))
                    {
                        if (table.isEditing())
                        {
                            table.editCellAt(
                                             table.getSelectedRow(),
                                             table.getSelectedColumn());
                            table.removeEditor();
                        }
                    }
                }
            });
        }
        
        return component;
    }
    
    private Object createNewInstance(Class clazz, Object model)
        throws NoSuchMethodException, InstantiationException, IllegalAccessException,
        InvocationTargetException
    {
        Constructor constructor = null;
        
        try
        {
            // Exact match on the model's runtime class comes first; getConstructor rejects a
            // constructor whose parameter is only a supertype of that class, and the exception is
            // swallowed.
            constructor = clazz.getConstructor(new Class[] { model.getClass() });
        }
        catch (Exception ex)
        {
        }
        if (constructor == null)
        {
            // The fallback scan over public constructors takes the first one whose single
            // parameter the model is an instance of. For a DefaultComboBoxModel given to
            // JComboBox, the exact lookup fails and JComboBox(ComboBoxModel) is found here. If
            // several match, the choice depends on the order of getConstructors, which Java leaves
            // unspecified.
            Constructor[] constructors = clazz.getConstructors();
            
            for (int i = 0; i < constructors.length; i++)
            {
                Class params[] = constructors[i].getParameterTypes();
                
                if ((params.length == 1) && (params[0].isInstance(model)))
                {
                    constructor = constructors[i];
                    break;
                }
            }
        }
        if (constructor == null)
        {
            // No one-argument constructor accepts the model, so construction fails;
            // createComponent turns this into a RuntimeException.
            throw new NoSuchMethodException("No constructor for param "
                    + model.getClass() + " in " + clazz);
        }
        return constructor.newInstance(new Object[] { model });
    }
    
    public void setAttributes(Component component, EComponentDescriptor descriptor)
    {
        // The three binding properties are only noted during the loop and applied after it. Every
        // plain attribute is therefore set before any binding, whatever order the descriptor
        // enumerates its names in.
        boolean attachAction = false;
        boolean setOutlet = false;
        boolean linkToData = false;
        Enumeration enu = descriptor.getPropertyNames();
        
        while (enu.hasMoreElements())
        {
            String propertyName = (String) enu.nextElement();
            
            // ACTION, OUTLET and DATAPATH only set flags. MODEL_DATAPATH and names starting with
            // '@' are not applied to the component here, and every other name goes to setAttribute
            // with its raw descriptor value.
            if ("ACTION".equals(propertyName))
                attachAction = true;
            else if ("OUTLET".equals(propertyName))
                setOutlet = true;
            else if ("DATAPATH".equals(propertyName))
                linkToData = true;
            else if ("MODEL_DATAPATH".equals(propertyName))
            {
            }
            else if (propertyName.startsWith("@"))
            { // skip variables
            }
            else
            {
                setAttribute(
                             component,
                             propertyName,
                             descriptor.getProperty(propertyName));
            }
        }
        // Bindings run in a fixed order, action first, then outlet, then data link, and each runs
        // at most once because only a flag records it.
        if (attachAction)
            attachAction(component, descriptor);
        if (setOutlet)
            setOutlet(component, descriptor);
        if (linkToData)
            linkToData(component, descriptor);
    }
    
    /**
     * These three public hooks delegate to EBindingHelper, and a subclass can override them to
     * change how bindings are made.
     */
    public void setOutlet(Component component, EComponentDescriptor descriptor)
    {
        EBindingHelper.setOutlet(component, descriptor);
    }
    
    public void attachAction(Component component, EComponentDescriptor descriptor)
    {
        EBindingHelper.attachAction(component, descriptor);
    }
    
    public void linkToData(Component component, EComponentDescriptor descriptor)
    {
        EBindingHelper.linkToData(component, descriptor);
    }
    
    /**
     * Setzt die Attribute 'name' auf den Wert 'value'.<br>
     * Kann von Subklassen ueberschrieben werden.<br>
     * 
     * @param component
     *                Setzt die Property auf der entsprechenden Komponente.
     * @param name
     *                Name des Attributes
     * @param value
     *                Wert des Attributes
     */
    public void setAttribute(Component component, String name, Object value)
    {
        // Only JComponent instances take attributes; other components, and names not listed below,
        // are ignored without error. A null value throws NullPointerException for every name that
        // calls toString, and a value that does not parse throws NumberFormatException from the
        // numeric branches.
        if (component instanceof JComponent)
        {
            JComponent jcomp = (JComponent) component;
            
            // Enabled, Visible and Opaque become true only for the exact lowercase text 'true'.
            // PaintLabels, PaintTicks and Editable use Boolean.valueOf, which ignores case, so
            // 'TRUE' turns on slider labels but disables a component. DisplayedMnemonic, the
            // slider properties and SelectionMode cast directly, so on another component type they
            // throw ClassCastException. DisplayedMnemonic takes the first character and throws on
            // an empty value.
            if ("MaximumSize".equals(name))
                jcomp.setMaximumSize(getDimension(value));
            else if ("MinimumSize".equals(name))
                jcomp.setMinimumSize(getDimension(value));
            else if ("PreferredSize".equals(name))
                jcomp.setPreferredSize(getDimension(value));
            else if ("Foreground".equals(name))
                jcomp.setForeground(getColor(value));
            else if ("Background".equals(name))
                jcomp.setBackground(getColor(value));
            else if ("Border".equals(name))
                jcomp.setBorder(getBorder(value));
            else if ("Font".equals(name))
                jcomp.setFont(getFont(value));
            else if ("Enabled".equals(name))
                jcomp.setEnabled("true".equals(value.toString()));
            else if ("Visible".equals(name))
                jcomp.setVisible("true".equals(value.toString()));
            else if ("Opaque".equals(name))
                jcomp.setOpaque("true".equals(value.toString()));
            else if ("AlignmentX".equals(name))
                jcomp.setAlignmentX(Float.valueOf(value.toString()).floatValue());
            else if ("AlignmentY".equals(name))
                jcomp.setAlignmentY(Float.valueOf(value.toString()).floatValue());
            else if ("ToolTipText".equals(name))
                jcomp.setToolTipText(value.toString());
            else if ("Text".equals(name))
                setText(jcomp, value.toString());
            else if ("Columns".equals(name))
                setColumns(jcomp, Integer.parseInt(value.toString()));
            else if ("Rows".equals(name))
                setRows(jcomp, Integer.parseInt(value.toString()));
            else if ("HorizontalAlignment".equals(name))
                setHorizontalAlignment(jcomp, value.toString());
            else if ("VerticalAlignment".equals(name))
                setVerticalAlignment(jcomp, value.toString());
            else if ("Editable".equals(name))
                setEditable(jcomp, value);
            else if ("DisplayedMnemonic".equals(name))
                ((JLabel) jcomp).setDisplayedMnemonic(value.toString().charAt(0));
            else if ("Icon".equals(name))
                setIcon(jcomp, (Icon) value);
            else if ("Maximum".equals(name))
                setMaximum(jcomp, Integer.parseInt(value.toString()));
            else if ("Minimum".equals(name))
                setMinimum(jcomp, Integer.parseInt(value.toString()));
            else if ("PaintLabels".equals(name))
                ((JSlider) jcomp).setPaintLabels(Boolean.valueOf(value.toString())
                    .booleanValue());
            else if ("PaintTicks".equals(name))
                ((JSlider) jcomp).setPaintTicks(Boolean.valueOf(value.toString())
                    .booleanValue());
            else if ("MajorTickSpacing".equals(name))
                ((JSlider) jcomp).setMajorTickSpacing(Integer.parseInt(value.toString()));
            else if ("MinorTickSpacing".equals(name))
                ((JSlider) jcomp).setMinorTickSpacing(Integer.parseInt(value.toString()));
            else if ("SelectionMode".equals(name))
                ((JList) jcomp).setSelectionMode(getSelectionMode(value.toString()));
        }
    }
    
    /**
     * Only sliders and progress bars take a range here; any other component throws
     * IllegalArgumentException, which setAttribute does not catch.
     */
    public void setMaximum(Component component, int maximum)
    {
        if (component instanceof JSlider)
            ((JSlider) component).setMaximum(maximum);
        else if (component instanceof JProgressBar)
            ((JProgressBar) component).setMaximum(maximum);
        else
            throw new IllegalArgumentException("setMaximum not implemented for "
                    + component.getClass());
    }
    
    /**
     * Same rule as setMaximum, applied to the lower bound.
     */
    public void setMinimum(Component component, int minimum)
    {
        if (component instanceof JSlider)
            ((JSlider) component).setMinimum(minimum);
        else if (component instanceof JProgressBar)
            ((JProgressBar) component).setMinimum(minimum);
        else
            throw new IllegalArgumentException("setMinimum not implemented for "
                    + component.getClass());
    }
    
    /**
     * Only JLabel and its subclasses, such as DefaultTableCellRenderer, accept alignments here;
     * the name is translated by getAlignment.
     */
    public void setHorizontalAlignment(Component component, String alignment)
    {
        if (component instanceof JLabel)
            ((JLabel) component).setHorizontalAlignment(getAlignment(alignment));
        else
            throw new IllegalArgumentException(
                                               "setHorizontalAlignment not implemented for "
                                                       + component.getClass());
    }
    
    public void setVerticalAlignment(Component component, String alignment)
    {
        if (component instanceof JLabel)
            ((JLabel) component).setVerticalAlignment(getAlignment(alignment));
        else
            throw new IllegalArgumentException(
                                               "setVerticalAlignment not implemented for "
                                                       + component.getClass());
    }
    
    public void setEditable(Component component, Object value)
    {
        // Boolean.valueOf yields true only for 'true' in any letter case; every other text,
        // including 'yes', makes the component read-only.
        boolean editable = Boolean.valueOf(value.toString()).booleanValue();
        
        if (component instanceof JComboBox)
            ((JComboBox) component).setEditable(editable);
        else if (component instanceof JTextComponent)
            ((JTextComponent) component).setEditable(editable);
        else
            throw new IllegalArgumentException("setEditable not implemented for "
                    + component.getClass());
    }
    
    /**
     * The value must already be an Icon; setAttribute casts it, so an icon given as a string
     * throws ClassCastException before this method is reached.
     */
    public void setIcon(Component component, Icon icon)
    {
        if (component instanceof JLabel)
            ((JLabel) component).setIcon(icon);
        else if (component instanceof AbstractButton)
            ((AbstractButton) component).setIcon(icon);
        else
            throw new IllegalArgumentException("setIcon not implemented for "
                    + component.getClass());
    }
    
    public void setText(Component component, String text)
    {
        // Labels and text components are set directly. Any other class is tried through a public
        // setText(String) found by reflection, which covers buttons via AbstractButton. Reflection
        // failures are printed to System.err and not rethrown, so building the layout continues
        // with the text unset.
        if (component instanceof JLabel)
            ((JLabel) component).setText(text);
        else if (component instanceof JTextComponent)
            ((JTextComponent) component).setText(text);
        else
            
            try
            {
                component.getClass().getMethod("setText", STRING_PARAM).invoke(
                                                                                  component,
                                                                                  new Object[] { text });
            }
            catch (NoSuchMethodException ex)
            {
                System.err.println("Method setText not found for " + component.getClass()
                        + ":" + component.getName());
                ex.printStackTrace(System.err);
            }
            catch (IllegalAccessException ex)
            {
                System.err.println("Method setText not accessible "
                        + component.getClass() + ":" + component.getName());
                ex.printStackTrace(System.err);
            }
            catch (InvocationTargetException ex)
            {
                System.err.println("Error calling setText for " + component.getClass()
                        + ":" + component.getName());
                // The exception thrown inside setText itself is unwrapped, so its own stack trace
                // is printed rather than the wrapper's.
                Throwable thr = ex.getTargetException();
                
                if (thr != null)
                    thr.printStackTrace(System.err);
            }
    }
    
    public void setColumns(Component component, int columns)
    {
        // Reflection looks only for setColumns(int), because INT_PARAM holds the primitive int
        // type; the Integer passed to invoke is unboxed for the call. Failures are logged as in
        // setText.
        if (component instanceof JTextField)
            ((JTextField) component).setColumns(columns);
        else if (component instanceof JTextArea)
            ((JTextArea) component).setColumns(columns);
        else
            
            try
            {
                component.getClass().getMethod("setColumns", INT_PARAM).invoke(
                                                                                  component,
                                                                                  new Object[] { new Integer(
                                                                                          columns) });
            }
            catch (NoSuchMethodException ex)
            {
                System.err.println("Method setColumns not found for " + component.getClass()
                        + ":" + component.getName());
                ex.printStackTrace(System.err);
            }
            catch (IllegalAccessException ex)
            {
                System.err.println("Method setColumns not accessible "
                        + component.getClass() + ":" + component.getName());
                ex.printStackTrace(System.err);
            }
            catch (InvocationTargetException ex)
            {
                System.err.println("Error calling setColumns for " + component.getClass()
                        + ":" + component.getName());
                Throwable thr = ex.getTargetException();
                
                if (thr != null)
                    thr.printStackTrace(System.err);
            }
    }
    
    public void setRows(Component component, int rows)
    {
        // Only JTextArea is set directly; other classes need a public setRows(int), and failures
        // are logged as in setText.
        if (component instanceof JTextArea)
            ((JTextArea) component).setRows(rows);
        else
            
            try
            {
                component.getClass().getMethod("setRows", INT_PARAM).invoke(
                                                                                  component,
                                                                                  new Object[] { new Integer(
                                                                                          rows) });
            }
            catch (NoSuchMethodException ex)
            {
                System.err.println("Method setRows not found for " + component.getClass()
                        + ":" + component.getName());
                ex.printStackTrace(System.err);
            }
            catch (IllegalAccessException ex)
            {
                System.err.println("Method setRows not accessible "
                        + component.getClass() + ":" + component.getName());
                ex.printStackTrace(System.err);
            }
            catch (InvocationTargetException ex)
            {
                System.err.println("Error calling setRows for " + component.getClass()
                        + ":" + component.getName());
                Throwable thr = ex.getTargetException();
                
                if (thr != null)
                    thr.printStackTrace(System.err);
            }
    }
    
    /**
     * Liefert ein Dimension aus einem String.<br>
     * Erwartet wird der String in der Form: 'xxx,yyyy'.<br> Im Fehlerfall (NumberFormatException)
     * werden Exceptions weitergereicht.<br>
     * 
     * @param sdim
     *                String, der die Dimension beschreibt.
     * @return Instanz des Typs {@link Dimension}, oder <code>null</code> bei leerem String.
     */
    public Dimension getDimension(Object sdim) throws NumberFormatException
    {
        // An already built Dimension is returned as it is; any value that is neither a Dimension
        // nor a String throws ClassCastException.
        if (sdim instanceof Dimension)
            return (Dimension) sdim;
        String dim = (String) sdim;
        
        if ((dim == null) || (dim.length() == 0))
            return null;
        // For '120,30' the index is 3, giving width 120 and height 30. An index of -1 (no comma)
        // or 0 (leading comma) is rejected. Spaces are not trimmed, so '120, 30' throws
        // NumberFormatException from parseInt.
        int index = dim.indexOf(',');
        
        if (index <= 0)
            throw new NumberFormatException("Dimension " + dim
                    + " illegal use 'xxx,yyy'");
        int width = Integer.parseInt(dim.substring(0, index));
        int height = Integer.parseInt(dim.substring(index + 1));
        return new Dimension(width, height);
    }
    
    /**
     * Liefert die Color aus dem String.<br>
     * Unterstuetzt werden:
     * <ul>
     * <li>black
     * <li>blue
     * <li>cyan
     * <li>darkGray
     * <li>gray
     * <li>green
     * <li>lightGray
     * <li>magenta
     * <li>orange
     * <li>pink
     * <li>red
     * <li>white
     * <li>yellow
     * </ul>
     * Andere Werte werden als Zahl (z.B. 0xRRGGBB) dekodiert.<br>
     * 
     * @param color
     * @return Instanz von {@link Color}.
     */
    public static Color getColor(Object color) throws NumberFormatException
    {
        // The names are case-sensitive, so 'Black' is not matched; it falls through to numeric
        // decoding, which throws NumberFormatException.
        if (color instanceof Color)
            return (Color) color;
        
        if ("black".equals(color))
            return Color.black;
        else if ("blue".equals(color))
            return Color.blue;
        else if ("cyan".equals(color))
            return Color.cyan;
        else if ("darkGray".equals(color))
            return Color.darkGray;
        else if ("gray".equals(color))
            return Color.gray;
        else if ("green".equals(color))
            return Color.green;
        else if ("lightGray".equals(color))
            return Color.lightGray;
        else if ("magenta".equals(color))
            return Color.magenta;
        else if ("orange".equals(color))
            return Color.orange;
        else if ("pink".equals(color))
            return Color.pink;
        else if ("red".equals(color))
            return Color.red;
        else if ("white".equals(color))
            return Color.white;
        else if ("yellow".equals(color))
            return Color.yellow;
        // Integer.decode accepts hexadecimal with '0x' or '#', octal with a leading 0, and
        // decimal. '#00FF00' decodes to 65280, giving opaque green, because the Color(int)
        // constructor ignores the top byte. A null value reaches this line and throws
        // NullPointerException.
        int rgb = Integer.decode(color.toString()).intValue();
        return new Color(rgb);
    }
    
    /**
     * Liefert ein Border aus dem String.<br>
     * Unterstuetzt werden:
     * <ul>
     * <li>'None'
     * <li>'Line'
     * <li>'LineWithSpace(xxx)': 'xxx' = Padding
     * <li>'RaisedLoweredBevel'
     * <li>'Etched'
     * <li>'EtchedWithSpace(xxx)': 'xxx' = Padding
     * <li>'Title(text)'
     * <li>'TitleWithSpace(text,xxx)': 'xxx' = Padding
     * </ul>
     * 
     * 
     * @param border
     *                Name der Border oder Instanz von {@link Border}
     * @return Instanz von {@link Border} oder <code>null</code> bei leerem String oder 'None'.
     * @exception IllegalArgumentException
     *                    Border kann nicht dekodiert werden
     */
    public Border getBorder(Object border)
    {
        // Typed borders pass through; a value that is neither a Border nor a String throws
        // ClassCastException.
        if (border instanceof Border)
            return (Border) border;
        
        String b = (String) border;
        
        if ((b == null) || (b.length() == 0))
            return null;
        
        // 'None' yields no border, the same result as an empty or null value.
        if ("None".equals(b) || "".equals(b))
        {
            System.out.println("BORDER=null");
            return null;
        }
        else if ("Line".equals(b))
            return BorderFactory.createLineBorder(Color.black);
        else if (b.startsWith("LineWithSpace("))
        {
            // 'LineWithSpace(4)' yields a black line outside 4 pixels of empty padding on all four
            // sides. getBorderParameters fills the one slot, so a comma in the parentheses is
            // rejected as too many parameters.
            String param[] = new String[1];
            getBorderParameters(b, param, ',');
            int border1 = Integer.parseInt(param[0]);
            return BorderFactory.createCompoundBorder(
                                                      BorderFactory.createLineBorder(Color.black),
                                                      BorderFactory.createEmptyBorder(
                                                                                      border1,
                                                                                      border1,
                                                                                      border1,
                                                                                      border1));
        }
        else if ("RaisedLoweredBevel".equals(b))
            return BorderFactory.createCompoundBorder(
                                                      BorderFactory.createRaisedBevelBorder(),
                                                      BorderFactory.createLoweredBevelBorder());
        else if ("Etched".equals(b))
            return BorderFactory.createEtchedBorder();
        else if (b.startsWith("EtchedWithSpace("))
        {
            String param[] = new String[1];
            getBorderParameters(b, param, ',');
            int border1 = Integer.parseInt(param[0]);
            return BorderFactory.createCompoundBorder(
                                                      BorderFactory.createEtchedBorder(),
                                                      BorderFactory.createEmptyBorder(
                                                                                      border1,
                                                                                      border1,
                                                                                      border1,
                                                                                      border1));
        }
        else if (b.startsWith("Title("))
        {
            // The title is everything between the first '(' and the last character, so
            // 'Title(Address, City)' keeps its comma. Because the prefix test includes the
            // parenthesis, a 'TitleWithSpace(' value never lands here.
            return BorderFactory.createTitledBorder(b.substring(
                                                                b.indexOf("(") + 1,
                                                                b.length() - 1));
        }
        else if (b.startsWith("TitleWithSpace("))
        {
            // 'TitleWithSpace(Address,5)' splits into the title 'Address' and a padding of 5; a
            // comma inside the title makes three parts and is rejected.
            String param[] = new String[2];
            getBorderParameters(b, param, ',');
            String title = param[0];
            int border1 = Integer.parseInt(param[1]);
            return BorderFactory.createCompoundBorder(
                                                      BorderFactory.createTitledBorder(title),
                                                      BorderFactory.createEmptyBorder(
                                                                                      border1,
                                                                                      border1,
                                                                                      border1,
                                                                                      border1));
        }
        else
        {
            // Any other text, including names that differ only in case, is rejected.
            throw new IllegalArgumentException("border type '" + b + "' unknown");
        }
    }
    
    private void getBorderParameters(String b, String[] par, char ch)
    {
        int count = 0;
        
        try
        {
            // Splits the text between the first '(' and the first ')' at each ch and fills par in
            // order. For 'TitleWithSpace(Address,5)' the comma gives par[0]='Address', and the
            // rest up to ')' gives par[1]='5', so count equals par.length.
            int start = b.indexOf("(") + 1;
            int p;
            
            while ((p = b.indexOf(ch, start)) != -1)
            {
                par[count++] = b.substring(start, p);
                start = p + 1;
            }
            par[count++] = b.substring(start, b.indexOf(")"));
        }
        catch (Exception e)
        {
            // Any exception in the scan lands here. More parts than slots overflow the array, and
            // a missing ')' makes substring fail; both are reported as too many parameters.
            throw new IllegalArgumentException("" + b + " has too many parameters!");
        }
        // Fewer parts than slots leave the array short, so TitleWithSpace without a comma fails
        // here.
        if (count < par.length)
            throw new IllegalArgumentException("" + b + " has too few parameters!");
    }
    
    public int getAlignment(String align) throws IllegalArgumentException
    {
        // Maps case-sensitive constant names to SwingConstants values, and both axes share this
        // method. JLabel itself throws IllegalArgumentException when, for example, TOP is used as
        // a horizontal alignment.
        if ("LEFT".equals(align))
            return SwingUtilities.LEFT;
        else if ("CENTER".equals(align))
            return SwingUtilities.CENTER;
        else if ("RIGHT".equals(align))
            return SwingUtilities.RIGHT;
        else if ("LEADING".equals(align))
            return SwingUtilities.LEADING;
        else if ("TRAILING".equals(align))
            return SwingUtilities.TRAILING;
        else if ("TOP".equals(align))
            return SwingUtilities.TOP;
        else if ("BOTTOM".equals(align))
            return SwingUtilities.BOTTOM;
        else
            throw new IllegalArgumentException(
                                               "aligment '" + align + "' unknown");
    }
    
    public Font getFont(Object font)
    {
        // Only ready Font objects are accepted; any string value throws IllegalArgumentException.
        if (font instanceof Font)
            return (Font) font;
        throw new IllegalArgumentException("fonts not supported yet");
    }
    
    public int getSelectionMode(String name)
    {
        // MULTIPLE_SELECTION is accepted as a second name for MULTIPLE_INTERVAL_SELECTION; any
        // other name, including null, throws.
        if ("SINGLE_SELECTION".equals(name))
            return ListSelectionModel.SINGLE_SELECTION;
        else if ("SINGLE_INTERVAL_SELECTION".equals(name))
            return ListSelectionModel.SINGLE_INTERVAL_SELECTION;
        else if ("MULTIPLE_INTERVAL_SELECTION".equals(name))
            return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        else if ("MULTIPLE_SELECTION".equals(name))
            return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        throw new IllegalArgumentException("selection mode '" + name + "' unknown");
    }
}
