package ch.ergon.lib.layout;

import java.awt.Component;
import java.util.Hashtable;

/**
 * An <code>ELayoutElement</code> represents a part of a layout that is defined
 * by its constraints under the constraints of its parent layout. Furthermore,
 * each <code>ELayoutElement</code> has a name, which identifies this 
 * particular element in its layout tree. A root <code>ELayoutElement</code> 
 * does not need constraints nor a name.
 *
 * <br>An <code>ELayoutElement</code> may contain other 
 * <code>ELayoutElement</code>s, defined by the <code>ELayout</code> special
 * subclass.
 *
 * <code>ELayoutElement</code>s can be used for creating a tree of elements in
 * order to provide the programmatic way to hierarchically assemble a layout.
 *
 * <br>The property constants (beginning with PROP_*) are used to store certain
 * properties in an <code>ELayoutElement</code>. They may be used as keys with 
 * the <code>getProperty</code> and <code>setProperty</code> methods.
 */
public class ELayoutElement {

    private static final boolean DEBUG = !true;

    /**
     * contains the name of this layout
     */
    public final static String PROP_NAME = "@Name";

    /**
     * contains this component's constraints
     */
    public final static String PROP_CONSTRAINTS = "@Constraints";

    /**
     * contains the component belonging to this element (may be null)
     */
    public final static String PROP_COMPONENT = "@Component";

    /**
     * Holds every property, including name, constraints and component. Hashtable rejects null
     * values, so a property can never be set to null. This is why setName and setComponent skip
     * null, while setConstraints(null) throws NullPointerException.
     */
    private final Hashtable _props = new Hashtable(7 /* capacity */);
    private ELayout _parent;

    public ELayoutElement() {
    }

    public ELayoutElement(Object constraints, String name)
        throws ErgonLayoutException {
        this();
        // These setters are final and are called from the constructor, so they cannot run subclass
        // code before the subclass is initialised.
        setConstraints(constraints);
        setName(name);
    }

    public Object getConstraints() {
        return getProperty(PROP_CONSTRAINTS);
    }

    /**
     * Sets the constraints.
     */
    public final void setConstraints(Object constraints) {
        setProperty(PROP_CONSTRAINTS, constraints);
    }

    /**
     * This method is used to defined arbitrary properties for an element.
     *
     * @param propertyName the property name
     * @param value the property value
     * @return the previous value, if this was already defined, else 
     *    <code>null</code>
     * @see #getProperty(String)
     * @see #PROP_COMPONENT
     * @see #PROP_NAME
     * @see #PROP_CONSTRAINTS
     */
    public final Object setProperty(String propertyName, Object value) {
        // Overwrites any earlier value; a null name or null value throws NullPointerException.
        return _props.put(propertyName, value);
    }

    /**
     * This method is used to access arbitrary properties of an element. The
     * property keys <code>PROP_*</code> defined in subclasses of 
     * <code>ELayoutElement</code> are already used to store internal
     * information, but you are free to store other properties in an 
     * <code>ELayoutElement</code>, too.
     *
     * @param propertyName the key of the property
     * @return the value of the property with the specified key, or 
     *   <code>null</code> if this key does not exist
     * @see #setProperty(String, Object)
     * @see #PROP_COMPONENT
     * @see #PROP_NAME
     * @see #PROP_CONSTRAINTS
     */
    public Object getProperty(String propertyName) {
        return _props.get(propertyName);
    }

    public String getName() {
        return (String) _props.get(PROP_NAME);
    }

    /**
     * Sets the name. <code>null</code> is ignored.
     */
    public final void setName(String name) {
        if (name != null)
            _props.put(PROP_NAME, name);
    }

    /**
     * Returns the <code>LayoutElement</code> this component is contained in.
     * If this <code>LayoutElement</code> is the root, then 
     * <code>null</code> is returned.
     */
    public ELayout getParent() {
        return _parent;
    }

    protected void setParent(ELayout parent) {
        // Only the upward link; the parent's list of children is kept by ELayout.putNewAt.
        _parent = parent;
    }

    /**
     * Returns the root element of this <code>LayoutElement</code>
     */
    public ELayoutElement getRoot() {
        // Follows the parent links up to the element without a parent; a root returns itself.
        if (_parent == null)
            return this;
        return _parent.getRoot();
    }

    /**
     * Returns the <code>Component</code> whose layout is defined by this
     * <code>ELayoutElement</code>.
     * As mentioned in the class description, a layout element does not
     * necessarily have a component.
     */
    public Component getComponent() {
        return (Component) getProperty(PROP_COMPONENT);
    }

    /**
     * Sets the <code>Component</code>. <code>null</code> is ignored.
     */
    public final void setComponent(Component component) {
        if (component != null) {
            setProperty(PROP_COMPONENT, component);
        }
    }

    public String toString() {
        // May return null for an element without a name, such as a root.
        return getName();
    }
}
