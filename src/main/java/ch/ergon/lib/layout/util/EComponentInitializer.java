package ch.ergon.lib.layout.util;

/**
 * An interface that does a fixup of all the subcomponents of a view.
 */
public interface EComponentInitializer {
    /**
     * Applies the relations kept in the store to the components looked up by name in the map.
     */
    public void doFixup(ENameComponentMap map,
                        EComponentRelationsStore store);
}
