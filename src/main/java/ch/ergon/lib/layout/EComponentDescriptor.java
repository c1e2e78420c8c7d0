package ch.ergon.lib.layout;

import ch.ergon.lib.layout.util.EOrderedMap;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class serves as the super class for concrete component
 * descriptor classes. Each different implementation of the layout engine
 * uses a specialized component descriptor class to store
 * data needed.
 *
 * @see         ch.ergon.lib.layout.EComponentFactory
 */
public class EComponentDescriptor {

    private static final boolean DEBUG = false;

    /**
     * key to where action is stored in properties
     */
    public static final String PROP_ACTION = "ACTION";
    /**
     * key to where string to field is stored in properties
     */
    public static final String PROP_OUTLET = "OUTLET";
    /**
     * key to where datapath is stored in properties
     */
    public static final String PROP_DATAPATH = "DATAPATH";
    /**
     * key to where modelpath is stored in properties
     */
    public static final String PROP_MODEL_DATAPATH = "MODEL_DATAPATH";

    /**
     * Free-form properties keyed by the PROP_ constants or other strings. Hashtable rejects null
     * keys and values with NullPointerException.
     */
    private final Hashtable _props;

    private String _name;
    private String _type;
    private Object _model;
    private Object _delegates;
    private EOrderedMap _componentLookup;

    private Component _component;


    /**
     * create an instance
     *
     * @param delegates pointer to the delegates. can be a hashtable, in this a lookup will be done with "delegates.lookup(outlet)".
     * @param lookup the lookup table containing entrys for all descriptors. entrys are untyped, key is the name of the entry, value the a descriptor
     */
    public EComponentDescriptor(Object delegates, EOrderedMap lookup) {
        _props = new Hashtable(11);
        _delegates = delegates;
        // lookup may be null; only getComponent(String) uses it.
        _componentLookup = lookup;
    }


    /**
     * store property
     */
    public Object setProperty(String key, Object parameter) {
        // Returns the value previously stored under key, or null.
        return (_props.put(key, parameter));
    }


    /**
     * get a property
     */
    public Object getProperty(String key) {
        return (_props.get(key));
    }


    /**
     * get enumeration of all property keys
     */
    public Enumeration getPropertyNames() {
        return (_props.keys());
    }


    /**
     * get the name of the descriptor
     */
    public String getName() {
        return (_name);
    }


    /**
     * set the name of the component descriptor
     */
    public void setName(String s) {
        _name = s;
    }


    /**
     * get the type of the desriptor
     */
    public String getType() {
        return (_type);
    }


    /**
     * set the type of the descriptor
     */
    public void setType(String s) {
        _type = s;
    }


    /**
     * get the model used
     */
    public Object getModel() {
        return (_model);
    }


    /**
     * set the model used by this component
     */
    public void setModel(Object o) {
        _model = o;
    }


    /**
     * get pointer to component
     */
    public Component getComponent() {
        return (_component);
    }


    /**
     * set pointer to component
     */
    public void setComponent(Component p) {
        _component = p;
    }


    /**
     * get pointer to delegate
     */
    public Object getDelegate(String name) {
        // A Hashtable of delegates is looked up by name and may return null. Any other object is
        // returned for every name.
        if (_delegates instanceof Hashtable)
            return (((Hashtable) _delegates).get(name));
        else
            return (_delegates);
    }


    /**
     * find component with the name given
     */
    public Component getComponent(String name) {
        // The name must be in the lookup table. An unknown name, or the null table that groups
        // pass, ends in NullPointerException.
        EComponentDescriptor descriptor = (EComponentDescriptor) _componentLookup.get(name);
        return (descriptor.getComponent());
    }
}
