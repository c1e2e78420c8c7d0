/*
 * Moves values between Swing components and properties of a delegate object, where each property
 * is named by a string path that reflection resolves to a getX/setX method or to a public field.
 * Data reaches the widgets through updateWidgets, which reads each path with getFieldValue and
 * pushes the value into the named component with setComponentValue. User edits go back through
 * listeners that linkToData picks by component type, and each listener calls setFieldValue. A
 * static UpdateLock counter is raised while widgets are being filled, and every listener returns
 * early while it is nonzero, so changes made by the program are not written back. attachAction
 * resolves an ACTION path to a delegate method once, and calls it on each user event, with
 * convertTo adapting values to parameter and field types.
 */
package ch.ergon.lib.layout.util;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.ESelectionActionEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BoundedRangeModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Provides basic data binding between Swing components and fields of a delegate object.<br>
 * 
 * Binding is one way only (data -> component) or (data <- component)
 * 
 * Table components are not handled.
 */
public class EBindingHelper {
    private static final boolean DEBUG = false;

    /**
     * A component name ending in this suffix refers to the model of the widget named by the rest;
     * doUpdateWidgets strips it before looking the widget up.
     */
    public static final String MODEL_REF_SUFFIX = ".model";

    /**
     * Empty parameter list that findAndInvoke uses to look up exact no-argument getters.
     */
    private static final Class[] NO_PARAM = new Class[] {};

    private static final Class[] SELECTION_ACTION_EVENT_PARAM = new Class[] {
            ESelectionActionEvent.class,
    };
    private static final Class[] ACTION_EVENT_PARAM = new Class[] {
            ActionEvent.class,
    };

    private static final Class[] STRING_PARAM = new Class[] {
            String.class,
    };

    private static final Class[] INT_PARAM = new Class[] {
            int.class,
    };

    /**
     * Same update as updateWidgets, except that the first failing field/component pair is thrown
     * to the caller instead of being printed, so a caller can check that every pair resolves.
     */
    public static void testUpdateWidgets(Object delegate, String[] fields,
            String[] components, ENameComponentMap nameToComponent)
            throws Exception {
        doUpdateWidgets(true, delegate, fields, components, nameToComponent);
    }

    /**
     * fields and components are parallel arrays: fields[i] is read from delegate and shown in the
     * component registered under components[i].
     */
    public static void updateWidgets(Object delegate, String[] fields,
            String[] components, ENameComponentMap nameToComponent) {
        try {
            doUpdateWidgets(false, delegate, fields, components, nameToComponent);
        } catch (Exception e) {
            //per-component exceptions are only rethrown in test mode
            throw new RuntimeException("Implementation error in doUpdateWidgets");
        }
    }

    /**
     * Change contents of components to values from fields of delegate. 
     */
    private static void doUpdateWidgets(boolean testOnly, Object delegate, String[] fields,
            String[] components, ENameComponentMap nameToComponent)
            throws Exception {
        // Raising the lock before any widget changes makes every binding listener ignore the
        // events that setComponentValue fires; because it is a counter, a nested update leaves it
        // nonzero until the outer one also decrements.
        _updateLock.inc();
        try {
            // Pairs are handled from the last index to the first, so the last pair is filled
            // first.
            for (int i = fields.length - 1; i >= 0; i--) {
                try {
                    // The value is read before the component is looked up, so a bad field path
                    // fails the pair even when the component exists.
                    Object value = getFieldValue(delegate, fields[i]);
                    Component comp = nameToComponent.getComponent(components[i]);
                    // A null component means no widget has this exact name, so the name is then
                    // treated as a reference to a widget's model.
                    if (comp != null) {
                        setComponentValue(comp, value);
                    }
                    else {
                        String compName = components[i];
                        // For example "table.model" becomes "table"; a name without the suffix is
                        // looked up unchanged.
                        if (compName.endsWith(MODEL_REF_SUFFIX)) {
                            compName = compName.substring(0, compName.length() - MODEL_REF_SUFFIX.length());
                        }
                        Component widget = nameToComponent.getComponent(compName);
                        // The path "Model" goes through getFieldValue, so it calls the widget's
                        // getModel() or, failing that, reads a public field named Model.
                        Object bm = getFieldValue(widget, "Model");
                        // Only models that are EBindingModel instances are refreshed; any other
                        // model is left as it is.
                        if (bm instanceof EBindingModel) {
                            ((EBindingModel)bm).updateData();
                        }
                    }
                }
                catch (Exception e) {
                    // In test mode the first failure ends the loop; the finally block still
                    // releases the lock.
                    if (testOnly) {
                        throw e;
                    }
                    // Outside test mode the failure is printed and the remaining pairs are still
                    // processed.
                    System.err.println("Cannot set component " + components[i] +
                                               " to value of " + fields[i] + e.toString());
                }
            }
        }
        finally {
            //always release the lock, even when an exception is thrown
            _updateLock.dec();
        }
    }

