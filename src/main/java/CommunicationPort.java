import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * This class is responsible for the communication on a serial port.
 *
 * After creating an instance of this class, it serves as an interface between the application
 * and the controller. All data exchanged with the controller has to go through this object.
 * All data received from the controller is copied to debugging
 * System.out if the DEBUG flag is set to true.
 *
 * The communication layer offers two support mechanisms to the user:
 * - a ProgressIndicator interface for long running communication operations
 * - a Timeout information for all long running operations. If the timeout period is exceeded
 *   while the user holds a lock on the communication port, the current user will be informed
 *   about the currently set owner of the lock via a CommunicationPort.PortBusyException.
 *   This mechanism is especially useful in multi-thread environments.
 *
 * Note that the timeout values given in these operations are synonymous with the wait periods
 * on a lock, which will cause the operation to throw a PortBusyException. In general these
 * timeouts are *NOT* identical to the receive timeout of the serial port.
 */
public class CommunicationPort implements GUIConstants {

  /** whether to use debug output */
  public static boolean DEBUG = false;

  /** same as DEBUG, but with verbosity */
  private static final boolean FULLDEBUG = false;

  /** time debug output */
  private static final boolean TIMEDEBUG = false;

  /** time to wait for serial port to open */
  public static final int OPEN_TIMEOUT = 5000; // milliseconds



  /** receive timeout */
  public static final int RECEIVE_TIMEOUT = 1000; // milliseconds
  /** locks this communication port for read/write */
  private final LOCK _lock;
  /** serial input stream */
  private final NBInputStream _is;
  /** serial output stream */
  private final OutputStream _os;
  /** the currently open serial port or null */
  private SerialPort _currentPort = null;



  /** opens the given port. */
  public CommunicationPort(CommPortIdentifier port, int rate) throws IOException {

    try {

      // An owned port is only reported; open still waits up to OPEN_TIMEOUT for it.
      if (port.isCurrentlyOwned()) {
        System.err.println(" ** port in use by " + port.getCurrentOwner());
      }

      _currentPort = (SerialPort) port.open(APP_BEAMICON, OPEN_TIMEOUT);
      // 8 data bits, 1 stop bit, no parity at the given rate.
      _currentPort.setSerialPortParams(rate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

    } catch (PortInUseException pe) {

      System.err.println(" ** port could not be opened");
      pe.printStackTrace();
      throw new IOException("port in use");

    } catch (UnsupportedCommOperationException ucoe) {

      System.err.println(" ** port could not be configured");
      ucoe.printStackTrace();
      _currentPort.close();
      throw new IOException("port configuration failed");

    }

    if (DEBUG) {
      System.out.println(" ** port opened");
    }

    // Flow control and receive timeout are optional; the port is used without them if the driver
    // refuses.
    try {
      _currentPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN |
                                      SerialPort.FLOWCONTROL_RTSCTS_OUT);
    } catch (UnsupportedCommOperationException e) {
      System.err.println(" ** RTS/CTS not supported");
    }
    try {
      _currentPort.enableReceiveTimeout(RECEIVE_TIMEOUT);
    } catch (UnsupportedCommOperationException e) {
      System.err.println(" ** receive timeout not supported");
    }

    _os = _currentPort.getOutputStream();
    _is = new NBInputStream(_currentPort.getInputStream());

    // initialize lock
    _lock = new LOCK();
  }

  /** attaches the given streams to this communication port. */
  public CommunicationPort(NBInputStream is, OutputStream os) {
    // No SerialPort is held, so close() only closes the lock and leaves these streams open.
    _is = is;
    _os = os;

    // initialize lock
    _lock = new LOCK();
  }

  /** closes this communication port */
  public void close() throws IOException {
    _lock.close();
    if (_currentPort != null) {
      if (DEBUG) System.out.println(" ** closing serial port " + _currentPort);
      // the streams and the port are closed in a separate thread
      final NBInputStream is = _is;
      // Copied to locals so the closing thread keeps them after _currentPort is cleared.
      final SerialPort port = _currentPort;
      final Thread t = new Thread(new Runnable() {
        public void run() {
          try {
            is.close();
          } catch (IOException e) {
          }
          port.close();
        }
      }, "PortCloser");
      t.start();
      // Cleared so a second close() skips the port.
      _currentPort = null;
    }
  }

