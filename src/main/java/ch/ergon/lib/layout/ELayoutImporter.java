package ch.ergon.lib.layout;

import java.awt.Container;
import java.io.IOException;

/**
 * Importers are used to create an ELayout object based on an external
 * layout representation.
 *
 */

public interface ELayoutImporter {
    
    /**
     * This method adds the specified layout to a given container.
     *
     * @param parent The container to which the layout will be added.
     * @param object An object that specifies where to get the layout.
     */
    public ELayout addLayout(Container parent, Object object) throws IOException;
    
}