    /**
     * Installs one listener that writes user changes in comp back to the delegate path held in the
     * DATAPATH property. The delegate and path are captured now, so later changes to the
     * descriptor have no effect. Components of any type not listed get no listener and no message.
     */
    public static void linkToData(Component comp, EComponentDescriptor descr) {
        Object delegate = descr.getDelegate("");
        String fieldName = (String) descr.getProperty("DATAPATH");

        if (comp instanceof JLabel) {
            //labels are only updated, not bound
        }
        else if (comp instanceof JTextComponent) {
            // Text components write back only when they lose focus, not on each keystroke.
            comp.addFocusListener(new BindingFocusListener(delegate, fieldName));
        }
        else if (comp instanceof JSlider) {
            // The listener sits on the model, not on the slider, so any change to the model value,
            // including one made by code outside updateWidgets, is written to the delegate.
            BoundedRangeModel model = ((JSlider) comp).getModel();
            model.addChangeListener(new BindingChangeListener(delegate, fieldName));
        }
        else if (comp instanceof JProgressBar) {
            BoundedRangeModel model = ((JProgressBar) comp).getModel();
            model.addChangeListener(new BindingChangeListener(delegate, fieldName));
        }
        else if (comp instanceof JList) {
            ((JList) comp).addListSelectionListener(
                    new BindingSelectionListener(delegate, fieldName));
        }
        else if (comp instanceof JComboBox) {
            ((JComboBox) comp).addActionListener(new BindingActionListener(delegate, fieldName));
        }
        else if (comp instanceof AbstractButton) {
            ((AbstractButton) comp).addItemListener(new BindingItemListener(delegate, fieldName));
        }
    }