  /**
   * waitForPrompt to get the control back in a consistent state. True if prompt
   * was found in less than timeout milliseconds, false otherwise.
   */
  public boolean waitForPrompt(int timeout) throws IOException {
    if (DEBUG) System.out.println("CommunicationPort.waitForPrompt");

    // The deadline starts before the lock wait, so time spent waiting for the lock counts against
    // timeout.
    final long start = System.currentTimeMillis();

    // executeCommand and uploadData already hold the lock when they call this, so the same thread
    // takes it again; each take is paired with a release in finally.
    if (!_lock.lockDontThrow(timeout)) {
      throw new PortBusyException(_lock.getOwner());
    }

    try {

      String s = "";
      boolean hasPrompt;
      // A short 50 ms read collects output already pending before the first check.
      byte[] data = getData(null, 50, false); // plus some grace

    prompt:
      while (true) {
        hasPrompt = false; // pessimistic approach
        String lines[] = splitLines(data);

        // With no line in the new data, s keeps the line from the previous round.
        if (lines.length > 0) {
          s = lines[lines.length - 1];
        }
        if (s.indexOf(">") != -1) {
          // Only the last line is checked. It counts as a prompt when it holds '>' and has no 'H'
          // or its first 'H' comes before the first '>': ">" and "H>" pass, ">H" does not.
          if (s.indexOf('H') < s.indexOf(">")) {
            // prompt found
            return true;
          }
          // The '>' was seen, so no home command is sent; the loop reads on until the deadline.
          hasPrompt = true; // optimistic
        }

        // The deadline is checked every round, also after a '>' was seen; a timeout of 0 sets no
        // deadline.
        if (timeout != 0) {
          final int left = (int) (start + timeout - System.currentTimeMillis());
          if (left <= 0) {
            // time to give up
            break prompt;
          }
        }

        if (!hasPrompt) {
          // try home command
          _os.write('H');
          _os.write('\r');
        }
        // Each round waits up to 2 seconds for a reply, so the call can run past the deadline by
        // that much.
        data = getData(null, 2000, false);
      }

    } finally {
      _lock.release();
    }

    return false;
  }

  /** Returns the controller info. */
  public ControllerInfo getControllerInfo(int timeout) throws IOException {
    if (DEBUG) System.out.println("CommunicationPort.getControllerInfo");

    byte[] data = executeCommand(null, "V", timeout);
    // Replies under 20 bytes are rejected before ControllerInfo parses them.
    if (data.length < 20) {
      throw new IOException("controller info could not be parsed");
    }
    return new ControllerInfo(new ByteArrayInputStream(data));
  }

  /** Execute a Command, return output */
  public byte[] executeCommand(ProgressIndicator pi, String cmd, int timeout)
          throws IOException {
    if (DEBUG) System.out.println("CommunicationPort.executeCommand " + cmd);

    updateProgress(pi, MSG_GET_LOCK, 0);


    // The lock is held from the prompt check through the reply, so no other caller of this object
    // can write in between.
    if (!_lock.lockDontThrow(timeout)) {
      throw new PortBusyException(_lock.getOwner());
    }

    try {

      updateProgress(pi, MSG_AWAIT_PROMPT, 0);
      // timeout applies separately to the lock, the prompt and the reply, so the total can exceed
      // it.
      if (!waitForPrompt(timeout)) {
        throw new NoPromptException();
      }

      //send command to controller
      updateProgress(pi, MSG_SEND_COMMAND, 0);

      for (int i = 0; i < cmd.length(); i++) {
        // The cast keeps only the low 8 bits of each char.
        _os.write((byte) cmd.charAt(i)); // needs to be 7bit ascii
      }
      // CR ends the command; the reply is read until the empty-line end or the timeout.
      _os.write('\r');

      updateProgress(pi, MSG_RECV_DATA, 0);

      return getData(pi, timeout, true);

    } finally {
      _lock.release();
    }
  }

