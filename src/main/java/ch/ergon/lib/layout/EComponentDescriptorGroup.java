package ch.ergon.lib.layout;

/**
 * Specialization of <code>EComponentDescriptor</code> to handle component
 * desriptors describing subcomponents, ie. for groups.
 */
public class EComponentDescriptorGroup extends EComponentDescriptor {

    private static final boolean DEBUG = false;

    /**
     * Kept in insertion order: buildGroup adds children in this order and name lookups return the
     * first match.
     */
    private final java.util.Vector _descriptors;


    /**
     * create an instance
     *
     * @see EComponentDescriptor#EComponentDescriptor(Object, ch.ergon.lib.layout.util.EOrderedMap)
     */
    public EComponentDescriptorGroup(Object delegates) {
        // Groups have no lookup table, so the inherited getComponent(String) throws
        // NullPointerException on a group.
        super(delegates, null);
        _descriptors = new java.util.Vector();
    }


    /**
     * add an EComponent to the group
     */
    public void addDescriptor(EComponentDescriptor ecd) {
        _descriptors.addElement(ecd);
    }


    /**
     * get the descriptors currently included in the group
     */
    public EComponentDescriptor[] getDescriptors() {
        // Returns a copy; changing the array does not change the group.
        EComponentDescriptor[] descs = new EComponentDescriptor[_descriptors.size()];
        _descriptors.copyInto(descs);
        return (descs);
    }


    /**
     * remove a descriptor from the group
     */
    public void removeDescriptor(String name) {
        // Only the first descriptor with this name is removed; name must not be null.
        for (int i = 0; i < _descriptors.size(); i++) {
            if (name.equals(((EComponentDescriptor) _descriptors.elementAt(i)).getName())) {
                _descriptors.removeElementAt(i);
                break;
            }
        }
    }


    /**
     * find a descriptor in the group
     */
    public EComponentDescriptor getDescriptor(String name) {
        for (int i = 0; i < _descriptors.size(); i++) {
            EComponentDescriptor tmpCD = (EComponentDescriptor) _descriptors.elementAt(i);
            if (name.equals(tmpCD.getName()))
                return (tmpCD);
        }
        return (null);
    }


    /**
     * set the component of the group descriptor. The component MUST
     * be of the base class <code>java.awt.Container</code>.
     */
    public void setComponent(java.awt.Component p) {
        // null is also rejected, since null is no instance of Container.
        if (!(p instanceof java.awt.Container))
            throw new IllegalArgumentException("group component must implement java.awt.Container");
        super.setComponent(p);
    }


    /**
     * build group from stored information in descriptors. The actual
     * methods for building are specific to the concrete implementations
     * of the layout engine. Therefore the use of the implemented engine
     * determines what kind of group in the actual frame/dialog is built.
     */
    public void buildGroup() {
        // The group component must be set first, and every child descriptor needs its component
        // before this call.
        java.awt.Container container = (java.awt.Container) getComponent();
        if (container == null)
            throw new IllegalArgumentException("no type specified for the group");

        for (int i = 0; i < _descriptors.size(); i++) {
            EComponentDescriptor descriptor = (EComponentDescriptor) _descriptors.elementAt(i);
            container.add(descriptor.getComponent());
        }
    }
}
