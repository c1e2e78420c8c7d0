package ch.ergon.lib.layout;

import ch.ergon.lib.layout.border.EXmlBorderLayoutParserFactory;
import ch.ergon.lib.layout.box.EXmlBoxLayoutParserFactory;
import ch.ergon.lib.layout.flow.EXmlFlowLayoutParserFactory;
import ch.ergon.lib.layout.grid.EXmlGridLayoutParserFactory;
import ch.ergon.lib.layout.gridbag.EXmlGridBagLayoutParserFactory;
import ch.ergon.lib.layout.table.EXmlTableLayoutParserFactory;
import ch.ergon.lib.layout.util.EBindingHelper;
import ch.ergon.lib.layout.util.EComponentInitializer;
import ch.ergon.lib.layout.util.EDefComponentInitializer;
import ch.ergon.lib.layout.util.ENameComponentMap;
import ch.ergon.lib.layout.util.EOrderedMap;
import ch.ergon.lib.layout.xml.EXmlComponentParserFactory;
import ch.ergon.lib.layout.xml.EXmlLayoutImporterFactory;
import ch.ergon.lib.layout.xml.EXmlScrollpaneParserFactory;
import ch.ergon.lib.layout.xml.EXmlTabbedPaneParserFactory;
import ch.ergon.lib.layout.xywh.EXmlXywhLayoutParserFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * As LayoutManager, ErgonLayout handles positioning of components.
 * You specify the layout to use and then simply add components to it to get everything placed at their correct
 * position.
 *
 * This class supports the following actions:
 * <ul>
 * <li>Registering components with the layout through addComponentInitializer(EComponentInitializer).
 * <li>Requesting a list of all available components.
 * <li>Reading and writing widget values to access them programmatically.
 * </ul>
 * ErgonLayout can be used anywhere where a "normal" LayoutManager can be used.
 */

public class ErgonLayout implements LayoutManager2, ENameComponentMap {

	private static final boolean DEBUG = false;
	public static final String ERGON_LAYOUT_DELEGATES_PROPERTY = "ErgonLayoutDelegates";
	public static final String ERGON_LAYOUT_PROPERTY = "ErgonLayout";
	public static final String ERGON_LAYOUT_DATA_PROPERTY = "ErgonLayoutData";

	/**
	 * Constructs an ErgonLayout from the given layout.
	 * @param layoutName unique name of the layout, used to look up the layout importer.
	 * @param container a container to build the layout's UI into.
	 * @param delegates any data object that the layout is bound to.
	 */
	public ErgonLayout(String layoutName, Container container, Object delegates) throws IOException {

		if (layoutName == null)
			throw new NullPointerException("layout name must be specified");
		if (container == null)
			throw new NullPointerException("container must be specified");
		// A null delegate is replaced by a plain Object, so bindings always get a non-null target.
		if (delegates == null)
			delegates = new Object();

		_delegates = delegates;

		// Added first, so it runs before any initializer added later. doAllFixups goes in
		// insertion order.
		addComponentInitializer(new EDefComponentInitializer());

		_layoutName = layoutName;
		// The importer is looked up by name. _createLayoutIfMissing is static, so
		// setCreateLayoutIfMissing affects only layouts constructed afterwards.
		_importer = ELayoutImporterRegistry.getLayoutImporterFor(layoutName, _createLayoutIfMissing);
		// The importer builds the UI into the container. The cast below requires the container
		// to be a JPanel, otherwise ClassCastException is thrown.
		_layout = _importer.addLayout(container, delegates);
		((JPanel) container).putClientProperty(ELayout.PROP_STRATEGY_LAYOUT_MANAGER, _layout.getLayoutManager());
		// These client properties are set only when the static initializer found the inspector
		// class.
		if (_inspectorLoaded) {
			JComponent c = (JPanel) container;
			c.putClientProperty(ERGON_LAYOUT_PROPERTY, this);
			c.putClientProperty(ERGON_LAYOUT_DELEGATES_PROPERTY, delegates);
			c.putClientProperty(ERGON_LAYOUT_DATA_PROPERTY, _layout);
		}
	}