  /** high level I/O function: gets data from the controller */
  public byte[] getData(ProgressIndicator pi, int timeout, boolean defaultEnd)
          throws IOException {
    // Without defaultEnd the only ends are the deadline and -1, so a timeout of 0 is refused.
    if (!defaultEnd && timeout == 0) {
      throw new IllegalArgumentException("either checkEmptyLines " +
              "or a timeout must be specied");
    }

    if (DEBUG) System.out.println("CommunicationPort.getData:");

    int inbuflen = 1000;
    int inbufpos = 0;
    int last = 0;
    int cp;
    byte[] inbuf = new byte[inbuflen];

    // The deadline starts before the lock wait, so that wait counts against timeout.
    final long start = System.currentTimeMillis();

    // as a lock request might involve some waiting until the operation
    // can safely be started, we do this here instead of immediately before using
    // the I/O.

    if (!_lock.lockDontThrow(timeout)) {
      throw new PortBusyException(_lock.getOwner());
    }

    try {

    whileloop:
      while (true) {
        // Progress runs 0..50 over the first 5000 bytes and 55..99 up to 50000 bytes; 20000 bytes
        // gives 70. Beyond that it stays put until the final 100.
        if (inbufpos % 100 == 0) {
          if (inbufpos <= 5000) {
            updateProgress(pi, MSG_RECV_DATA, inbufpos / 100);
          } else if (inbufpos < 50000) {
            updateProgress(pi, MSG_RECV_DATA, 50 + inbufpos / 1000);
          }
        }

        // Doubles when full: 1000, 2000, 4000 bytes.
        if (inbufpos == inbuf.length) {
          // enlarge
          byte[] t = new byte[inbuf.length * 2];
          System.arraycopy(inbuf, 0, t, 0, inbuf.length);
          inbuf = t;
        }


        if (timeout == 0) {

          cp = _is.readWithTimeout(0);

        } else {

          final int left = (int) (start + timeout - System.currentTimeMillis());
          // Recomputed per byte, so timeout bounds the whole read, not each byte.
          if (left < 0) {
            // time to give up
            break whileloop;
          }

          cp = _is.readWithTimeout(left);
        }
        // -1 from the stream ends the read with whatever was collected.
        if (cp == -1) {
          break whileloop;
        }

        // crlf and lf are allowed as the default line delimiter. so in case of defaultEnd
        // this loop breaks when some kind of crlf or lf is encountered
        if (defaultEnd &&
                ((cp == '\r' && inbufpos > 1) ? (last == '\r' || last == '\n') :
                        // cp is lf and more than one char has been read
                        ((cp == '\n' && inbufpos > 1) && last == '\n'))) {
          // Reached only at an empty line: a CR after CR or LF, or an LF after LF, once more than
          // one byte is stored. The terminator is not stored, so "OK\r\n\r\n" returns the four
          // bytes "OK\r\n".
          break whileloop;
        }

        inbuf[inbufpos++] = (byte) cp;
        last = cp;
      }

      updateProgress(pi, MSG_RECV_DATA, 100);

      if (DEBUG) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < inbufpos; i++) {
          sb.append((char) (inbuf[i] & 0xff));
        }
        System.out.println(sb.toString());
      }

