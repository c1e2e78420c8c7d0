package ch.ergon.lib.layout;

import java.io.IOException;

/**
 * A ErgonLayoutException indicates a problem loading or constructing an ergon layout.
 *
 */
public class ErgonLayoutException extends IOException
{
	private final static boolean cbDebug = false;

	/**
		* Default Constructor.
		*/
	public ErgonLayoutException()
	{
		super();
	}

	/**
		* Constructs an ErgonLayoutException with the specified detail message.
		* @param msg the detail message.
		*/
	public ErgonLayoutException(String msg)
	{
		super(msg);
	}

	/**
		* Constructs an ErgonLayoutException with the specified detail message and a linked exception.
		* @param msg the detail message
		* @param _linkedException the linked exception
		*/
	public ErgonLayoutException(String msg, Exception _linkedException)
	{
		// The linked exception is kept in its own field. It is not passed as the Throwable cause,
		// so getCause() does not return it.
		super(msg);
		this._linkedException = _linkedException;
	}

	/**
		* Set the linked exception
		* @param _linkedException the linked exception
		*/
	public void setLinkedException(Exception _linkedException)
	{
		this._linkedException = _linkedException;
	}

	/**
		* Returns a link to the wrapped exception
		* @return the linked exception
		*/
	public Exception getLinkedException()
	{
		return _linkedException;
	}

	/**
	 * Null unless given to the constructor or set later.
	 */
	private Exception _linkedException = null;
}