	/**
	 * Constructs an ErgonLayout from the given layout. No layoutimporters will be used for this kind of ErgonLayout. The
	 * layout must be already initiated. Calling methods like {@link ErgonLayout#reload(JComponent, Object, ErgonLayout)}
	 * is not possible with this kind of ErgonLayout.
	 * @param layoutName unique name of the layout.
	 * @param layout an already constructed layout that this ErgonLayout instance should use
	 */
	public ErgonLayout(String layoutName, ELayout layout) throws IOException {

		if (layoutName == null)
			throw new NullPointerException("layout name must be specified");

		_layoutName = layoutName;
		_layout = layout;
		// No default initializer is added and _delegates stays null. Reload needs an importer, so
		// it cannot be used with this instance.
		_importer = null;
	}

	/**
	 * Returns a list of all components known by this layout.
	 * @return a list of all components known by this layout, should not be null.
	 */
	public String[] getComponentNames() {

		String[] predefinedNames = _layout.getPredefinedComponentNames();
		Object[] customNames = _customComponents.getKeys();

		// Predefined names come first, then custom names. Example: 3 predefined and 2 custom give
		// 5 entries, with the custom names at indexes 3 and 4.
		String[] theReturn = new String[predefinedNames.length + customNames.length];
		System.arraycopy(predefinedNames, 0, theReturn, 0, predefinedNames.length);
		for (int i = 0; i < customNames.length; i++)
			theReturn[predefinedNames.length + i] = (String) customNames[i];
		return theReturn;
	}

	/**
	 * Returns the components managed by the layout.
	 * @return all components managed by the layout.
	 */
	public Component[] getComponents() {
		String[] cNames = getComponentNames();
		Component[] comps = new Component[cNames.length];
		for (int i = 0; i < cNames.length; i++)
			comps[i] = getComponent(cNames[i]);
		return comps;
	}

	/**
	 * Returns the layout element maintained by the layout for a component name.
	 * @param componentName the name for the layout element.
	 * @return the layout element.
	 */
	private ELayoutElement getLayoutElement(String componentName) {
		ELayoutElement theReturn = _layout.find(componentName);
		// An unknown name is not an error. A new element with the default constraints is created
		// and stored, so later lookups find it.
		if (theReturn == null) {
			System.err.println("LayoutElement for " + componentName + " not found!");
			// attach components that are not yet known
			try {
				theReturn = new ELayoutElement(_layout.getDefaultConstraints(), componentName);
				_layout.putNew(theReturn);
			}
			catch (ErgonLayoutException e) {
				e.printStackTrace(System.err);
				// Wrapped because this method declares no checked exception and
				// ErgonLayoutException is an IOException.
				throw new ETunnelException(e);
			}
		}
		return theReturn;
	}

	/**
	 * Adds a custom component to the layout.
	 * @param component the component to add.
	 * @param name the name for the component.
	 */
	private void putCustomComponent(Component component, String name) {
		if (_customComponents.put(name, component) != null)
			throw new IllegalArgumentException("duplicate component name " + name);
	}

	/**
	 * Removes a custom component from the layout.
	 * @param component the custom component to remove.
	 */
	private void removeCustomComponent(Component component) {
		_customComponents.removeValue(component);
	}

	/**
	 * If you want to register custom components with an ErgonLayout, you have to register a component initializer that
	 * will register your components when the container is first laid out. Use the component initializer interface to
	 * add additional behaviour to an ErgonLayout after construction.
	 * @param ci the component initializer to add.
	 */
	public void addComponentInitializer(EComponentInitializer ci) {
		_compInitializers.addElement(ci);
	}

	/**
	 * Perform all fixups (e.g. custom component registration).
	 */
	private void doAllFixups() {
		if (_fixupDone)
			return;
		// The flag is set before the initializers run, so a layoutContainer call made from inside
		// an initializer does not start them a second time.
		_fixupDone = true;
		for (int i = 0; i < _compInitializers.size(); i++) {
			EComponentInitializer c = (EComponentInitializer) _compInitializers.elementAt(i);
			c.doFixup(this, _layout);
		}
		// Values are pushed only after the initializers have registered their custom components.
		updateWidgetValues();
	}

	/**
	 * Marks the fixups as done so they are not performed again.
	 */
	private void undoAllFixups() {
		_fixupDone = true;
	}

