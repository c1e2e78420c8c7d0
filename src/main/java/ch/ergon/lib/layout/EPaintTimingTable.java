/*
 * Times one table paint: apaint runs JTable's paint, then prints the elapsed milliseconds, the
 * Graphics hash code and its screen device to standard output.
 */
package ch.ergon.lib.layout;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class EPaintTimingTable extends JTable
{
    private final EDefaultComponentFactory factory;
    
    EPaintTimingTable(EDefaultComponentFactory factory, TableModel model, TableColumnModel columnModel)
    {
        super(model, columnModel);
        this.factory = factory;
    }
    
    public void apaint(Graphics g)
    {
        long t0 = System.currentTimeMillis();
        super.paint(g);
        // This is wall-clock time in whole milliseconds, so a fast paint can show 0.
        long t1 = System.currentTimeMillis() - t0;
        System.out.print("*** paint table took " + t1);
        System.out.print(" graphics=[" + g.hashCode() + "]");
        System.out.print(" device=[" + ((Graphics2D)g).getDeviceConfiguration().getDevice() + "]");
        System.out.println();
    }
}
