import ch.ergon.lib.layout.EConstantLookupRegistry;
import ch.ergon.lib.layout.ErgonLayout;
import ch.ergon.lib.layout.ErgonLayoutException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class AbstractWindow extends JFrame implements PropertyChangeListener {
	
	/**
	 * stores the ergonlayout in case we need to reload it
	 */
	protected ErgonLayout _layout;
	
	{
		// This initializer runs for both constructors. A close request from the window system does
		// not dispose directly; it goes through close(), which subclasses may override to keep the
		// window open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		// Every resize is checked, so the user cannot shrink the window below getMinimumSize().
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				enforceMinimumSize();
			}			
		});
	}
	
	public AbstractWindow() {
		this("");
	}

			
	public AbstractWindow(String title) {
		super(title);
	}


	/**
	 * Attempts to load a layout file and installs it on the content pane.
	 */
	public final void loadLayout( String layout_file ) {
		try {
			Container cp = getContentPane();
			_layout = new ErgonLayout(layout_file, cp, this);
			cp.setLayout(_layout);
		} catch( IOException ioe ) {
			dumpException(ioe);
		}
	}
	
	/**
	 * reload the layout file and reapplies it to this window.
	 */
	public void reloadLayout() {
		// Constant values are refreshed before the layout is reapplied, so the reload picks them
		// up. The reload reuses the layout stored by loadLayout.
		EConstantLookupRegistry.updateValues();
		ErgonLayout.reload((JComponent) getContentPane(), this, _layout);
	}
	
	/**
	 * Notifies the window that it is about to be closed.
	 */
	public void close() {
		// AppController.quit treats a window that is still visible after close() as a refused
		// close and stops quitting.
		dispose();
	}

	/**
	 * Notifies the window of changes that are can be discarded by a close.
	 * Closing should be confirmed if this returns true.
	 */
	public boolean hasChanges() {
		// By default there is nothing to lose, so closing never needs confirmation.
		return false;
	}
	
	/**
	 * Used to propagate changes to the controller's information.
	 */
	public abstract void propertyChange(PropertyChangeEvent e);

	/**
	 * Enforces the windows minimum size. Enlagres the
	 * Window to it's minimum size if necessary.
	 */
	public final void enforceMinimumSize() {
		Dimension msize = getMinimumSize();
		int w = getWidth();
		int h = getHeight();
		// Only the undersized dimension grows. For example, a minimum of 300x200 and a size of
		// 250x400 become 300x400.
		if(w<msize.width || h<msize.height) {
			setSize(w>msize.width?w:msize.width,
					h>msize.height?h:msize.height);
			repaint();
		}		
	}

	/**
	 * Centers the window over it's parent component
	 */
	public final void centerToParent() {
		Dimension winsize = getSize();
		Component  parent  = getParent();
		if(parent != null) {
			Point pos = parent.getLocationOnScreen();
			Dimension parsize  = parent.getSize();
			// For example, a parent at (100,50) sized 800x600 and a 400x300 window give (300,200).
			// A window larger than its parent gets a negative offset.
			setLocation(pos.x+(parsize.width-winsize.width)/2,
						pos.y+(parsize.height-winsize.height)/2);			
		} else {
			// With no parent, the window is centered on the screen.
			Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((scrsize.width-winsize.width)/2,
						(scrsize.height-winsize.height)/2);			
		}
	}

	/**
	 * Dumps the given exception to a popup dialog an the STDERR
	 */
	public final void dumpException( Exception e ) {
		JOptionPane.showMessageDialog(
			this,
			"Error while setting layout: "+e.getMessage(), 
			"Layout Error", JOptionPane.ERROR_MESSAGE);
		e.printStackTrace(System.err);	
		if(e instanceof ErgonLayoutException) {
			ErgonLayoutException ee = (ErgonLayoutException) e;
			if(ee.getLinkedException() != null) {
				System.err.println("InnerException:");
				ee.getLinkedException().printStackTrace(System.err);
			}
		}
	}
}