	/**
	 * Adds a component to the given element name.
	 * @param component the component to add.
	 * @param elementName the name of the layout element.
	 */
	public void addComponent(Component component, String elementName) {
		if (component == null)
			throw new NullPointerException("component must not be null");
		if (elementName == null)
			throw new NullPointerException("name must not be null");
		// The name is stored on the component because removeComponent finds the element again
		// through getName.
		component.setName(elementName);
		ELayoutElement layoutElement = getLayoutElement(elementName);
		layoutElement.setComponent(component);
		// Registered with the container of the element's parent, which need not be the top-level
		// container.
		ELayout.registerComponent((Container) layoutElement.getParent().getComponent(), component, layoutElement.getConstraints());
		// This runs last. On a duplicate name the component has already been set on the element
		// and registered before the exception.
		putCustomComponent(component, elementName);
	}

	/**
	 * Removes a component from the layout.
	 * @param c the component to remove.
	 */
	public void removeComponent(Component c) {
		removeCustomComponent(c);
		ELayoutElement layoutElement = getLayoutElement(c.getName());
		if (layoutElement != null)
			ELayout.unregisterComponent((Container) layoutElement.getParent().getComponent(), c);
	}

	/**
	 * Replaces a component at a given layout element. If no component is at the target position, the component is just
	 * added.
	 * @param toInsert the new component to insert.
	 * @param at the name of the layout element to replace.
	 */
	public void replaceComponent(Component toInsert, String at) {
		ELayoutElement e = getLayoutElement(at);
		Component old = e.getComponent();
		if (old != null)
			removeComponent(old);
		addComponent(toInsert, at);
	}