    /**
     * Sets the value shown by a component from a model object, according to
     * the component's type.
     */
    public static void setComponentValue(Component component, Object value) {
        // For labels, text components, sliders and progress bars the value is dereferenced, so it
        // must not be null; buttons need a Boolean, and any other type fails the cast.
        if (component instanceof JLabel) {
            ((JLabel) component).setText(value.toString());
        }
        else if (component instanceof JTextComponent) {
            ((JTextComponent) component).setText(value.toString());
        }
        else if (component instanceof JSlider) {
            // Numbers are truncated by intValue, so 3.7 becomes 3; anything else is parsed from
            // its string form, so "42" works but "4.2" throws NumberFormatException.
            if (value instanceof Number) {
                ((JSlider) component).setValue(((Number) value).intValue());
            }
            else {
                ((JSlider) component).setValue(Integer.parseInt(value.toString()));
            }
        }
        else if (component instanceof JProgressBar) {
            if (value instanceof Number) {
                ((JProgressBar) component).setValue(((Number) value).intValue());
            }
            else {
                ((JProgressBar) component).setValue(Integer.parseInt(value.toString()));
            }
        }
        else if (component instanceof JList) {
            // For this list class the value, or each element of an array value, is replaced by its
            // toString() before matching, so an Integer 2 selects an element equal to "2".
            if (component instanceof EButtonGroupList) {
                if (value != null) {
                    if (value.getClass().isArray()) {
                        // The array is cloned so the caller's array is left unchanged; it must be
                        // an object array, and a null element throws NullPointerException.
                        Object[] stringArray = ((Object[]) value).clone();
                        for (int i = 0; i < stringArray.length; i++) {
                            stringArray[i] = stringArray[i].toString();
                        }
                        value = stringArray;
                    }
                    else {
                        value = value.toString();
                    }
                }
            }

            // A null value clears the selection.
            if (value == null) {
                ((JList) component).setSelectedIndices(new int[0]);
            }
            else if (value.getClass().isArray()) {
                Object[] valueArray = (Object[]) value;
                // Each value gets the index of the last list element that equals it. A value not in
                // the list keeps an index past its end, which setSelectedIndices ignores.
                int[] indices = new int[valueArray.length];
                ListModel listModel = ((JList) component).getModel();
                Arrays.fill(indices, listModel.getSize());
                // Example: list [a, b, a] and values [a, c] start as indices [3, 3]; index 0 sets
                // indices[0] to 0, b matches nothing, index 2 sets indices[0] to 2, giving [2, 3],
                // so only the a at index 2 is selected.
                for (int listIndex = 0; listIndex < listModel.getSize(); listIndex++) {
                    Object element = listModel.getElementAt(listIndex);
                    for (int valueIndex = 0;
                         valueIndex < valueArray.length;
                         valueIndex++) {
                        if (element.equals(valueArray[valueIndex])) {
                            indices[valueIndex] = listIndex;
                            break;
                        }
                    }
                }
                ((JList) component).setSelectedIndices(indices);
            }
            else {
                ((JList) component).setSelectedValue(value, true);
            }
        }
        else if (component instanceof JComboBox) {
            JComboBox comboBox = (JComboBox) component;
            // Converting to Object.class returns a scalar unchanged; an array gives its single
            // element, null when empty, or its first element plus an error message when longer.
            Object newSel = convertTo(value, Object.class);
            if (newSel == null) {
                // A null value, or an empty array, selects the empty string instead of leaving the
                // old selection.
                comboBox.setSelectedItem("");
            }
            else {
                comboBox.setSelectedItem(newSel);
            }
        }
        else if (component instanceof AbstractButton) {
            ((AbstractButton) component).setSelected(((Boolean) value).booleanValue());
        }
        else {
            // Unsupported component types raise an error instead of being ignored.
            throw new IllegalArgumentException("Component type " + component.getClass().getName() + " not supported");
        }
    }

    /**
     * Returns the value currently shown by a component, according to the
     * component's type.
     */
    public static Object getComponentValue(Component component) {
        // Mirrors setComponentValue type by type, in the same order of checks.
        if (component instanceof JLabel) {
            return ((JLabel) component).getText();
        }
        else if (component instanceof JTextComponent) {
            return ((JTextComponent) component).getText();
        }
        else if (component instanceof JSlider) {
            return new Integer(((JSlider) component).getValue());
        }
        else if (component instanceof JProgressBar) {
            return new Integer(((JProgressBar) component).getValue());
        }
        else if (component instanceof JList) {
            JList compList = (JList) component;
            // The result type depends on the selection mode: one object or null in single
            // selection, otherwise an Object[] that is empty when nothing is selected.
            if (compList.getSelectionMode() == ListSelectionModel.SINGLE_SELECTION) {
                return compList.getSelectedValue();
            }
            else {
                return compList.getSelectedValues();
            }
        }
        else if (component instanceof JComboBox) {
            return ((JComboBox) component).getSelectedItem();
        }
        else if (component instanceof AbstractButton) {
            return new Boolean(((AbstractButton) component).isSelected());
        }
        else {
            throw new IllegalArgumentException("Component type " + component.getClass().getName() + " not supported");
        }
    }

