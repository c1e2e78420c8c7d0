package ch.ergon.lib.layout;

import java.awt.Component;

/**
 * Factories return null for descriptors they do not handle, which makes the registry ask the next
 * one.
 */
public interface EComponentFactory {

    /**
     * get class of the component the factory is being asked for
     */
    public Class getComponentClass(EComponentDescriptor desc);


    /**
     * build the component the factory produces
     */
    public java.awt.Component getComponent(EComponentDescriptor desc);


    /**
     * set an attribute of a component
     */
    public void setAttribute(Component component, String key, Object attribute);
}