	/**
	 * Updates all widgets managed by this layout by their corresponding binding values.
	 */
	public void updateWidgetValues() {
		// SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
		// so that case runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			updateValuesNow();
		}
		else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					public void run() {
						updateValuesNow();
					}
				});
			}
			catch (InterruptedException ex) {
				// Restores the interrupt flag. The widgets may not have been updated.
				Thread.currentThread().interrupt();
			}
			catch (InvocationTargetException ex) {
				System.err.println("updateWidgetValues failed");
				// throw root cause exception
				if (ex.getTargetException() instanceof RuntimeException) {
					// Unchecked causes are rethrown unwrapped. Checked causes are only printed.
					throw (RuntimeException) ex.getTargetException();
				}
				if (ex.getTargetException() instanceof Error) {
					throw (Error) ex.getTargetException();
				}
				ex.getTargetException().printStackTrace();
			}
		}
	}

	/**
	 * Updates all widgets managed by this layout by their corresponding binding values.
	 */
	private void updateValuesNow() {

		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("updateValuesNow must be called from the AWT thread");
		}

		EOrderedMap bindings = _layout.getValueBindings();
		String[] keys = new String[bindings.size()];

		// Keys and values are parallel by index. The copy throws ArrayStoreException if a key or
		// value is not a String.
		System.arraycopy(bindings.getKeys(), 0, keys, 0, keys.length);
		String[] values = new String[keys.length];

		System.arraycopy(bindings.getValues(), 0, values, 0, values.length);

		// Values come before keys in this call.
		EBindingHelper.updateWidgets(_delegates, values, keys, this);
	}

	/**
	 * Returns the value of a widget for a given component (given through its name).
	 * @param widgetComponentName the name of the component.
	 * @return the value of the widget.
	 */
	public Object getWidgetValue(String widgetComponentName) {
		Component c = getComponent(widgetComponentName);
		if (c == null)
			throw new IllegalArgumentException("Component '" + widgetComponentName + "' unknown");
		return EBindingHelper.getComponentValue(c);
	}

	/**
	 * Sets the value of a widget for a given component (given through its name).
	 * @param widgetComponentName the name of the component.
	 * @param value the value to set.
	 */
	public void setWidgetValue(String widgetComponentName, Object value) {
		Component c = getComponent(widgetComponentName);
		if (c == null)
			throw new IllegalArgumentException("Component '" + widgetComponentName + "' unknown");
		EBindingHelper.setComponentValue(c, value);
	}

	/**
	 * Returns a component for the given name. This includes all custom components too.
	 * @param componentName the name of the component.
	 * @return the component, or null if not known.
	 */
	public Component getComponent(String componentName) {
		// A predefined component wins over a custom one with the same name.
		Component theReturn = _layout.getPredefinedComponent(componentName);
		if (theReturn == null)
			theReturn = (Component) _customComponents.get(componentName);

		return theReturn;
	}

	/**
	 * Returns a list of all active component names.
	 * @return a list of all components.
	 */
	public String[] getAllActiveNames() {
		return getComponentNames();
	}

	/**
	 * Standard interface method for LayoutManager.
	 */
	public void addLayoutComponent(String name, Component comp) {
		// Arguments are swapped, so the name becomes the constraint of the LayoutManager2 variant.
		addLayoutComponent(comp, name);
	}

	/**
	 * Standard interface method for LayoutManager.
	 */
	public void layoutContainer(Container parent) {
		doAllFixups();
		_layout.getLayoutManager().layoutContainer(parent);
	}

	/**
	 * Standard interface method for LayoutManager.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		return _layout.getLayoutManager().minimumLayoutSize(parent);
	}

	/**
	 * Standard interface method for LayoutManager.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		return _layout.getLayoutManager().preferredLayoutSize(parent);
	}

	/**
	 * Standard interface method for LayoutManager.
	 */
	public void removeLayoutComponent(Component comp) {
		removeCustomComponent(comp);
		_layout.getLayoutManager().removeLayoutComponent(comp);
	}

	/**
	 * Standard interface method for LayoutManager2.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		if (comp == null)
			throw new NullPointerException("component must not be null");
		// Non-String constraints are ignored. The component is neither placed nor recorded.
		if (constraints instanceof String) {
			String substName = (String) constraints;
			comp.setName(substName);
			ELayoutElement lc = getLayoutElement(substName);

			lc.setComponent(comp);
			ELayoutElement parent = lc.getParent();
			// A top-level element is handed straight to the delegate layout manager, with its
			// element constraints when it accepts them.
			if (parent == _layout) {
				// ok, independent of type of lc
				LayoutManager lm = _layout.getLayoutManager();
				if (lm instanceof LayoutManager2)
					((LayoutManager2) lm).addLayoutComponent(comp, lc.getConstraints());
				else
					lm.addLayoutComponent(substName, comp);
			}
			else {
				// Container.add has already made comp a child of the top container before calling
				// this method. A nested element's component is therefore moved out of it and into
				// its parent's container.
				ELayout.unregisterComponent((Container) _layout.getComponent(), comp);
				ELayout.registerComponent((Container) parent.getComponent(), comp, lc.getConstraints());
			}
			putCustomComponent(comp, substName);
		}
	}

	/**
	 * Standard interface method for LayoutManager2.
	 */
	public float getLayoutAlignmentX(Container parent) {
		LayoutManager l = _layout.getLayoutManager();
		if (l instanceof LayoutManager2)
			return ((LayoutManager2) l).getLayoutAlignmentX(parent);
		// 0.5 means centered, used when the delegate is a plain LayoutManager.
		return 0.5f;
	}

	/**
	 * Standard interface method for LayoutManager2.
	 */
	public float getLayoutAlignmentY(Container parent) {
		LayoutManager l = _layout.getLayoutManager();
		if (l instanceof LayoutManager2)
			return ((LayoutManager2) l).getLayoutAlignmentY(parent);
		return 0.5f;
	}

	/**
	 * Standard interface method for LayoutManager2.
	 */
	public void invalidateLayout(Container parent) {
		LayoutManager l = _layout.getLayoutManager();
		if (l instanceof LayoutManager2) {
			((LayoutManager2) l).invalidateLayout(parent);
		}
	}

	/**
	 * Standard interface method for LayoutManager2.
	 */
	public Dimension maximumLayoutSize(Container target) {
		LayoutManager l = _layout.getLayoutManager();
		if (l instanceof LayoutManager2) {
			return ((LayoutManager2) l).maximumLayoutSize(target);
		}
		// Short.MAX_VALUE on both axes stands for an unbounded maximum.
		return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
	}

	/**
	 * Call at startup to prepare the gui constructs.
	 */
	public static void init() {
		// makes sure that ErgonLayout is recognized
	}

	/**
	 * Causes the layout of the root component to be revalidated.
	 * @param c the component whose root to revalidate.
	 */
	public static void packWindow(Component c) {
		Component root = SwingUtilities.getRoot(c);
		root.validate();
	}

	/**
	 * Reloads a given layout using its layout importer.
	 * @param c the container that will hold the reloaded components.
	 * @param delegates the delegates for the layouts components.
	 * @param oldLayout the old ErgonLayout to replace.
	 */
	public static void reload(JComponent c, Object delegates, ErgonLayout oldLayout) {
		System.out.println("Reloading layout " + oldLayout._layoutName);

		// check old layoutManager and save any custom components
		LayoutManager oldLayoutManager = c.getLayout();

		// Keys and values are saved before clearing. Re-adding below goes through
		// addLayoutComponent and putCustomComponent, which would throw on names still in the map.
		Object[] customComponentsSave = oldLayout._customComponents.getValues();
		Object[] oldCustomComponentsSaveKeys = oldLayout._customComponents.getKeys();
		oldLayout._customComponents.clear();

		// Sets the done flag, so the next layoutContainer does not run the initializers again on
		// the rebuilt layout.
		oldLayout.undoAllFixups();

		// remove all components and re-construct layout via importer
		c.removeAll();

		try {
			// On IOException the previous _layout is kept, but the container has already been
			// emptied.
			oldLayout._layout = oldLayout._importer.addLayout(c, delegates);
			// the widgets are filled from the delegates the new layout is bound to
			oldLayout._delegates = delegates;
		}
		catch (IOException ex) {
			System.err.println("Error reloading layout " + oldLayout._layoutName);
			ex.printStackTrace(System.err);
		}

		// check if the layout should be reset, or not
		if (oldLayoutManager instanceof ErgonLayout)
			c.setLayout(oldLayoutManager);
		// Re-adding by name through the container rebuilds the custom map when its layout is an
		// ErgonLayout.
		for (int i = 0; i < customComponentsSave.length; i++)
			c.add((Component) customComponentsSave[i], oldCustomComponentsSaveKeys[i]);

		packWindow(c);
		// Called directly, so reload must run on the event dispatch thread, otherwise
		// IllegalStateException is thrown.
		oldLayout.updateValuesNow();
	}

	public static boolean _inspectorLoaded = false;
	private static boolean _createLayoutIfMissing = true;

	static {
		// check if the inspector is available
		try {
			// Probes for the optional inspector. Any Throwable, including a missing class, leaves
			// the flag false.
			Class.forName("ch.ergon.lib.layout.inspector.ErgonLayoutInspector");
			_inspectorLoaded = true;
		}
		catch (Throwable ex) {
			// do nothing
		}

		//********** register all known layout importers and factories **********//

		//////////////////////////////////////////////////////////////
		// XML-based layouts
		try {
			// Each registration has its own try, so one failing factory does not stop the others.
			// Failures are ignored.
			ELayoutImporterRegistry.addDefaultLayoutImporter(new EXmlLayoutImporterFactory());
		}
		catch (Exception ex) {
		}

		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlComponentParserFactory());
		}
		catch (Exception ex) {
		}
		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlScrollpaneParserFactory());
		}
		catch (Exception ex) {
		}
		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlTabbedPaneParserFactory());
		}
		catch (Exception ex) {
		}

		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlGridBagLayoutParserFactory());
		}
		catch (Exception ex) {
		}
		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlXywhLayoutParserFactory());
		}
		catch (Exception ex) {
		}
		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlBorderLayoutParserFactory());
		}
		catch (Exception ex) {
		}
		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlFlowLayoutParserFactory());
		}
		catch (Exception ex) {
		}
		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlBoxLayoutParserFactory());
		}
		catch (Exception ex) {
		}
		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlGridLayoutParserFactory());
		}
		catch (Exception ex) {
		}
		try {
			ELayoutParserRegistry.addLayoutParserFactory(new EXmlTableLayoutParserFactory());
		}
		catch (Exception ex) {
		}

		// Outside any try, so a failure here fails class initialization.
		EComponentRegistry.setDefaultComponentFactory(new EDefaultComponentFactory());
	}

	public static void setCreateLayoutIfMissing(boolean createLayoutIfMissing) {
		_createLayoutIfMissing = createLayoutIfMissing;
	}

	// elemental data of the ErgonLayout

	private String _layoutName;
	private ELayout _layout;
	private ELayoutImporter _importer;
	private Object _delegates;

	// custom management of components
	private EOrderedMap _customComponents = new EOrderedMap();
	/**
	 * EComponentInitializer instances in registration order.
	 */
	private Vector _compInitializers = new Vector();
	private boolean _fixupDone = false;

}
