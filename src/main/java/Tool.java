import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a tool used by the Beamicon device.
 */
public class Tool
	implements Cloneable, Comparable
{
	/** Separator character. */
	public static final char SEPARATOR = '\t';

	/** Value checker for a decimal value. */
	public static final ValueChecker DECIMAL_CHECKER = ValueChecker.getValueChecker("DECIMAL");

	/** Listener which reacts to a changed parameter. */
	private PropertyChangeListener _listener;

	/** Tool number. */
	private int _number;
	/** Machine slot. */
	private int _slot = 0;
	/** Tool diameter. */
	private String _diameter = "0";
	/** Tool length. */
	private String _length = "0";
	/** Upper command. */
	private String _command = "";

	/**
	 * Create a new tool object using the given number.
	 * 
	 * @param number			the tool number
	 */
	public Tool(int number)
	{
		// sanity checks
		if (number < 0)
			throw new IllegalArgumentException("number must be >=0");

		_number = number;
	}

	/**
	 * Set the property change listener.
	 * 
	 * @param listener			the listener
	 */
	public void setPropertyChangeListener(PropertyChangeListener listener)
	{
		_listener = listener;
	}

	/**
	 * Fire a notification about changed property. 
	 */
	private void firePropertyChange(String name, String oldValue, String newValue)
	{
		// newValue is never null here, because every String setter rejects null. An event fires
		// only on a real change.
		if (_listener != null && !newValue.equals(oldValue))
		{
			_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
		}
	}

	/**
	 * Fire a notification about changed property. 
	 */
	private void firePropertyChange(String name, int oldValue, int newValue)
	{
		if (_listener != null && newValue != oldValue)
		{
			// Int values are sent as strings, so listeners see a single value type.
			_listener.propertyChange(new PropertyChangeEvent(
					this, name, oldValue + "", newValue + ""));
		}
	}

	/**
	 * Return the tool number.
	 * 
	 * @return the tool number
	 */
	public int getNumber()
	{
		return _number;
	}

	/**
	 * Return the machine slot.
	 * 
	 * @return the machine slot
	 */
	public int getSlot()
	{
		return _slot;
	}

	/**
	 * Set a new machine slot.
	 * 
	 * @param slot				the new machine slot
	 */
	public void setSlot(int slot)
	{
		if (slot < 0)
			throw new IllegalArgumentException("slot must be >=0");
		int oldSlot = _slot;
		_slot = slot;
		firePropertyChange("Slot", oldSlot, slot);
	}

	/**
	 * Return the tool diameter.
	 * 
	 * @return the tool diameter
	 */
	public String getDiameter()
	{
		return _diameter;
	}

	/**
	 * Set a new tool diameter.
	 * 
	 * @param diameter			the new tool diameter
	 */
	public void setDiameter(String diameter)
	{
		if (diameter == null)
			throw new IllegalArgumentException("diameter must not be null");
		// An invalid decimal is silently ignored: the value stays unchanged and no event fires.
		if (!DECIMAL_CHECKER.checkValue(diameter))
			return;
		String oldDiameter = _diameter;
		_diameter = diameter;
		firePropertyChange("Diameter", oldDiameter, diameter);
	}

	/**
	 * Return the tool length.
	 * 
	 * @return the tool length
	 */
	public String getLength()
	{
		return _length;
	}

	/**
	 * Set a new tool length.
	 * 
	 * @param length			the new tool length
	 */
	public void setLength(String length)
	{
		if (length == null)
			throw new IllegalArgumentException("length must not be null");
		if (!DECIMAL_CHECKER.checkValue(length))
			return;
		String oldLength = _length;
		_length = length;
		firePropertyChange("Length", oldLength, length);
	}

	/**
	 * Return the upper command.
	 * 
	 * @return the upper command
	 */
	public String getCommand()
	{
		return _command;
	}

	/**
	 * Set a new upper command.
	 * 
	 * @param command			the new upper command
	 */
	public void setCommand(String command)
	{
		if (command == null)
			throw new IllegalArgumentException("command must not be null");
		String oldCommand = _command;
		_command = command;
		firePropertyChange("Command", oldCommand, command);
	}

	/**
	 * Build the controller tool line of this tool.
	 * 
	 * @return a single line description of this tool.
	 */
	public String toString()
	{
		// Example: tool 3, slot 2, diameter "6", length "40.5", command "M6" gives
		// T3<TAB>P=2<TAB>D=6<TAB>Z=40.5<TAB>"M6", which parseTool reads back.
		StringBuffer sb = new StringBuffer(50);

		sb.append('T').append(_number);
		sb.append(SEPARATOR);
		sb.append("P=").append(_slot);
		sb.append(SEPARATOR);
		sb.append("D=").append(_diameter);
		sb.append(SEPARATOR);
		sb.append("Z=").append(_length);
		sb.append(SEPARATOR);
		sb.append('"');
		sb.append(_command);
		sb.append('"');

		return sb.toString();
	}

	/**
	 * Compare the values for equality.
	 * 
	 * @param other				the other object
	 */
	public boolean equals(Object other)
	{
		if (!(other instanceof Tool))
			return false;

		Tool otherTool = (Tool) other;
		return _number == otherTool._number
				&& _slot == otherTool._slot
				&& _diameter.equals(otherTool._diameter)
				&& _length.equals(otherTool._length)
				&& _command.equals(otherTool._command);
	}

	/*
	 * Sort tools according to tool number.
	 * 
	 * @see Comparable#compareTo(Object)
	 */
	public int compareTo(Object o)
	{
		Tool other = (Tool) o;
		// Subtraction cannot overflow because numbers are never negative.
		return _number - other._number;
	}

	/*
	 * Clone this object.
	 *
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		try
		{
			// Shallow copy: the clone shares the listener; the String fields are immutable.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	/**
	 * Parse the tool information from the given line.
	 * 
	 * @param line			the line from the description file
	 */
	public static Tool parseTool(String line)
	{
		try
		{
			// Splits at the first quote, and the command is taken to end one char before the line
			// end. A line without a quote makes substring throw, which is reported as an invalid
			// description.
			int dq = line.indexOf('"');
			String content = line.substring(0, dq);

			// remove quotes
			String command = line.substring(dq + 1, line.length() - 1);

			// tokenize
			StringTokenizer st = new StringTokenizer(content, "\t ");

			// T<number>
			String nrs = checkToken(st.nextToken(), "T");
			String pnrs = checkToken(st.nextToken(), "P");
			String ds = checkToken(st.nextToken(), "D");
			String ls = checkToken(st.nextToken(), "Z");

			// convert
			Tool tool = new Tool(Integer.parseInt(nrs));
			tool.setSlot(Integer.parseInt(pnrs));
			tool.setDiameter(ds);
			tool.setLength(ls);
			tool.setCommand(command);

			return tool;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// This exception is unchecked, so loadTools aborts at the first bad line.
			throw new IllegalArgumentException("'" + line + "' is not a valid tool description");
		}
	}

	/**
	 * Check if the given token starts with the given letter.
	 * 
	 * @param content			the token to use
	 * @param key				the key to check
	 * @return the token contents without the key
	 */
	private static String checkToken(String content, String key)
	{
		if (!content.startsWith(key))
			throw new IllegalArgumentException("");

		// Accepts both "P=2" and "P2". A bare "P" throws StringIndexOutOfBoundsException, which
		// parseTool reports.
		return content.charAt(key.length()) == '='
			? content.substring(key.length() + 1)
			: content.substring(key.length());
	}

	/**
	 * Load the tool information from the given input stream.
	 * 
	 * @param in				the input stream to use
	 * @return the loaded tools array
	 */
	public static Tool[] loadTools(InputStream in) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));

		Vector tools = new Vector();
		String line;
		while ((line = br.readLine()) != null)
		{
			// Lines shorter than 3 chars, e.g. blank lines, are skipped.
			if (line.length() < 3)
				continue;

			Tool tool = parseTool(line);
			tools.addElement(tool);
		}
		// Sorts by tool number; duplicate numbers are kept.
		Collections.sort(tools);

		// fill the gaps so that the tool at index i has number i
		for (int i = 0; i < tools.size(); i++)
		{
			Tool tool = (Tool) tools.elementAt(i);

			// add more tools if required
			while (tool.getNumber() > i)
			{
				// Example: numbers 0, 2, 5 become 0 to 5, with default tools at 1, 3 and 4. A
				// duplicate number stays in place, and from that point index and number no longer
				// match.
				tools.insertElementAt(new Tool(i), i);
				i++;
			}
		}

		Tool[] result = new Tool[tools.size()];
		tools.copyInto(result);
		return result;
	}

	/**
	 * Save the given tools array into the given output stream.
	 * 
	 * @param tools				the tools array
	 * @param out				the output stream
	 */
	public static void storeTools(Tool[] tools, OutputStream out) throws IOException
	{
		OutputStreamWriter pw = new OutputStreamWriter(out, "ISO-8859-1");

		for (int i = 0; i < tools.length; i++)
		{
			// write every tool as a single line
			String line = tools[i].toString();
			// Lines end in CR LF and are written in ISO-8859-1.
			pw.write(line, 0, line.length());
			pw.write('\r');
			pw.write('\n');
		}
		// Flushes but does not close, so the caller's stream stays open.
		pw.flush();
	}

	/**
	 * Find a tool with the given number inside the tools array and
	 * return it.
	 * 
	 * @param tools				the tools array to scan for tools
	 * @param number			the number to search
	 * @return the found tool or <code>null</code> if unable to find tool
	 */
	public static Tool findTool(Vector tools, int number)
	{
		// first verify whether we can use a guess 
		if (tools.size() == 0)
			return null;
		int guessNumber = number;
		// Relies on index equalling number, as loadTools builds it. Numbers beyond the end are
		// clamped to the last index.
		if (guessNumber >= tools.size())
			guessNumber = tools.size() - 1;
		Tool tool = (Tool) tools.elementAt(guessNumber);
		// With sorted, distinct, non-negative numbers, the number at index k is at least k, so a
		// miss need only search indices 0 to guessNumber.
		if (tool.getNumber() == number)
			return tool;

		// execute divide and conquer search
		return doFindTool(tools, number, 0, guessNumber);
	}

	/**
	 * Binary tree tool search mechanism.
	 * 
	 * @param tools				the tools array to scan
	 * @param number			the tool number to search for
	 * @param from				lower search range
	 * @param to				upper search range 
	 */
	private static Tool doFindTool(Vector tools, int number, int from, int to)
	{
		// sanity check
		if (from > to)
			return null;

		// Requires the vector to be sorted by ascending number.
		int mid = (from + to) / 2;
		Tool t = (Tool) tools.elementAt(mid);
		int mn = t.getNumber();

		if (mn == number)
		{
			// found!
			return t;
		}

		// continue search recursively
		else if (mn > number)
		{
			return doFindTool(tools, number, from, mid - 1);
		}
		else
		{
			return doFindTool(tools, number, mid + 1, to);
		}
	}
}
