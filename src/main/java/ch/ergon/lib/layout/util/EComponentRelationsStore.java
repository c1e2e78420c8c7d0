package ch.ergon.lib.layout.util;

/**
 * Interface for services that keeps and retrieves relation information
 * about the components used in a view.
 */
public interface EComponentRelationsStore {
    /**
     * The maps hold component names, which are resolved through ENameComponentMap.
     */
    public void setButtonActivators(EOrderedMap map);

    public EOrderedMap getButtonActivators();

    public void setInitialFocusComponent(String name);

    public String getInitialFocusComponent();

    public void setLabelsFor(EOrderedMap map);

    public EOrderedMap getLabelsFor();

    public void setValueBindings(EOrderedMap map);

    public EOrderedMap getValueBindings();
}
