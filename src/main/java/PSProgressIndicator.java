import java.io.PrintStream;

/**
 *  Progress indicator that writes its output to a PrintStream.
 */
public class PSProgressIndicator implements ProgressIndicator
{
	private final PrintStream _out;

	private String _lastMessage;
	private int _lastPercentage;

	public PSProgressIndicator(PrintStream ps)
	{
		_out = ps;
	}


	/**
	 *@return    always false, no AWT synchronization is needed
	 */
	public boolean requiresAWTSynchronization()
	{
		return false;
	}


	/**
	 *  Prints the progress; a null message or a percentage of -1
	 *  reuses the last value.
	 *
	 *@param  message     the progress message
	 *@param  percentage  the progress in percent
	 */
	public void updateProgress(String message, int percentage)
	{
		// The first call with a null message prints "null", because no message has been stored
		// yet.
		if(message == null)
		{
			message = _lastMessage;
		}
		else if(!message.equals(_lastMessage))
		{
			_lastMessage = message;
		}

		// Before any real percentage is given, -1 prints as 0%.
		if(percentage == -1)
		{
			percentage = _lastPercentage;
		}
		else
		{
			_lastPercentage = percentage;
		}

		// The carriage return rewrites the same console line. The trailing spaces blank out
		// characters left by a longer earlier line.
		_out.print("\r" +
					message +
					": "  + percentage + "%" +
					"                     ");
		_out.flush();
	}


	/**
	 *  Prints the result; byte arrays are printed as characters.
	 *
	 *@param  result  the result, may be null
	 */
	public void finished(Object result)
	{
		_out.println();
		_out.println("OK.");


		if(result != null)
		{
			String resultStr;
			if (result instanceof byte[]) {
				byte[] resultBytes = (byte [])result;
				StringBuffer sb = new StringBuffer(resultBytes.length);
				for (int i = 0; i < resultBytes.length; i++)
				{
					// Each byte maps to the char of the same unsigned value, e.g. byte -23 becomes
					// char 233.
					sb.append((char)(resultBytes[i] & 0x00FF));
				}
				resultStr = sb.toString();
			}
			else resultStr = result.toString();
			_out.println("RESPONSE:");
			_out.println(resultStr);
		}
	}


	public void failed(String message, Exception e)
	{
		_out.println();
		_out.println("ERROR " + message);
		e.printStackTrace(_out);
	}

	public void aborted()
	{
		_out.println();
		_out.println("ABORTED!");
	}

}
