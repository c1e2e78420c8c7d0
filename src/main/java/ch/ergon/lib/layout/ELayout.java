package ch.ergon.lib.layout;

import ch.ergon.lib.layout.util.EComponentRelationsStore;
import ch.ergon.lib.layout.util.EOrderedMap;
import ch.ergon.lib.layout.util.ETabbedPaneConstraints;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * This element can be used for creating a tree of ELayoutElements. It has
 * a LayoutManager. 
 *
 * <br>The property constants (beginning with PROP_*) are used to store 
 * certain properties in an ELayout. They may be used as keys with the 
 * <code>getProperty</code> and <code>setProperty</code> methods.
 */
public class ELayout extends ELayoutElement implements EComponentRelationsStore {

    private final static boolean DEBUG = !true;

    /**
     * contains the layout manager for this layout
     */
    public final static String PROP_LAYOUT_MANAGER = "@LayoutManager";

    /**
     * used for saving the default constraints for all child components
     */
    public final static String PROP_DEFAULT_CONSTRAINTS =
        "@DefaultConstraints";

    /**
     * This may be an ordered map of descriptions of components defined in this
     * ELayout.
     * <br> The instances saved in this property should be subclasses of 
     * <code>EComponentDescriptor</code>.
     */
    public final static String PROP_DEF_COMPONENTS = "@DefinedComponents";
    /**
     * This property contains an ordered map of buttons and their activators
     */
    public final static String PROP_ACTIVATORS = "@ButtonActivators";
    /**
     * The component with this name is set the initial focus.
     */
    public final static String PROP_INITIAL_FOCUS =
        "@InitialFocusComponent";

    /**
     * This property contains names of labels and of corresponding
     * components that they are to label.
     * <br> The property value should be an ordered map of label names and the
     * component names as <code>String</code> objects.
     */
    public final static String PROP_LABEL_FOR_SET = "@LabelForSet";

    /**
     * This property contains the immediate value bindings of this ELayout.
     * <br> An ordered map with bindings sets for ELayoutsets is used for this purpose.
     */
    public final static String PROP_VALUE_BINDINGS_SET =
        "@ValueBindingsSet";

    /**
     * Client property key under which the container stores the layout
     * manager used while child components are registered.
     */
    public final static String PROP_STRATEGY_LAYOUT_MANAGER =
        "@StrategyLayoutManager";

    /**
     * Used for un-setting the <code>PROP_ACTIVATORS</code>. It represents an
     * ELayoutSet which does not have any buttons.
     */
    public static final String NO_BUTTON = "@null";

    /**
     * Direct children keyed by name, in insertion order. Names are checked for uniqueness only
     * within this layout here, while rename checks the whole tree.
     */
    private final EOrderedMap _elemsList = new EOrderedMap();

    /**
     * Root layout: the given container becomes this element's component. The descriptor map must
     * be non-null, because every descriptor lookup dereferences it.
     */
    public ELayout(Container container, EOrderedMap predefinedComponents) {
        super();
        if (container == null)
            throw new IllegalArgumentException("container must not be null");
        if (predefinedComponents == null)
            throw new IllegalArgumentException(
                "predefinedComponents must not be null");
        setComponent(container);
        setPredefinedComponentDescriptors(predefinedComponents);
    }

    public ELayout(ELayout parent, Object constraints, String name)
        throws ErgonLayoutException {
        super(constraints, name);
        setParent(parent);
        // A child layout stores the parent's own descriptor map, so a descriptor added or removed
        // anywhere is seen by the whole tree. The parent must be non-null. Adding this layout to
        // the parent's children is left to putNew.
        setPredefinedComponentDescriptors(parent
            .getPredefinedComponentDescriptors());
    }

    public LayoutManager getLayoutManager() {
        return (LayoutManager) getProperty(PROP_LAYOUT_MANAGER);
    }

    public void setLayoutManager(LayoutManager lm) {
        // The component must already be a Container; a layout built by the second constructor has
        // none until setComponent is called. A null manager throws in setProperty, since
        // properties live in a Hashtable.
        setProperty(PROP_LAYOUT_MANAGER, lm);
        ((Container) getComponent()).setLayout(lm);
    }

    /**
     * Sets the default constraints. <code>null</code> is ignored.
     * @param constraints default constraints for all child components.
     */
    public void setDefaultConstraints(Object constraints) {
        // Because null is skipped, default constraints cannot be cleared again through this
        // method.
        if (constraints != null)
            setProperty(PROP_DEFAULT_CONSTRAINTS, constraints);
    }

