import ch.ergon.lib.layout.EConstantLookupRegistry;
import ch.ergon.lib.layout.ErgonLayout;
import ch.ergon.lib.layout.ErgonLayoutException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** The TuneWindow window is used to set regulator parameter for the controller
 */
public class TuneWindow extends JFrame
{
  private static final String AXIS_1 = "Axis #1";
  private static final String AXIS_2 = "Axis #2";
  private static final String AXIS_3 = "Axis #3";

  public class ValueSet
  {
    // enabled data
	private boolean _enabled = true;
    private int _mantisse = 0;
    private int _exponent = 0;
    
    public JComponent slider;
    public JComponent down;
    public JComponent up;
    
    public void setEnabled(boolean enabled)
    {
      // Nothing happens when the state is unchanged, so the mantissa is kept. A real change resets
      // the mantissa to 0.
      if (enabled == _enabled) return;
      _enabled = enabled;
      slider.setEnabled(enabled);
      down.setEnabled(enabled);
      up.setEnabled(enabled);
      
      _mantisse = 0;
      _layout.updateWidgetValues(); // do a global update
    }
    
    public boolean getEnabled() { return _enabled; }

    public void decExponent()
    {
      // The exponent never goes below 0. incExponent has no upper limit.
      if (_exponent > 0) {
        _exponent--;
        _layout.updateWidgetValues(); // do a global update
      }
    }
    
    public void incExponent()
    {
      _exponent++;
      _layout.updateWidgetValues(); // do a global update
    }
    
    public int getMantisse() { return _mantisse; }
    
    public void setMantisse(int value)
    {
      // The range matches the two digits that getValue can show.
      if (value < -99 || value > 99)
        throw new IllegalArgumentException("value must be in [-99,99] is: " + value);
      _mantisse = value;
      _layout.updateWidgetValues(); // do a global update
    }

    public String getValue()
    {
      StringBuffer fb = new StringBuffer(8);
      int val = _mantisse;
      if (val < 0) { fb.append('-'); val = -val;}
      // The mantissa carries one digit before and one after the point. 25 with exponent 3 gives
      // "2.5E+3", and -7 with exponent 0 gives "-0.7E+0".
      fb.append(val / 10); fb.append('.'); fb.append(val % 10);
      fb.append("E+"); fb.append(_exponent);
      return fb.toString();
    }
    
    public void setValue(String value)
    {
      throw new UnsupportedOperationException();
    }
  }

  public class ZeroSet
  {
    private int _value = 0;

    /** set the current value.
     */
    public void setHighLowByte(int value)
    {
      _value = value;
      _layout.updateWidgetValues(); // do a global update
    }
    
    public int getHighLowByte() { return _value; }
    
    /** low byte for the value 
     */
    public void setLowByte(int value)
    {
      if (_value < 0) {
        // For negative values the high part is kept and the low byte is counted down from 0xFF.
        // With -300, setLowByte(16) gives -256 - 239 = -495, and getLowByte then returns 16.
        _value = (_value / 256) * 256 - (0xFF - value);
      } else {
        // For 0 or more only the low byte is replaced. 0x1234 with 0x56 gives 0x1200 + 0x56 =
        // 0x1256.
        _value = (_value / 256) * 256 + value;
      }
      _layout.updateWidgetValues(); // do a global update      
    }
    
    public int getLowByte()
    {
      // Inverse of setLowByte for negatives: -495 % 256 is -239, and 0xFF - 239 gives 16.
      if (_value < 0) return 0xFF + (_value % 256);
      else return _value % 256;
    }
    
    /** value as text */
    public String getValue()
    { return _value + ""; }
    
    /** setting from text is not supported */
    public void setValue(String s)
    {
      throw new UnsupportedOperationException();
    }

  }

  /** a sample class that contains the data for this region
   */
  public class DataClass
  {
    private int counter = 0;
    private String sampleText = "test";
    
    /** get sampleText*/
    public String getSampleText()
    {
      return sampleText;
    }

    public void setSampleText(String sampleText)
    {
      System.out.println("setSampleText := " + sampleText);
      this.sampleText = sampleText;
      _layout.updateWidgetValues(); // do a global update
    }    /** inc counter*/
    public void incCounter()
    {
      counter++;
      _layout.updateWidgetValues(); // do a global update
    }
    
    public int getCounter()
    {
      return counter;
    }