      // A copy trimmed to the bytes read; it may be empty.
      byte[] result = new byte[inbufpos];
      System.arraycopy(inbuf, 0, result, 0, inbufpos);
      return result;

    } finally {
      _lock.release();
    }
  }



  /**
   * uploadFile - upload a file to the controller
   */
  public void uploadFile(ProgressIndicator pi, char drive, String dest, File src)
          throws IOException {
    final byte[] data = loadFile(src);
    // special case: it is not possible to write the parameters.txt
    // or toollist.txt, so uploading a file with one of these names is refused
    if ("parameters.txt".equalsIgnoreCase(src.getName()) ||
            "toollist.txt".equalsIgnoreCase(src.getName())) {
      // The check uses the file name only and ignores case.
      throw new IOException("upload of special file denied, choose another file name");
    }
    String fileName = src.getName();
    // prefix filename with destination directory if present
    if (dest != null && dest.length() > 0 && !"/ram/cncprg".equals(dest)) {
      // With no dest or "/ram/cncprg" the bare name is sent; dest "/ram/x" with "a.txt" gives
      // "/ram/x/a.txt".
      fileName = dest + '/' + fileName;
    }

    uploadData(pi, drive, fileName, data);
  }

  /**
   * uploadData - upload custom data to controller.
   */
  public void uploadData(ProgressIndicator pi, char drive, String filename,
                         byte[] data) throws IOException {
    if (DEBUG) System.out.println("Uploading data: " +
            filename + " len: " + data.length + " (YModem)");

    //get lock:
    updateProgress(pi, MSG_GET_LOCK, 0);

    // Lock and prompt wait use a fixed 10 seconds each.
    if (!_lock.lockDontThrow(10000)) {
      throw new PortBusyException(_lock.getOwner());
    }

    try {

      //check connection:
      updateProgress(pi, MSG_AWAIT_PROMPT, 0);
      if (!waitForPrompt(10000)) {
        throw new NoPromptException();
      }

      //send comand:
      updateProgress(pi, MSG_SEND_COMMAND, 0);

      // The drive letter and CR form the command that precedes the YModem transfer.
      _os.write((byte) drive);
      _os.write('\r');

      //send data:
      updateProgress(pi, MSG_SEND_DATA, 0);
      Ymodem y = new Ymodem(_os, _is);

      y.send(pi, filename, data);
      // Discards input left after the transfer so it is not read as part of a later reply.
      _is.skipAll();

      updateProgress(pi, MSG_SEND_DATA, 100);

    } finally {
      _lock.release();
    }
  }

  /**
   * sendUpdateFile - send a file over the serial port to the controller
   * (no protocol overhead, simply raw data)
   */
  public void sendUpdateFile(ProgressIndicator pi, File file) throws IOException {
    if (DEBUG) System.out.println("Sending file: " +
            file.getName() + " (Update)");

    byte[] buf = loadFile(file); // load file into buffer

    // get lock
    updateProgress(pi, MSG_GET_LOCK, 0);

    if (!_lock.lockDontThrow(10000)) {
      throw new PortBusyException(_lock.getOwner());
    }

    try {

      // Flush input buffer
      updateProgress(pi, MSG_FLUSH_INPUT, 0);

      _is.skipAll();

      // send to controller
      int from = 0;
      int sendlen = 1024;

      while (from < buf.length) {


        // Only reached with a non-empty buf, so the division is by at least 1; an empty file sends
        // nothing.
        updateProgress(pi, MSG_SEND_DATA, from * 100 / buf.length);
        //sending lines at a time

        sendlen = 1024;
        if ((buf.length - from) < sendlen) {
          sendlen = buf.length - from;
        }

        // The bound shrinks as sendlen is set, so the scan stops at the first CR, LF or CR LF;
        // "ab\r\ncd" gives a chunk of 4 bytes. A chunk with no line end keeps the full 1024 bytes
        // or the remaining tail.
        for (int i = 0; i < sendlen - 1; i++) {
          if (buf[from + i] == '\r') { // send until \r...
            sendlen = i + 1;
            // The loop bound keeps i + 1 inside the chunk, so this look-ahead never passes the end
            // of buf.
            if (buf[from + i + 1] == '\n') { // ...or \r\n is found
              sendlen++;
            }
          } else if (buf[from + i] == '\n') { // send until \n is found
            sendlen = i + 1;
          }
        }

        if (DEBUG) {
          System.out.print("Sending: ");
          for (int i = 0; i < sendlen; i++) {
            System.out.print((char) buf[from + i]);
          }
        }

        _os.write(buf, from, sendlen);

        // Lines starting with ':' get a 50 ms pause, any other line an 8 second pause. An
        // interrupt ends the transfer early with an InterruptedIOException and keeps the interrupt
        // flag; finally still releases the lock.
        if (buf[from] == ':') {
          // Just wait a little
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("transfer interrupted");
          }
        } else {
          // New file: sleep 8 seconds
          try {
            updateProgress(pi, MSG_PAUSE, -1);
            Thread.sleep(8000);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("transfer interrupted");
          }
        }
        from += sendlen;

        // Discards any input that arrived during the chunk and its pause.
        _is.skip(_is.available());
      }
      updateProgress(pi, MSG_SEND_DATA, 100);

    } finally {
      _lock.release();
    }
  }


  private byte[] loadFile(File file) throws IOException {
    // load file into buffer
    FileInputStream fis = new FileInputStream(file);
    try {
      byte[] buf = new byte[(int) file.length()];
      fis.read(buf);
      return buf;
    } finally {
      fis.close();
    }
  }

  /** update ProgressIndicator, if the given object is not null */
  private void updateProgress(ProgressIndicator pi, String message, int value) {
    if (pi != null) {
      pi.updateProgress(message, value);
    }
  }

  /**
   * A Simple version of a StringTokenizer for splitting a serialized string into
   * single lines. It handles \r and \n separators and drops empty lines.
   *
   * @param buf the buffer to split into lines
   *
   * @return a String array with the single lines.
   */
  public static String[] splitLines(byte[] buf) {
    StringBuffer buf_str = new StringBuffer(buf.length);
    for (int i = 0; i < buf.length; i++) {
      // Masking with 0xff maps each byte to a char 0..255 instead of a negative value.
      buf_str.append((char) (buf[i] & 0xff));
    }
    // Both delimiters share one set, so runs of CR and LF split once and empty lines give no
    // token: "a\r\n\r\nb" gives ["a","b"]; an empty buffer gives an empty array.
    StringTokenizer t = new StringTokenizer(buf_str.toString(), "\r\n");
    String result[] = new String[t.countTokens()];
    for (int i = 0; i < result.length; i++) {
      result[i] = t.nextToken();
    }
    return result;
  }

  /** for debugging what will take how long. */
  private static String time() {
    return "" + System.currentTimeMillis() + " ";
  }

  ///////////////////////////////////////////////////////////////////////////
  // EXCEPTIONS
  ///////////////////////////////////////////////////////////////////////////

  /** thrown when the port is already in use by another thread */
  public static class PortBusyException extends IOException {

    /** owner: non-transient */
    private Thread _owner;

    /** inits */
    public PortBusyException(Thread _owner, String message) {
      super(message);
      // Keeps the lock owner so a caller can see which thread held the port.
      this._owner = _owner;
    }

    /** inits with default message */
    public PortBusyException(Thread _owner) {
      super("serial port in use for another operation");
      this._owner = _owner;
    }

    /** returns owner of port if set */
    public Thread getOwner() {
      return _owner;
    }

  }

  /** thrown when there is no prompt */
  public static class NoPromptException extends IOException {

    public NoPromptException() {
      super("controller does not provide prompt");
    }

  }

}
