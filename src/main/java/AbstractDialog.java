import ch.ergon.lib.layout.ErgonLayout;
import ch.ergon.lib.layout.ErgonLayoutException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
  * Abstract dialog class that handles ErgonLayout initialisation
  *
  */
public class AbstractDialog extends JDialog {
	
	
	/**
	 * stores the ergonlayout in case we need to reload it
	 */
	protected ErgonLayout _layout;	
	
	
	/**
	 * Always modal: the third argument true makes showing this dialog block input to its owner
	 * until it is hidden.
	 */
	public AbstractDialog(AbstractWindow owner, String title) {
		super(owner, title, true);
	}
		

	/**
	 * Loads a given layout and installs it on the content pane.
	 */
	public final void loadLayout( String layout_file ) {
		// If the layout file cannot be read, the error is reported through dumpException and
		// _layout keeps its previous value.
		try {
			Container cp = getContentPane();
			_layout = new ErgonLayout(layout_file, cp, this);
			cp.setLayout(_layout);
		} catch( IOException ioe ) {
			dumpException(ioe);
		}
	}

	/**
	  Centers the window over it's parent component
	  */
	public final void centerToParent() {
		Dimension winsize = getSize();
		Component  parent  = getParent();
		if(parent != null) {
			// getLocationOnScreen requires the parent to be showing; otherwise AWT throws
			// IllegalComponentStateException.
			Point pos = parent.getLocationOnScreen();
			Dimension parsize  = parent.getSize();
			setLocation(pos.x+(parsize.width-winsize.width)/2,
						pos.y+(parsize.height-winsize.height)/2);			
		} else {
			Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((scrsize.width-winsize.width)/2,
						(scrsize.height-winsize.height)/2);			
		}
	}


	/**
	 * Dumps the given exception to a popup dialog an the STDERR
	 */
	public final void dumpException( Exception e ) {
		// The popup comes first, then stack traces on stderr, including the linked inner exception
		// if there is one.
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
