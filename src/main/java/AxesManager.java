/*
 * Builds and refreshes the per-axis sub-panels of a layout from a BeamiConfiguration, and passes
 * gantry changes from the UI to that configuration. setConfiguration must be called before any
 * other method, because each of them reads the stored configuration. setConfiguration and
 * setGantry both call updateAxes, which replaces every "axisN" component of the outer layout with
 * a panel laid out from Axis.xml and bound to the configuration's Axis object at the same index.
 */
import ch.ergon.lib.layout.EConstantLookupRegistry;
import ch.ergon.lib.layout.ErgonLayout;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class AxesManager {
    private static final boolean DEBUG = false;

    private ErgonLayout _layout;
    private BeamiConfiguration _config;

    public AxesManager(ErgonLayout layout) {
        _layout=layout;
    }
    
    public final void setConfiguration(BeamiConfiguration config) {
        _config=config;
        updateAxes();
    }
    
    public boolean getGantry(int axis) {
        return _config.getGantry(axis);
    }
    
    /**
     * The order matters: the configuration first recomputes its geometry, then the panels are
     * rebuilt from it, and only then does the outer layout reload its widget values.
     */
    public void setGantry(int axis, boolean enabled) {
        _config.setGantry(axis, enabled);
        updateAxes();
        _layout.updateWidgetValues();
    }
    
    /**
     * Each gantry-aware slot is followed by three spaces, and an empty slot shows as "--". For
     * example, slots X1, Y, Z, X2 and null give "X1   Y   Z   X2   --   ".
     */
    public String getAxesListing() {
        String[] axesWithGantry=_config.getAxesWithGantry();
        
        StringBuffer sb=new StringBuffer();
        for (int i=0; i<axesWithGantry.length; i++) {
            if(axesWithGantry[i]!=null) {
                sb.append(axesWithGantry[i]);
                sb.append("   ");
            } else {
                sb.append("--   ");
            }
        }
        
        return sb.toString();
    }
    
    
    public final void updateAxes() {
        String[] axes=_config.getMachineType().getAxes();

        for (int i=0; i<axes.length;i++) {
            String panelId="axis"+i;
            String axisName=axes[i];
            // Only the rotary letters A, B and C count as rotary, so a null name is treated as
            // linear here.
            boolean isRotary=("A".equals(axisName))||("B".equals(axisName))||("C".equals(axisName));
            
            if (axisName==null) {
                JPanel newPanel=new JPanel();
                _layout.replaceComponent(newPanel, panelId);
            } else {

                // Only axes at index 2 and above get their "selectable" control enabled.
                JPanel newPanel=getAxisPanel(i, axisName, isRotary, i>1);
                
                _layout.replaceComponent(newPanel, panelId);
            }
        }

    }
    
    

    private final JPanel getAxisPanel(int axis, String axisName, boolean isRotary, boolean singleOffsets) {
        JPanel panel=new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(EConstantLookupRegistry.resolveString("PREF_AXIS", new String[] { axisName })));

        ErgonLayout axisLayout = null;
        try {
            // The sub-layout reads and writes through the configuration's Axis view with the same
            // index. A construction failure is only printed.
            axisLayout = new ErgonLayout("Axis.xml", panel, _config.Axes[axis]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] names=axisLayout.getComponentNames();
        for (int i=0; i<names.length; i++) {
            // A name ending in "UA" does not end in "U", so it falls through to the rotary-only
            // branch below.
            if(names[i].endsWith("U")) {
                Component c=axisLayout.getComponent(names[i]);
                c.setVisible(!isRotary);
            } else if(names[i].endsWith("UA")) {
                Component c=axisLayout.getComponent(names[i]);
                c.setVisible(isRotary);
            }
        }
        Component c = axisLayout.getComponent("selectable");
        c.setEnabled(singleOffsets);

        axisLayout.updateWidgetValues();

        return panel;
    }
}
