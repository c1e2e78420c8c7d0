import java.io.IOException;
import java.io.InputStream;

/**
 * Buffering InputStream.
 *
 * A background thread reads the wrapped stream into a ring buffer,
 * so reads from this stream can be done with a timeout.
 */
public class NBInputStream extends InputStream
{
	/** switches some debugging off or on. */
	private static final boolean DEBUG = false;

	public static boolean DEBUG_RCV = false;

	/** The default buffer-size is 0x8000 or 32KB. */
	public static final int DEFAULT_BUFFER_SIZE = 0x8000;

	/** The default timeout. It is currently set to 1 second. */
	public static final int DEFAULT_TIMEOUT = 1000;

	/** For creating the thread-names. */
	private static int THREAD_COUNTER = 1;


	/** The stream. */
	private final InputStream _is;

	/** The thread that stays in the read-loop. */
	private final Thread _readerThread;

	/** Maximum buffer-size. */
	private final int BUFFER_SIZE;

	/** milliseconds to wait for data. */
	private int _timeout = DEFAULT_TIMEOUT;

	/** The buffer to hold transient data. */
	private final byte[] _data;

	/** amount of bytes to read. */
	private int _readyBytes = 0;

	/** Read index for data-buffer. */
	private int _readPos = 0;

	/** Write index for data-buffer. */
	private int _writePos = 0;

	private boolean _closed = false;

	public NBInputStream(InputStream is)
	{
		this(is, DEFAULT_BUFFER_SIZE);
	}

	public NBInputStream(InputStream is, int bufferSize)
	{
		if(bufferSize < 1) throw new IllegalArgumentException("minimum buffer size is 2");

		BUFFER_SIZE = bufferSize;
		_data = new byte[BUFFER_SIZE];

		_is = is;
		_readerThread = new Thread(new ReadRunner(), "NBReaderThread-" + (THREAD_COUNTER++));
		_readerThread.start();
	}



	public int available()
	{
		synchronized(_data)
		{
			return _readyBytes;
		}
	}

	/**
	 * Closes this stream and stops the reader thread.<br>
	 * This instance is not usable after calling this method.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		// Setting the flag and notifying under the lock wakes any waiting read(), which then
		// throws instead of returning -1.
		synchronized(_data)
		{
			_closed = true;
			_data.notifyAll();
		}

		// The interrupt ends a wait on a full buffer. The reader then sees the interrupt, so the
		// IOException from the closed stream is dropped quietly.
		_readerThread.interrupt();
		_is.close();
	}

	public int read() throws IOException
	{
		return readWithTimeout(_timeout);
	}


	/**
	 * A timeout of 0 makes read() wait until data arrives or the stream closes, as Object.wait(0)
	 * has no time limit.
	 */
	public void setTimeout(int timeoutMillis)
	{
		if(timeoutMillis < 0) throw new IllegalArgumentException("timeoutMillis must be >= 0");

		synchronized(_data)
		{
			_timeout = timeoutMillis;
		}
	}


//----------------------------------
//    LOG-DEBUGGING
//----------------------------------
	/**
	 * Would enable debug logging; does nothing while debugging is disabled.
	 */
	public void startDebug()
	{
	}

	/**
	 * Disables debug logging.
	 */
	public void stopDebug()
	{
		_debugBuffer = null;
	}

	public String getDebug()
	{
		return "<debugging not enabled>";
	}

	private StringBuffer _debugBuffer;

	private final void debugChar(byte c)
	{
	}



//----------------------------------
//    Advanced READ-FUNCTIONS
//----------------------------------


	/**
	 * Read with a time-out.
	 *
	 * @param timeoutMillis - milliseconds to wait for a read (blocking).
	 *
	 * @return -1 if nothing can be read in timeoutMillis milliseconds,
	 *         otherwise, a byte (0-255) is returned.
	 *
	 * @throws IOException
	 */
	public int readWithTimeout(int timeoutMillis) throws IOException
	{
		try
		{
			synchronized(_data)
			{
				if(_closed) throw new IOException("stream is closed");

				if(_readyBytes == 0)
				{
                    // Waits only once, so a wake-up with no data still returns -1 before the
                    // timeout ends.
                    _data.wait(timeoutMillis);
				}

				if(_closed) throw new IOException("stream is closed");

				if(_readyBytes > 0)
				{
					// The reader thread waits only while the buffer is full. It wakes after this
					// block frees the lock, when one slot is free.
					if(_readyBytes == BUFFER_SIZE) _data.notifyAll();

					byte c = _data[_readPos];
					_readyBytes--;
					// Ring index wraps, e.g. with 0x8000 bytes position 32767 is followed by 0.
					_readPos = (_readPos + 1) % BUFFER_SIZE;
					// Masking maps the signed byte to 0-255, e.g. byte -1 becomes 255.
					return c & 0xFF;
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		return -1;
	}

	/**
	 * Skips everything in the buffer.
	 *
	 * @throws IOException
	 */
	public void skipAll() throws IOException
	{
		// Repeats until nothing is buffered, because skip() can let the reader thread add more
		// bytes.
		int a;
		do
		{
			a = available();
			skip(a);
		} while(a > 0);
	}



//----------------------------------
//    OVERRIDDEN DEFALT-FUNCTIONS
//----------------------------------




	public long skip(long n)
	{
		synchronized(_data)
		{
			// Skips only bytes already buffered and returns that count, never more than
			// available().
			if(_readyBytes < n) n = _readyBytes;

			int a = _readyBytes;
			_readPos = (_readPos + (int)n) % BUFFER_SIZE;
			_readyBytes -= (int)n;

			if(a == BUFFER_SIZE)
			{
				_data.notifyAll();

				try
				{
					// Waiting releases the lock for up to 100 ms so the reader thread can refill
					// the freed space.
					_data.wait(100);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}

			return n;
		}
	}




	private class ReadRunner implements Runnable
	{
		public void run()
		{
			try
			{
				while(true)
				{
					int i = _is.read();

					// nothing read: poll again later
					if(i == -1)
					{
						Thread.sleep(100);
						continue;
					}

					if(DEBUG_RCV)
					{
	                    if(i >= 0x20)
	                    {
	                        System.err.print((char)i);
	                        System.err.flush();
	                    }
	                    else if(i == '\n')
	                    {
	                        System.err.println("\\n");
	                    }
	                    else if(i == '\r')
	                    {
	                        System.err.print("\\r");
	                    }
	                    else
	                    {
	                        System.err.print("(0x" + Integer.toHexString(i) + ")");
	                        System.err.flush();
	                    }
	                }

					synchronized(_data)
					{
						if(_closed) return;

						// wait if buffer is full:
						while(_readyBytes == BUFFER_SIZE)
						{
		                    _data.wait();
						}

						// store:
						_data[_writePos] = (byte)i;

						// advance:
						_writePos = (_writePos + 1) % BUFFER_SIZE;

						_readyBytes++;

						// Readers wait only on an empty buffer, so a notify is needed only on the
						// change from 0 to 1 byte.
						if(_readyBytes == 1)
						{
							_data.notifyAll();
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (IOException e)
			{
				if(Thread.currentThread().isInterrupted()) return;

				e.printStackTrace();
			}

		}
	}


}