    /**
     * Returns the default constraints.
     * @return the default constraints of this layout, which serve as default
     *  for the child components. The return value may be <code>null</code>.
     */
    public Object getDefaultConstraints() {
        return getProperty(PROP_DEFAULT_CONSTRAINTS);
    }

    /**
     * This method adds a child layout element at the last position.
     * <br> If you want to add a child element at a different position, 
     * use the method <code>putNewAt</code>.
     *
     * @param layoutElem the layout element to insert.
     * @exception ErgonLayoutException the passed layout element has an 
     *    invalid name.
     * @see #putNewAt(ELayoutElement, int)
     */
    public void putNew(ELayoutElement layoutElem)
        throws ErgonLayoutException {
        putNewAt(layoutElem, _elemsList.size());
    }

    /**
     * This method adds a new child layout element at any position
     *
     * @param layoutElem the layout element
     * @param index the index at which to place the element
     * @exception ErgonLayoutException the passed layout element has an 
     *    invalid name
     */
    public void putNewAt(ELayoutElement layoutElem, int index)
        throws ErgonLayoutException {

        String name = layoutElem.getName();
        if (_elemsList.containsKey(name))
            throw new ErgonLayoutException(name + " is not unique");
        layoutElem.setParent(this);
        _elemsList.putAt(name, layoutElem, index);

        // An element without its own component takes the one from a predefined descriptor of the
        // same name. If there is none, nothing is added to the container. The name must be
        // non-null on this path, since getComponentDescriptor rejects null.
        Component comp = layoutElem.getComponent();
        if (comp == null) {

            // check in the predefined components, it may have a description
            comp = getPredefinedComponent(name);
            if (comp != null) {
                layoutElem.setComponent(comp);
            }
        }

        if (comp != null) {
            addChildComponent(comp, layoutElem);
        }
    }

    /**
     * This method is used to rename an element.
     *
     * @param oldName the name of the element to be changed
     * @param newName the new name that will be assigned to the element
     */
    public void rename(String oldName, String newName)
        throws ErgonLayoutException {

        ELayoutElement element = (ELayoutElement) _elemsList.get(oldName);
        if (element == null) {
            throw new ErgonLayoutException(
                "Element with name \""
                    + oldName
                    + "\" does not exist in"
                    + " this particular ELayout; check perhaps this ELayout's parent?");
        }

        // The new name is checked against every element reachable from the root, so element names
        // stay unique tree-wide; descriptor names are not checked here.
        if (((ELayout) getRoot()).find(newName) != null) {
            throw new ErgonLayoutException(
                "New name \""
                    + newName
                    + "\" is already in use somewhere in ELayout tree");
        }
        _elemsList.rename(oldName, newName);

        // The descriptor is still looked up by the old name; the element list rename above does
        // not touch the descriptor map. Only a descriptor held directly in the predefined map is
        // re-keyed, while a grouped one such as "form.city" only gets its own name changed.
        EComponentDescriptor descriptor = getComponentDescriptor(oldName);
        if (descriptor != null) {
            EOrderedMap predefinedDescriptors =
                getPredefinedComponentDescriptors();
            if (predefinedDescriptors.get(oldName) != null) {
                predefinedDescriptors.rename(oldName, newName);
            }
            descriptor.setName(newName);
        }
        element.setName(newName);
    }

    /**
     * This method removes a child from the ELayout
     */
    public void remove(String name) {
        ELayoutElement removed = (ELayoutElement) _elemsList.remove(name);
        // its component leaves the container as well
        if (removed != null && removed.getComponent() != null) {
            unregisterComponent((Container) getComponent(), removed.getComponent());
        }

        // A dotted name such as "form.street" is removed from the group "form" if that group
        // exists. Otherwise the entry under the full name is dropped from the predefined map.
        EComponentDescriptor cd = getComponentDescriptor(name);
        if (cd != null) {
            EComponentDescriptorGroup cdGroup =
                getComponentDescriptorGroup(name);
            if (cdGroup != null) {
                cdGroup.removeDescriptor(name);
            } else {
                removePredefinedComponentDescriptor(name);
            }
        }
    }