    /*

     How automatic type conversion works.

     null: null, or an empty array for array types.
     scalar to array: wrapped in an array with one element.
     array to array: elements copied into an array of the target component type.
     array to scalar: a single element is converted, an empty array gives null,
     otherwise the first element is used.
     scalar to String: toString(); to Integer/int: Integer.decode(); to Boolean/boolean: Boolean.valueOf().
     */
    public static Object convertTo(Object object, Class targetType) {
        if (object == null) {
            if (targetType.isArray()) {
                return Array.newInstance(targetType.getComponentType(), 0);
            }
            else {
                return null;
            }
        }

        Class objectClass = object.getClass();

        // An exact class match returns the same object, without copying.
        if (objectClass == targetType) {
            return object;
        }
        else if (targetType.isArray()) {
            if (objectClass.isArray()) {
                // The source must be an object array; System.arraycopy throws ArrayStoreException
                // when an element does not fit the target component type, such as a String into
                // Integer[].
                Object[] valueArray = (Object[]) object;
                Object result = Array.newInstance(targetType.getComponentType(), valueArray.length);
                System.arraycopy(valueArray, 0, result, 0, valueArray.length);
                return result;
            }
            else {
                // A scalar is wrapped, so "x" converted to String[] gives {"x"}.
                Object result = Array.newInstance(targetType.getComponentType(), 1);
                Array.set(result, 0, object);
                return result;
            }
        }
        else if (objectClass.isArray()) {
            Object[] valueArray = (Object[])object;
            if (valueArray.length == 1) {
                // A single element is converted recursively, so {"7"} converted to int gives the
                // Integer 7.
                return convertTo(valueArray[0], targetType);
            }
            else if (valueArray.length == 0) {
                return null;
            }
            else {
                System.err.println("ERR: multi value assignment to non array field. ");
                dumpArray(System.err, valueArray, " ");
                System.err.println();
                // With several elements the first is returned without conversion, so {"1", "2"}
                // converted to int gives the String "1".
                return valueArray[0];
            }
        }
        else if (targetType.isAssignableFrom(objectClass)) {
            // This test comes before the String, Integer and Boolean cases, so an Integer asked
            // for as Number or Object is returned as it is.
            return object;
        }
        else if (targetType == String.class) {
            return object.toString();
        }
        else if (targetType == Integer.class ||
                   targetType == int.class) {
            // Integer.decode reads "0x10" and "#10" as hex and a leading 0 as octal, so "010"
            // gives 8; text that is not a number throws NumberFormatException. An int target also
            // gets a boxed Integer, which reflection unboxes.
            return Integer.decode(object.toString());
        }
        else if (targetType == Boolean.class ||
                   targetType == boolean.class) {
            // Boolean.valueOf gives true only for "true" in any letter case; every other text
            // gives false.
            return Boolean.valueOf(object.toString());
        }
        else {
            // Any other target gets the object unchanged, so a type mismatch shows up later as an
            // IllegalArgumentException from reflection.
            return object;
        }
    }

    /**
     * Wraps setFieldValue so that the four reflective failures are printed to stderr instead of
     * thrown; other exceptions, such as NumberFormatException from convertTo, still reach the
     * caller.
     */
    private static void setFieldValueAndCatch(Object delegate, String path, Object value) {
        try {
            setFieldValue(delegate, path, value);
        }
        catch (NoSuchFieldException e) {
            // Raised when there is neither a matching setter nor a public field with the path's
            // name.
            System.err.println("Field " + path + " not a public field of " +
                                       delegate.getClass());
        }
        catch (IllegalAccessException e) {
            System.err.println("Field " + path + " of " +
                                       delegate.getClass() + " not accessible");
        }
        catch (IllegalArgumentException e) {
            System.err.println("Objects of type " + (value == null ? null : value.getClass()) + " not compatible with " +
                                       "Field " + path + " of " + delegate.getClass());
        }
        catch (InvocationTargetException e) {
            System.err.println("Error calling set" + path + " of " +
                                       delegate.getClass());
            // The target exception is the one thrown inside the setter itself, so its stack trace
            // is the useful one.
            Throwable targetException = e.getTargetException();
            if (targetException != null) {
                targetException.printStackTrace(System.err);
            }
        }
    }

    /**
     * Extracts parameter list from string.
     * 
     * @param path field path with bracketed parameters
     * @param expandTrailing if true, reserves one extra empty slot at the end
     * @return array of parameter strings
     */
    private static Object[] extractParams(String path, boolean expandTrailing) {
        // The first ']' must be the last character, so "Item[1]x" is rejected before tokenizing.
        if (path.indexOf(']') != path.length() - 1) {
            throw new IllegalArgumentException("malformed params " + path);
        }
        StringTokenizer tokens = new StringTokenizer(path, "[,]");
        // Delimiters collapse, so "Item[3,x]" yields the tokens Item, 3, x; the name is skipped,
        // giving count 2 and params {"3", "x"}, or {"3", "x", null} when a trailing slot is
        // reserved. "Item[]" gives count 0.
        int count = tokens.countTokens() - 1;
        tokens.nextToken();
        Object[] params;
        if (expandTrailing) {
            params = new Object[count + 1];
        }
        else {
            params = new Object[count];
        }
        for (int i = 0; i < count; i++) {
            params[i] = tokens.nextToken();
        }
        return params;
    }