    public void setCounter(int counter)
    {
      System.out.println("setCounter := " + counter);
      this.counter = counter;
      _layout.updateWidgetValues(); // do a global update
    }    
  }

  /* data classes */
  public ValueSet Kp = new ValueSet();
  public ValueSet Ki = new ValueSet();
  public ValueSet Kd = new ValueSet();
  public ValueSet Kv = new ValueSet();
  public ValueSet Ka = new ValueSet();

  public ZeroSet Zero = new ZeroSet();

  /* layout stuff */
  private ErgonLayout _layout;

  public JComboBox axisComboBox;
  
  // current selected axis
  private String _currentAxis = AXIS_1;
  private boolean _axisEnabled = true;
  
  /** Create a tune dialog.
   */
  public TuneWindow()
  {
    super("TuneWindow");
  
    // If the layout fails to load, the error is shown and construction goes on.
    try {
      /* load the layout */
      _layout = new ErgonLayout("TuneWindow.xml", getContentPane(), this);
      getContentPane().setLayout(_layout);   
    } catch (IOException e) { dumpException(e); }

    // pack must come first, because centerToParent uses the frame size and that size is only set
    // by packing.
    pack();
    centerToParent();
    
    // This class never assigns axisComboBox, so it must already be set at this point. The items
    // are replaced so the box holds exactly the three names accepted by setAxis.
    axisComboBox.removeAllItems();
    axisComboBox.addItem(AXIS_1);
    axisComboBox.addItem(AXIS_2);
    axisComboBox.addItem(AXIS_3);

    // add us as window listener
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { 
        // The close button goes through close and so exits the program.
        close();
      }
      });
  }
  
  /** Starts the tune window on its own.
   */
  public static void main(String[] args)
  {
    EConstantLookupRegistry.addConstantLookupTable(new PropertiesLookupTable("strings"));
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { new TuneWindow().setVisible(true); }
      });
  }

  // entry methods
  public void load()
  {
    System.out.println("\n\n  METHOD   load\n\n");    
  }
  public void save()
  {
    System.out.println("\n\n  METHOD   save\n\n");    
  }
  public void ping()
  {
    System.out.println("\n\n  METHOD   ping\n\n");    
  }
  
  public void setAxis(String axis)
  {
    // Only the three names offered in the combo box are accepted. Anything else, including null,
    // throws.
    if (AXIS_1.equals(axis) || AXIS_2.equals(axis) || AXIS_3.equals(axis)) {
      _currentAxis = axis;
    } else {
      throw new IllegalArgumentException("unknown axis value");
    }
  }
  
  public String getAxis() { return _currentAxis; }
  
  public void setAxisEnabled(boolean enabled) { _axisEnabled = enabled; }
  
  public boolean getAxisEnabled() { return _axisEnabled; }  

  /** this reloads the layout of this window.
   */
  public void reloadLayout()
  {
    ErgonLayout.reload((JComponent)getContentPane(), this, _layout);    
  }
  
  /**
   * close the window. This is a shutdown
   */
  public void close()
  {
    // Closing this window ends the whole JVM, including any other open windows.
    System.exit(0);
  }

  /** Position our frame centered on its parent */
  public void centerToParent()
  {
    Dimension mySize = this.getSize();
    Component parent = this.getParent();
    if (parent != null) {
      // position us centered on parent
      Point parentPos = parent.getLocationOnScreen();
      Dimension parentSize = parent.getSize();
      // Half the size difference is added on each side, so a frame larger than its parent gets a
      // negative offset.
      setLocation(parentPos.x + (parentSize.width - mySize.width)/2,
                  parentPos.y + (parentSize.height - mySize.height)/2);
    } else {
      // position us centered on screen
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation((screenSize.width - mySize.width)/2,
                  (screenSize.height - mySize.height)/2);
      
    }
  }

  /**
   * internal utility method
   */
  private void dumpException(Exception e)
  {
    JOptionPane.showMessageDialog(this, 
        "Error while setting layout: " + e.getMessage(),
        "Layout Error",
        JOptionPane.ERROR_MESSAGE);

    e.printStackTrace(System.err);
    // The linked cause is printed separately because a layout exception can wrap another
    // exception.
    if (e instanceof ErgonLayoutException) {
      ErgonLayoutException ele = (ErgonLayoutException)e;
      if (ele.getLinkedException() != null) {
        System.err.println("InnerException:");
        ele.getLinkedException().printStackTrace(System.err);
      }
    }    
  }
}
