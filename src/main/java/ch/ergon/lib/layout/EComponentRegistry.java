package ch.ergon.lib.layout;

import java.awt.Component;

/**
 * This class is responsible for handling the component
 * factories. The factories must register themselves
 */
public class EComponentRegistry {

    private static final boolean DEBUG = false;

    /**
     * Replaced by a copy one longer on each add. Array order is the order in which factories are
     * asked.
     */
    private static EComponentFactory[] _factories = new EComponentFactory[0];
    private static EComponentFactory _defaultFactory = null;

    /**
     * register a component factory. The order of factories
     * in the repository defines in which order the component
     * classes are being asked for a specific class.
     * 
     * @param factory the factory to register
     */
    public static void addComponentFactory(EComponentFactory factory) {
        if (factory == null) {
            throw new NullPointerException("factory must not be null");
        }
        EComponentFactory[] newFactories = new EComponentFactory[_factories.length + 1];
        System.arraycopy(_factories, 0, newFactories, 0, _factories.length);
        newFactories[_factories.length] = factory;
        _factories = newFactories;
    }


    /**
     * register a component factory. This factory will be used as
     * a default factory if no factory matches the componentFactoryType
     * for which some component should be constructed
     */
    public static void setDefaultComponentFactory(EComponentFactory factory) {
        // null removes the fallback, and lookups then return null when no registered factory
        // answers.
        _defaultFactory = factory;
    }


    /**
     * Get the default component factory
     *
     * @return the default component factory
     */
    public static EComponentFactory getDefaultComponentFactory() {
        return _defaultFactory;
    }


    /**
     * get the template to a specific type. This template is used
     * to build the type
     */
    public static Class getComponentClass(EComponentDescriptor desc) {
        EComponentFactory factory;

        String type = desc.getType();
        // A descriptor without a type is rejected before any factory is asked.
        if (type == null)
            throw new ETunnelException(new ErgonLayoutException("type missing for component " + desc.getName()));

        Class clazz = null;
        // The first non-null answer wins; the default factory is asked only if none gave one.
        for (int i = 0; i < _factories.length && clazz == null; i++) {
            factory = _factories[i];
            clazz = factory.getComponentClass(desc);
        }

        if (clazz == null) {
            if (_defaultFactory != null) {
                factory = _defaultFactory;
                clazz = factory.getComponentClass(desc);
            }
        }

        return clazz;
    }


    /**
     * get the component to a specific type. This template is used
     * to build the type
     */
    public static Component getComponent(EComponentDescriptor desc) {
        EComponentFactory factory;

        String type = desc.getType();
        if (type == null)
            throw new ETunnelException(new ErgonLayoutException("type missing for component " + desc.getName()));

        Component component = null;
        // Each factory asked may build a component; the first non-null one is returned.
        for (int i = 0; i < _factories.length && component == null; i++) {
            factory = _factories[i];
            component = factory.getComponent(desc);
        }

        if (component == null) {
            if (_defaultFactory != null) {
                factory = _defaultFactory;
                component = factory.getComponent(desc);
            }
        }

        return component;
    }


    /**
     * get the factory to a specific type. This template is used
     * to build the type
     */
    public static EComponentFactory getComponentFactory(EComponentDescriptor desc) {
        EComponentFactory factory;

        String type = desc.getType();
        if (type == null)
            throw new ETunnelException(new ErgonLayoutException("type missing for component " + desc.getName()));

        EComponentFactory matchingFactory = null;
        for (int i = 0; i < _factories.length && matchingFactory == null; i++) {
            factory = _factories[i];
            Object comp;
            // Factories are probed by building a component, which is then dropped. A factory that
            // throws counts as a match through the non-null placeholder.
            try {
                comp = factory.getComponent(desc);
            }
            catch (Exception e) {
                comp = "";
            }
            if (comp != null)
                matchingFactory = factory;
        }

        if (matchingFactory == null) {
            if (_defaultFactory != null) {
                factory = _defaultFactory;
                Object comp;
                try {
                    comp = factory.getComponent(desc);
                }
                catch (Exception e) {
                    comp = "";
                }
                if (comp != null)
                    matchingFactory = factory;
            }
        }

        return matchingFactory;
    }
}