    /**
     * Returns the method's result, or null when doInvoke is false, in which case the call only
     * checks that a candidate exists. With arguments, the first public method with the right name
     * and parameter count is taken, in getMethods order, which is unspecified; parameter types are
     * not compared.
     */
    private static Object findAndInvoke(Object delegate, String methodName,
            Object[] argv, boolean doInvoke) throws NoSuchMethodException,
                                                        IllegalAccessException,
                                                        InvocationTargetException {
        if (argv == null) {
            // getMethod throws NoSuchMethodException when there is no exact no-argument match,
            // which the callers take as the cue to fall back to field access.
            return delegate.getClass().getMethod(methodName, NO_PARAM).invoke(delegate);
        }
        else {
            Method[] methods = delegate.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (methodName.equals(m.getName())) {
                    Class[] paramTypes = m.getParameterTypes();
                    if (paramTypes.length == argv.length) {
                        for (int argIndex = 0; argIndex < argv.length; argIndex++) {
                            // Arguments are converted in place, so the caller's array holds the
                            // converted values afterwards, even on the dry run.
                            argv[argIndex] = convertTo(argv[argIndex], paramTypes[argIndex]);
                        }
                        if (doInvoke) {
                            return m.invoke(delegate, argv);
                        }
                        return null;
                    }
                }
            }
            // Also thrown when the name exists but no overload takes argv.length parameters.
            throw new NoSuchMethodException(methodName + " in " + delegate.getClass());
        }
    }

    /**
     * Allows setting of fields in delegate by using method invoking or normal field access.
     * Use convertTo for type conversion if necessary.
     */
    public static void setFieldValue(Object delegate, String path, Object value) throws
            NoSuchFieldException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {

        // lastIndexOf splits "a.b.c" into "a.b", resolved recursively by getFieldValue, and "c",
        // which is set on the result.
        int idx = path.lastIndexOf('.');
        if (idx != -1) {
            delegate = getFieldValue(delegate, path.substring(0, idx));
            path = path.substring(idx + 1);
        }
        Object[] params;
        idx = path.indexOf('[');
        if (idx != -1) {
            // "Item[3]" with value v becomes a call to setItem with the converted "3" followed by
            // v.
            params = extractParams(path, true);
            path = path.substring(0, idx);
        }
        else {
            // A plain path calls a one-argument setter whose single argument is the value.
            params = new Object[1];
        }
        params[params.length - 1] = value;

        // The path is used as written, so "Name" calls setName; the same text names the public
        // field in the fallback.
        String methodName = "set" + path;
        try {
            findAndInvoke(delegate, methodName,
                          params, true);
        }
        catch (NoSuchMethodException e) {
            // The field fallback runs only when no setter matches; a setter that exists but throws
            // gives InvocationTargetException and no field access. Any bracket parameters are not
            // used here.
            Field field = delegate.getClass().getField(path);
            field.set(delegate, convertTo(value, field.getType()));
        }
    }

    /**
     * Allows getting of fields in delegate through a get method or, failing
     * that, public field access. Dotted paths are resolved step by step.
     */
    public static Object getFieldValue(Object delegate, String path) throws
            NoSuchFieldException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        int idx = path.lastIndexOf('.');
        if (idx != -1) {
            delegate = getFieldValue(delegate, path.substring(0, idx));
            path = path.substring(idx + 1);
        }
        // A null params array makes findAndInvoke look for an exact no-argument getter.
        Object[] params = null;
        idx = path.indexOf('[');
        if (idx != -1) {
            params = extractParams(path, false);
            path = path.substring(0, idx);
        }

        // For example "Count" calls getCount(), and "Item[2]" calls a one-parameter getItem with
        // "2" converted to its parameter type.
        String methodName = "get" + path;

        try {
            return findAndInvoke(delegate, methodName, params, true);
        }
        catch (NoSuchMethodException e) {
            // The fallback reads a public field named exactly like the path.
            return delegate.getClass().getField(path).get(delegate);
        }
    }

    /**
     * Sets the outlet field in delegate to component, or outlet array.
     */
    public static void setOutlet(Component component, EComponentDescriptor descr) {
        // The OUTLET property names the delegate path that receives the component itself.
        Object delegate = descr.getDelegate("");
        String path = (String) descr.getProperty("OUTLET");
        try {
            // Reflective failures are already printed inside setFieldValueAndCatch; this catch
            // covers any other exception from the store.
            setFieldValueAndCatch(delegate, path, component);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Binds a text component to a field of the delegate when focus is lost.
     */
    private static class BindingFocusListener extends FocusAdapter {

        /**
         * Delegate and path are fixed at link time, and every later focus loss writes to them.
         */
        private final Object _delegate;
        private final String _path;

        public BindingFocusListener(Object delegate, String path) {
            _delegate = delegate;
            _path = path;
        }

        public void focusLost(FocusEvent focusEvent) {
            // Temporary focus loss, such as switching to another window, does not commit the text.
            if (focusEvent.isTemporary()) {
                return;
            }
            // Focus changes during an update from the delegate must not write the widget value
            // back.
            if (_updateLock.isLocked()) {
                return;
            }
            try {
                JTextComponent comp =
                        ((JTextComponent) focusEvent.getComponent());
                // The raw text is passed on; convertTo in setFieldValue adapts it to the setter's
                // parameter or the field's type.
                String value = comp.getText();
                setFieldValueAndCatch(_delegate, _path, value);
                //read back the possibly filtered value
                setComponentValue(comp, getFieldValue(_delegate, _path));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the text of a document to a field of the delegate.
     */
    private static class BindingDocumentListener implements DocumentListener {

        private final Object _delegate;
        private final String _path;

        public BindingDocumentListener(Object delegate, String path) {
            _delegate = delegate;
            _path = path;
        }

        public void changedUpdate(DocumentEvent e) {
            updateDelegate(e);
        }

        public void insertUpdate(DocumentEvent e) {
            updateDelegate(e);
        }

        public void removeUpdate(DocumentEvent e) {
            updateDelegate(e);
        }

        /**
         * Insert, remove and attribute-change events all lead here, so the delegate receives the
         * whole text after every edit.
         */
        private void updateDelegate(DocumentEvent e) {
            if (_updateLock.isLocked()) {
                return;
            }
            Document doc = e.getDocument();
            try {
                // getText can throw BadLocationException, which the catch below prints.
                String value = doc.getText(0, doc.getLength());
                setFieldValueAndCatch(_delegate, _path, value);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Binds a slider or progress bar model to a field of the delegate.
     */
    private static class BindingChangeListener implements ChangeListener {

        private final Object _delegate;
        private final String _path;

        public BindingChangeListener(Object delegate, String path) {
            _delegate = delegate;
            _path = path;
        }

        public void stateChanged(ChangeEvent changeEvent) {
            if (_updateLock.isLocked()) {
                return;
            }
            // The listener is registered on the model, so the source is checked to be one, and
            // other sources are ignored.
            Object eventSource = changeEvent.getSource();
            if (eventSource instanceof BoundedRangeModel) {
                int selected = ((BoundedRangeModel) eventSource).getValue();
                try {
                    // The Integer is adapted by convertTo, so int, Integer and String targets all
                    // work.
                    setFieldValueAndCatch(_delegate, _path, new Integer(selected));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds the selection of a list to a field of the delegate.
     */
    private static class BindingSelectionListener implements ListSelectionListener {

        private final Object _delegate;
        private final String _path;

        public BindingSelectionListener(Object delegate, String path) {
            _delegate = delegate;
            _path = path;
        }

        public void valueChanged(ListSelectionEvent listSelectionEvent) {
            // Intermediate events, such as those during a mouse drag, are skipped, so only the
            // final selection is written.
            if (listSelectionEvent.getValueIsAdjusting()) {
                return;
            }
            if (_updateLock.isLocked()) {
                return;
            }
            // This is always an array, even in single selection mode; convertTo reduces a
            // one-element array to its element for a scalar target, and an empty selection to
            // null.
            Object[] selection = ((JList) listSelectionEvent.getSource()).getSelectedValues();
            try {
                setFieldValueAndCatch(_delegate, _path, selection);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the selected item of a combo box to a field of the delegate.
     */
    private static class BindingActionListener implements ActionListener {

        private final Object _delegate;
        private final String _path;

        public BindingActionListener(Object delegate, String path) {
            _delegate = delegate;
            _path = path;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            if (_updateLock.isLocked()) {
                return;
            }
            // The selected item can be null when nothing is selected, and convertTo passes null on
            // unchanged.
            Object selection = ((JComboBox) actionEvent.getSource()).getSelectedItem();
            try {
                setFieldValueAndCatch(_delegate, _path, selection);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the selected state of a toggle button or check box to a field of the delegate.
     */
    private static class BindingItemListener implements ItemListener {

        private final Object _delegate;
        private final String _path;

        public BindingItemListener(Object delegate, String path) {
            _delegate = delegate;
            _path = path;
        }

        public void itemStateChanged(ItemEvent itemEvent) {
            if (_updateLock.isLocked()) {
                return;
            }
            Object source = itemEvent.getSource();
            // The button's current state is read instead of the event's state change, so the field
            // always gets what the button shows.
            Boolean selection = new Boolean(((AbstractButton) source).isSelected());
            try {
                setFieldValueAndCatch(_delegate, _path, selection);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Suppresses the binding listeners while components are updated
     * from the delegate.
     */
    private static class UpdateLock {

        /**
         * Number of doUpdateWidgets calls in progress; listeners skip their work while it is
         * nonzero.
         */
        private int _lock = 0;

        /**
         * The methods are synchronized so that calls from different threads keep the count
         * consistent.
         */
        private synchronized void inc() {
            _lock++;
        }

        private synchronized void dec() {
            _lock--;
        }

        private synchronized boolean isLocked() {
            return _lock != 0;
        }
    }

    /**
     * One static instance serves every binding, so an update in progress suppresses write-back for
     * every bound component, not only those being updated.
     */
    private static final UpdateLock _updateLock = new UpdateLock();

    public static void attachAction(Component comp,
                                    final EComponentDescriptor descr) {
        // The ACTION property holds a method path with an optional dotted prefix and optional
        // bracketed parameters.
        final String actionMethodName = (String) descr.getProperty("ACTION");
        final Object delegate = descr.getDelegate("");

        // A dry run with doInvoke false checks that a matching method exists before any listener
        // is added; if none is found, a message is printed and nothing is attached.
        if (!findAndCallActionMethod(delegate, actionMethodName, null, false)) {
            System.err.println("Method " + actionMethodName + " not found in " + delegate.getClass());
            return;
        }

        if (comp instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) comp;
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (_updateLock.isLocked()) {
                        return;
                    }
                    // Buttons pass the raw ActionEvent to the action method.
                    findAndCallActionMethod(delegate, actionMethodName, e, true);
                }
            });
        }
        else if (comp instanceof JTextField) {
            final JTextField field = (JTextField) comp;
            field.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (_updateLock.isLocked()) {
                        return;
                    }
                    //pass the current text of the field along with the event
                    ESelectionActionEvent newEvent = new ESelectionActionEvent(e, new String[] { field.getText() });
                    findAndCallActionMethod(delegate, actionMethodName, newEvent, true);
                }
            });
        }
        else if (comp instanceof JComboBox) {
            final JComboBox box = (JComboBox) comp;
            box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (_updateLock.isLocked()) {
                        return;
                    }
                    // getSelectedObjects gives the selected item in a one-element array, or an
                    // empty array when nothing is selected.
                    ESelectionActionEvent newEvent = new ESelectionActionEvent(e, box.getSelectedObjects());
                    findAndCallActionMethod(delegate, actionMethodName, newEvent, true);
                }
            });
        }
        else if (comp instanceof JList) {
            final JList list = (JList) comp;
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    if (_updateLock.isLocked()) {
                        return;
                    }
                    // List events are wrapped together with the currently selected values.
                    ESelectionActionEvent newEvent = new ESelectionActionEvent(e, list.getSelectedValues());
                    findAndCallActionMethod(delegate, actionMethodName, newEvent, true);
                }
            });
        }
        else {
            // Other component types are only reported; no listener is added.
            System.err.println("ACTION tag invalid. " + comp.getClass() + ":" + comp.getName()
                                       + " must be AbstractButton, JTextField, JList or JComboBox");
        }
    }

    private static boolean findAndCallActionMethod(Object delegate, String actionMethodName, ActionEvent e,
                                                   boolean doInvoke) {
        // A component without an ACTION property has no method name, and the answer is false.
        if (actionMethodName == null) {
            return false;
        }
        String methodName = actionMethodName;
        try {
            // A dotted prefix is resolved to the object that owns the method; any failure while
            // doing so returns false with no message.
            int dotIndex = methodName.lastIndexOf('.');
            if (dotIndex != -1) {
                delegate = getFieldValue(delegate, methodName.substring(0, dotIndex));
                methodName = methodName.substring(dotIndex + 1);
            }
        }
        catch (Exception f) {
            return false;
        }
        Object[] params;
        int bracketIndex = methodName.indexOf('[');
        if (bracketIndex != -1) {
            // Bracketed parameters get one extra trailing slot, which receives the event.
            params = extractParams(methodName, true);
            methodName = methodName.substring(0, bracketIndex);
        }
        else {
            params = new Object[1];
        }
        // During the dry run e is null, so the slot holds null.
        params[params.length - 1] = e;
        // first try with the event as last argument, then without it
        try {
            try {
                // Since findAndInvoke matches only name and parameter count, an event that does
                // not fit the chosen parameter makes invoke throw IllegalArgumentException, which
                // falls through to the next attempt.
                findAndInvoke(delegate, methodName, params, doInvoke);
                return true;
            }
            catch (NoSuchMethodException f) {
            }
            catch (IllegalArgumentException f) {
            }
            // The second attempt drops the event slot: "save[a]" first tries save(a, event), then
            // save(a), and a plain "save" tries save(event), then save().
            Object[] maybeStrings = new Object[params.length - 1];
            System.arraycopy(params, 0, maybeStrings, 0, maybeStrings.length);

            try {
                findAndInvoke(delegate, methodName, maybeStrings, doInvoke);
                return true;
            }
            catch (NoSuchMethodException f) {
            }
            catch (IllegalArgumentException f) {
            }
        }
        catch (IllegalAccessException f) {
            // An exception thrown by the action method itself ends up in the catch below; it is
            // printed and the result is false.
            System.err.println("Method " + methodName + " not accessible in " + delegate.getClass());
            f.printStackTrace(System.err);
        }
        catch (Exception f) {
            System.err.println("Error calling " + methodName);
            f.printStackTrace(System.err);
        }
        return false;
    }

    /**
     * Calls m on delegate; an error thrown inside m is printed with its own stack trace,
     * reflective failures are printed with the method name, and none reach the caller.
     */
    private static void invokeAndCatch(Object delegate, Method m, Object[] actionParams) {
        try {
            m.invoke(delegate, actionParams);
        }
        catch (InvocationTargetException f) {
            System.err.println("Error calling " + m.getName());
            Throwable targetException = f.getTargetException();
            if (targetException != null) {
                targetException.printStackTrace(System.err);
            }
        }
        catch (IllegalAccessException f) {
            System.err.println("Method " + m.getName() + " not accessible in " + delegate.getClass());
            f.printStackTrace(System.err);
        }
        catch (Exception f) {
            System.err.println("Error calling " + m.getName());
            f.printStackTrace(System.err);
        }
    }

    /**
     * Prints each element as its text followed by its class name in parentheses, putting the
     * separator between elements; for example {"a", 1} with " " prints "a (java.lang.String)  1
     * (java.lang.Integer) ". A null array prints NULL, a null element prints null.
     */
    private static void dumpArray(PrintStream stream, Object[] array, String separator) {
        if (array == null) {
            stream.print("NULL");
            return;
        }

        int i;
        for (i = 0; i < array.length; i++) {
            if (array[i] == null) {
                stream.print("null");
            }
            else {
                stream.print(array[i].toString() + " (" +
                                     array[i].getClass().getName() + ") ");
            }
            if (i < (array.length - 1)) {
                stream.print(separator);
            }
        }
        if (array.length == 0) {
            stream.print("<empty array>");
        }
    }

}