    /**
     * Returns the ELayoutElement with the specified name, if contained.
     * Otherwise <code>null</code> is returned.
     * This method searches only in the direct children, not in the children
     * of directly contained <code>ELayout</code>s.
     * @param name identifier of the <code>ELayoutElement</code>
     * @return Layout element with specified name, if contained as child in 
     *     this <code>ELayout</code>, else <code>null</code>
     */
    public ELayoutElement get(String name) {
        return (ELayoutElement) _elemsList.get(name);
    }

    /**
     * Like get, but when no direct child matches it descends depth-first into nested layouts in
     * child order. The first hit wins, and null means the name occurs nowhere below.
     */
    public ELayoutElement find(String name) {
        ELayoutElement found = (ELayoutElement) _elemsList.get(name);
        if (found == null) {
            for (int i = 0; i < _elemsList.size() && found == null; i++) {
                // now also do the nested ELayouts
                Object o = _elemsList.getValueAt(i);
                if (o instanceof ELayout) {
                    found = ((ELayout) o).find(name);
                }
            }
        }

        return found;
    }

    /**
     * Returns all names of the child elements that are directly 
     * contained in this layout.
     */
    public String[] getNames() {
        // Copies into a new String array, so callers may change the result freely; a non-String
        // key would raise ArrayStoreException.
        Object[] keys_tmp = _elemsList.getKeys();
        String[] keys = new String[keys_tmp.length];
        System.arraycopy(keys_tmp, 0, keys, 0, keys_tmp.length);
        return keys;
    }

    /**
     * Returns all child elements contained in this layout.
     */
    public ELayoutElement[] getElements() {
        Object[] temp = _elemsList.getValues();
        ELayoutElement[] array = new ELayoutElement[temp.length];
        System.arraycopy(temp, 0, array, 0, temp.length);
        return array;
    }

    /**
     * This method actually adds the Component to its parent in a way, depending
     * on the type of the parent. 
     */
    private void addChildComponent(Component component, ELayoutElement le) {
        // While the component is registered, an ErgonLayout is temporarily
        // replaced by the strategy layout manager stored as client property.
        Container parent = (Container) getComponent();
        // This layout must have a Container component. For an ErgonLayout the container must also
        // be a JPanel holding a manager under PROP_STRATEGY_LAYOUT_MANAGER. Container.add hands
        // the constraints to the current manager's addLayoutComponent, so the swap makes the
        // strategy manager receive them; the ErgonLayout is put back afterwards.
        LayoutManager lm = parent.getLayout();
        if (lm instanceof ErgonLayout) {
            parent.setLayout(
                (LayoutManager) ((JPanel) parent)
                    .getClientProperty(PROP_STRATEGY_LAYOUT_MANAGER));
            registerComponent(parent, component, le.getConstraints());
            parent.setLayout(lm);
        } else {
            registerComponent(parent, component, le.getConstraints());
        }
    }

    private final void setPredefinedComponentDescriptors(EOrderedMap defComps) {
        setProperty(PROP_DEF_COMPONENTS, defComps);
    }

    private EOrderedMap getPredefinedComponentDescriptors() {
        return (EOrderedMap) getProperty(PROP_DEF_COMPONENTS);
    }

    public EComponentRelationsStore getComponentRelationsModel() {
        // ELayout is an EComponentRelationsStore for itself
        return this;
    }

    public void setButtonActivators(EOrderedMap activators) {
        setProperty(PROP_ACTIVATORS, activators);
    }

    public EOrderedMap getButtonActivators() {
        return (EOrderedMap) getProperty(PROP_ACTIVATORS);
    }

    public void setInitialFocusComponent(String name) {
        setProperty(PROP_INITIAL_FOCUS, name);
    }

    public String getInitialFocusComponent() {
        return (String) getProperty(PROP_INITIAL_FOCUS);
    }

    public void setLabelsFor(EOrderedMap labelNameToComponentName) {
        setProperty(PROP_LABEL_FOR_SET, labelNameToComponentName);
    }

    public EOrderedMap getLabelsFor() {
        return (EOrderedMap) getProperty(PROP_LABEL_FOR_SET);
    }

    public void setValueBindings(EOrderedMap bindings) {
        setProperty(PROP_VALUE_BINDINGS_SET, bindings);
    }

    public EOrderedMap getValueBindings() {
        return (EOrderedMap) getProperty(PROP_VALUE_BINDINGS_SET);
    }

    public EComponentDescriptor addPredefinedComponentDescriptor(
        EComponentDescriptor desc) {
        // Keyed by the descriptor's name in the map shared by the whole tree.
        return (EComponentDescriptor)
            getPredefinedComponentDescriptors().put(
                desc.getName(),
                desc);
    }

    private void removePredefinedComponentDescriptor(String name) {
        getPredefinedComponentDescriptors().remove(name);
    }

    public EComponentDescriptor[] getComponentDescriptors() {
        EOrderedMap defComps = getPredefinedComponentDescriptors();
        EComponentDescriptor[] ret = new EComponentDescriptor[defComps.size()];
        System.arraycopy(defComps.getValues(), 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Looks first for the full name in the predefined map, then in the group named by the part
     * before the last dot. Example: "address.city" falls back to member "city" of group "address".
     */
    public EComponentDescriptor getComponentDescriptor(String name) {
        if (name == null) {
            throw new NullPointerException("name must not be null");
        }
        EComponentDescriptor descr =
            (EComponentDescriptor) getPredefinedComponentDescriptors().get(
                name);
        if (descr == null) {
            EComponentDescriptorGroup group = getComponentDescriptorGroup(name);
            if (group != null) {
                descr = group.getDescriptor(getNameWithoutGroup(name));
            }
        }
        return descr;
    }

    private String getGroupName(String name) {
        // No dot, or a dot only at index 0, gives null, so ".x" has no group. For "a.b.c" the
        // group is "a.b".
        int lastIndex = name.lastIndexOf('.');
        return lastIndex > 0 ? name.substring(0, lastIndex) : null;
    }

    private String getNameWithoutGroup(String name) {
        // Mirrors getGroupName: "a.b.c" gives "c", and a name without a group gives null.
        int lastIndex = name.lastIndexOf('.');
        return lastIndex > 0 ? name.substring(lastIndex + 1) : null;
    }

    private EComponentDescriptorGroup getComponentDescriptorGroup(String name) {
        String groupName = getGroupName(name);
        if (groupName != null) {
            EComponentDescriptor group =
                (EComponentDescriptor) getPredefinedComponentDescriptors().get(
                    groupName);
            // An entry under the group name that is a plain descriptor, not a group, also yields
            // null.
            if (group instanceof EComponentDescriptorGroup) {
                return (EComponentDescriptorGroup) group;
            }
        }
        return null;
    }

    public Component getPredefinedComponent(String name) {
        EComponentDescriptor componentDesc = getComponentDescriptor(name);
        return
            (componentDesc == null) ? null : componentDesc.getComponent();
    }

    public Component[] getPredefinedComponents() {
        // Only top-level descriptors are asked; members inside a group are not expanded.
        EComponentDescriptor[] descs = getComponentDescriptors();
        Component[] comps = new Component[descs.length];
        for (int i = 0; i < comps.length; i++) {
            comps[i] = descs[i].getComponent();
        }
        return comps;
    }

    public String[] getPredefinedComponentNames() {
        Object[] componentNames_tmp =
            getPredefinedComponentDescriptors().getKeys();
        String[] componentNames = new String[componentNames_tmp.length];
        for (int i = 0; i < componentNames.length; i++) {
            componentNames[i] = (String) componentNames_tmp[i];
        }
        return componentNames;
    }

    /**
     * Adds the component to the container in a way depending on the
     * container type.
     */
    public static void registerComponent(Container cont, Component comp,
        Object constraints) {
        // The Swing subclass checks must come before the generic add, since both classes are
        // Containers. A scroll pane ignores the constraints and replaces its viewport view. A
        // tabbed pane needs non-null ETabbedPaneConstraints; anything else fails with a cast or
        // null error.
        if( cont instanceof JScrollPane ) {
            ((JScrollPane) cont).setViewportView( comp );
        } else if( cont instanceof JTabbedPane ) {
            ((ETabbedPaneConstraints)constraints).addTabWithConstraints( (JTabbedPane) cont, comp );
        } else {
            cont.add(comp, constraints);
        }
    }

    /**
     * unregister a legal component
     */
    public static void unregisterComponent(Container cont, Component comp) {
        // For a scroll pane the component is removed from the viewport, not from the pane itself.
        if (cont instanceof JScrollPane) {
            ((JScrollPane) cont).getViewport().remove(comp);
        } else if (cont instanceof JTabbedPane) {
            cont.remove(comp);
        } else {
            cont.remove(comp);
        }
    }
}
