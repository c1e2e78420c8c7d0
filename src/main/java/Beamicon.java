import ch.ergon.lib.layout.EComponentRegistry;
import ch.ergon.lib.layout.EConstantLookupRegistry;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Command line tool for communication with the BEAMICON controller.
 * Without arguments the graphical user interface is shown.
 */
public class Beamicon
{
   public static final String PATH_RAM = "/ram/cncprg";      // 'main-directory'
   public static final String PATH_ROM = "/rom/cncprg";
   public static final String PATH_MACRO = "/rom/macro";
   public static final String PATH_EXEC = "/ram/cncprg";

   public static final int SPOOL_INTERVAL = 1 * 1000;      // milliseconds between poll-cycles in spool mode
   public static final int EXECUTE_TIMEOUT = 5 * 1000;
   public static final int PROMPT_TIMEOUT = 10 * 1000;      // milliseconds to wait for the beamicon prompt
   public static final int CLOSE_DELAY = 10 * 1000;         // milliseconds to wait after the port has been closed

   private static ProgressIndicator _pi = new PSProgressIndicator(System.out);
   private static String _port = null;
   private static CommunicationPort _cp = null;
   private static int _baudrate = 57600;

   public static void main(String[] args)
   {
      // With no arguments the program shows the graphical interface and never reaches the command
      // loop.
      if( args.length == 0 )
      {
         showWindow();
         return;
      }

      // Arguments are handled strictly left to right, so -port and -baudrate must come before any
      // command that opens the port; the port is opened once and its settings are fixed from then
      // on.
      int i = 0;
      while( i < args.length )
      {
         String command = args[i++];

         if( "-help".equals(command) || "-h".equals(command) )
         {
            exitUsage(null);
         }
         else if( "-quiet".equals(command) )
         {
            // Quiet mode keeps the progress indicator but sends its output into an in-memory
            // buffer that nobody reads.
            _pi = new PSProgressIndicator(new PrintStream(new ByteArrayOutputStream()));
         }
         else if( "-port".equals(command) )
         {
            _port = args[i++];
         }
         else if( "-baudrate".equals(command) )
         {
            String br = args[i++];
            // The rate is compared as a string, so only these four spellings pass; "057600" is
            // rejected.
            if( "9600".equals(br) || "19200".equals(br) || "38400".equals(br) || "57600".equals(br) )
            {
               _baudrate = Integer.parseInt(br);
            }
            else
            {
               exitUsage("illegal baudrate " + br);
            }
         }
         else if( "-u".equals(command) || "-uram".equals(command) )
         {
            // Every following argument up to the next one starting with "-" is taken as a file, so
            // "-u a.nc b.nc -info" uploads two files.
            while( i < args.length && !args[i].startsWith("-") )
            {
               sendDataFile(args[i++], 'U', PATH_RAM);
            }
         }
         else if( "-urom".equals(command) )
         {
            while( i < args.length && !args[i].startsWith("-") )
            {
               sendDataFile(args[i++], 'U', PATH_ROM);
            }
         }
         else if( "-p".equals(command) || "-parameter".equals(command) )
         {
            while( i < args.length && !args[i].startsWith("-") )
            {
               updateParameters(args[i++]);
            }
         }
         else if( "-umacro".equals(command) )
         {
            while( i < args.length && !args[i].startsWith("-") )
            {
               sendDataFile(args[i++], 'U', PATH_MACRO);
            }
         }
         else if( "-execute".equals(command) )
         {
            while( i < args.length && !args[i].startsWith("-") )
            {
               sendDataFile(args[i++], 'Q', PATH_EXEC);
            }
         }
         else if( "-info".equals(command) )
         {
            // exitFail ends the process, so ci is always set when it is printed below.
            ControllerInfo ci = null;
            try
            {
               ci = getCommunicationPort().getControllerInfo(EXECUTE_TIMEOUT);
            }
            catch( IOException e )
            {
               exitFail("error while fetching serial number " + e.getMessage());
            }

            System.out.println();
            System.out.println("BEAMICON serial number: " + ci.getSerialNumber());
            System.out.println();
         }
         else if( "-ufirmware".equals(command) )
         {
            // Unlike the upload commands, -ufirmware and -spool consume exactly one argument.
            sendFirmwareFile(args[i++]);
         }
         else if( "-spool".equals(command) )
         {
            spoolFromFolder(args[i++]);
         }
         else if( "-sleep".equals(command) ) // pause for 30 seconds
         {
            try
            {
               // Pauses 30000 ms, i.e. 30 seconds.
               Thread.sleep(30000);
            }
            catch( InterruptedException e )
            {
               // An interrupt ends main without reaching exitOK.
               return;
            }
         }
         else if( "-poll".equals(command) ) // poll terminal output
         {
            pollPort();
         }
         else
         {
            exitUsage("unknown parameter " + command);
         }
      }

      // Reached only after every argument has been handled without an earlier exit.
      exitOK();
   }

   /**
    * Exit the programm with an usage message and an error code.
    * 
    * @param error
    *        A error message or <code>null</code> if no error happened.
    */
   private static void exitUsage(String error)
   {
      if( error != null )
      {
         System.err.println();
         System.err.println("# " + error);
         System.err.println();
      }

      System.err
            .println("Usage: beamicon [-quiet] -port COM-port [-baudrate 9600|19200|38400|57600] [-info] [-u file... | -uram file...] [-p file | -parameter file] [-urom file...] [-umacro file...] [-execute file...] [-ufirmware file] [-spool spoolfolder] ");
      System.err.println("\t-quiet       do not display status messages");
      System.err.println("\t-port        specifies the serial port to use");
      System.err.println("\t-baudrate    specifies the baudrate to use (default 57600)");
      System.err.println("\t-info        prints the BEAMICON serial number");
      System.err.println("\t-parameter   updates the beamicon parameters");
      System.err.println("\t-u / -uram   uploads files into the beamicon RAM");
      System.err.println("\t-urom        uploads files into the beamicon ROM");
      System.err.println("\t-umacro      uploads macro files into the beamicon ROM");
      System.err.println("\t-execute     executes the given file in direct execution mode");
      System.err.println("\t-ufirmware   uploads the given firmware update file");

      System.exit(-1);
   }

   /**
    * Exit the programm with an error message and an error code
    * 
    * @param error
    *        A error message
    */
   private static void exitFail(String error)
   {
      System.err.println();
      System.err.println("# " + error);
      System.err.println();

      System.exit(-1);
   }

   /**
    * Exit the programm with no error.
    */
   private static void exitOK()
   {
      System.exit(0);
   }

   /**
    * Execute an command via the communication port and wait for the answer.
    */
   private static String[] executeCommand(String command)
   {
      try
      {
         byte[] reply = getCommunicationPort().executeCommand(null, command, EXECUTE_TIMEOUT);

         return CommunicationPort.splitLines(reply);
      }
      catch( IOException e )
      {
         exitFail("error while executing command " + e.getMessage());
         // exitFail never returns; this return only satisfies the method's return type.
         return null;
      }
   }

   /**
    * Send the given file to the given beamicon target directory.
    * 
    * @param filename
    *        The name of the file to send.
    * @param type
    *        The transfer command character.
    * @param targetDir
    *        The path to the beamicon directory.
    */
   private static void sendDataFile(String filename, char type, String targetDir)
   {
      File f = new File(filename);
      checkFile(f, filename);

      try
      {
         getCommunicationPort().uploadFile(_pi, type, targetDir, f);
         _pi.finished(null);
      }
      catch( IOException e )
      {
         try
         { // cleanup incomplete (reset state)
            // Reads whatever the controller still sends, for up to 1000 ms, so a half-finished
            // transfer does not leave data waiting before the process exits.
            getCommunicationPort().getData(_pi, 1000, false);
         }
         catch( IOException ignored )
         {
         }

         exitFail("error while sending file: " + e.getMessage());
      }
   }

   /**
    * Upload the given config file to the beamicon and update the parameters.
    */
   private static void updateParameters(String configFile)
   {
      File f = new File(configFile);
      checkFile(f, configFile);

      try
      {
         // The controller's current parameter set is the base; the file's values are read into it
         // and the combined set is uploaded as Parameters.txt.
         byte[] params = getCommunicationPort().executeCommand(_pi, "P", EXECUTE_TIMEOUT);
         Configuration config = new BeamiConfiguration(new ByteArrayInputStream(params));
         config.readValues(new FileInputStream(f));

         getCommunicationPort().uploadData(_pi, 'U', "Parameters.txt", config.toByteArray());
         _pi.finished(null);
      }
      catch( IOException e )
      {
         try
         { // cleanup incomplete (reset state)
            getCommunicationPort().getData(_pi, 1000, false);
         }
         catch( IOException ignored )
         {
         }

         exitFail("error while sending parameters: " + e.getMessage());
      }
   }

   /**
    * Send an firmware update file to the controller.
    * 
    * @param file
    *        The file path.
    */
   private static void sendFirmwareFile(String file)
   {
      File f = new File(file);
      checkFile(f, file);

      try
      {
         getCommunicationPort().sendUpdateFile(_pi, f);
         _pi.finished(null);
      }
      catch( IOException e )
      {
         exitFail("error while sending file: " + e.getMessage());
      }
   }

   /**
    * Ensure that the given file <code>f</code> is an existing and readable file.
    * 
    * @param f
    *        The file to check.
    * @param filename
    *        The name of the file to check (used for error messages).
    */
   private static void checkFile(File f, String filename)
   {
      if( !f.exists() )
      {
         exitUsage("file '" + filename + "' does not exist");
      }
      else if( !f.canRead() )
      {
         exitUsage("file '" + filename + "' is not readable");
      }
   }

   /**
    * Print lines received over port
    */
   private static void pollPort()
   {
      try
      {
         CommunicationPort cp;
         try
         {
            // A missing prompt is tolerated here, because the port is already stored in _cp before
            // the prompt wait fails.
            cp = getCommunicationPort(100);
         }
         catch( CommunicationPort.NoPromptException e )
         { //ignored
         }

         // Taken from _cp rather than the call above, so polling also works when no prompt
         // arrived.
         cp = _cp;

         while( true )
         {
            try
            {
               // A 200 ms read per pass; the loop only ends through an exception caught below.
               byte[] data = cp.getData(null, 200, false);

               String[] ss = CommunicationPort.splitLines(data);
               for( int i = 0; i < ss.length; i++ )
               {
                  System.out.println(ss[i]);
               }
            }
            catch( CommunicationPort.PortBusyException e )
            { // ignored
            }
         }
      }
      catch( Exception e )
      {
         exitFail("error while executing command " + e.getMessage());
      }
   }

   /**
    * Upload all CNC files located in the given spool folder to the controller.
    * 
    * @param dirName
    *        The name of the spool folder.
    */
   @SuppressWarnings("BusyWait")
   private static void spoolFromFolder(String dirName)
   {
      File spoolFolder = new File(dirName);

      if( !spoolFolder.isDirectory() )
      {
         exitFail("'" + dirName + "' is not a directory");
      }

      // Holds the files already reported as skipped, so each message appears once even though such
      // files are checked again every cycle.
      Hashtable spoolFileCheck = new Hashtable();

      final char[] cSPIN = { '-', '/', '|', '\\' };
      int iSPIN = 0;

      try
      {
         while( true )
         {
            try
            {
               File[] files = spoolFolder.listFiles();
               if( files == null )
                  throw new IOException("can not list " + spoolFolder);
               if( files.length == 0 )
               {
                  // The table is only emptied when the folder is empty, which forgets skipped
                  // files that have since been removed.
                  spoolFileCheck.clear();
               }

               for( int i = 0; i < files.length; i++ )
               {
                  File file = files[i];
                  if( checkSpoolFile(file, spoolFileCheck) )
                  {
                     System.out.println();
                     System.out.println("spooling file " + file);

                     // Uses the throwing variant so port errors reach the retry handlers below
                     // instead of ending the process.
                     getCommunicationPort(PROMPT_TIMEOUT).uploadFile(_pi, 'U', PATH_RAM, file);
                     _pi.finished(null); // transfer finished

                     // The file is deleted only after a complete upload; a failed upload leaves it
                     // in place for the next cycle.
                     file.delete();
                  }
               }

               // done with spooling operation
               closeCommunicationPort();
            }
            catch( CommunicationPort.PortBusyException e )
            { // retry in the next cycle
            }
            catch( NoSuchPortException e )
            { // port does not exist. Wait until it appears in the system
               System.err.println("ERR: controller not found at port!");
               // 60 * SPOOL_INTERVAL = 60 seconds before the next attempt.
               Thread.sleep(60 * SPOOL_INTERVAL);
            }
            catch( IOException e )
            { // ignore, wait until next cycle that retries what failed
               System.err.println("ERR: " + e.getMessage());
               Thread.sleep(60 * SPOOL_INTERVAL);
            }

            // ##########################
            // # animated waiting sign...
            iSPIN = (iSPIN + 1) % cSPIN.length;
            // The carriage return printed after the sleep makes the next message overwrite this
            // one, so the spinner stays on one line.
            System.out.print("Waiting for files " + cSPIN[iSPIN]);
            Thread.sleep(SPOOL_INTERVAL);
            System.out.print("\r"); // output a "return"; avoids filling up of the screen
         }
      }
      catch( InterruptedException e )
      {
         // ### exit
         exitOK();
      }
   }

   /**
    * Returns true only for a readable, valid CNC file. Valid files are never put into the table,
    * so they are sent on every cycle in which they are still present.
    */
   private static boolean checkSpoolFile(File file, Hashtable spoolFileCheck)
   {
      boolean firstSpot = !spoolFileCheck.containsKey(file);

      // ### skipped files are checked again in every cycle, but reported only once
      if( file.isDirectory() )
      {
         if( firstSpot )
         {
            System.err.println("spooler found directory: " + file + " (skipped)");
         }

         spoolFileCheck.put(file, file);
         return false;
      }

      if( !file.canRead() )
      {
         if( firstSpot )
            System.err.println("spooler cant read file: " + file + " (skipped)");

         spoolFileCheck.put(file, file);
         return false;
      }

      if( !isDataFile(file) )
      {
         if( firstSpot )
         {
            System.err.println("spooler found invalid file: " + file +
                               " (skipped)");
         }

         spoolFileCheck.put(file, file);
         return false;
      }

      return true;
   }

   /**
    * Check is the given file is an valid CNC file.
    * 
    * @param f
    *        The file to check.
    * @return <code>true</code> if the given file is a valid CNC file.
    */
   @SuppressWarnings("IllegalCatch")
   private static boolean isDataFile(File f)
   {
      // The reader is closed by try-with-resources on every return path.
      try( LineNumberReader reader = new LineNumberReader(new FileReader(f)) )
      {
         String strLine = null;
         char currentChar;

         // skip all lines before the '%' mark, which must appear within the first 20 lines
         int offset;

         do
         {
            strLine = reader.readLine();
            // getLineNumber counts the lines read so far, so the '%' line may be line 1 to 20; a
            // file whose '%' first appears on line 21 is rejected.
            if( strLine == null || reader.getLineNumber() > 20 )
               return false;
         }
         while( !strLine.trim().startsWith("%") );

         // After the '%' line, every line is checked up to end of file, and reaching the end means
         // the file is valid.
         while( true )
         {
            strLine = reader.readLine();
            if( strLine == null )
               return true;

            // offset is 1 once a capital letter has been seen on this line. Lowercase letters are
            // not in 'A'..'Z' and take the last branch.
            offset = 0;
            for( int i = 0; i < strLine.length(); i++ )
            {
               currentChar = strLine.charAt(i);

               if( (currentChar == '\t') || (currentChar == ' ') )
               {
                  // ignore whitespaces
               }
               else if( (currentChar >= 'A') && (currentChar <= 'Z') )
               {
                  // two letters in a row are not allowed
                  if( offset != 0 )
                     return false;

                  // For "G01 X5" the 'G' sets offset, and the '0' then ends the check of the line.
                  // "GX" fails at the 'X'.
                  offset = 1;
               }
               else if( (currentChar == '(') ) // ignore everything in parenthesis
               {
                  // i becomes the position of ')', and the loop's i++ resumes after it. A '(' with
                  // no closing ')' on the same line rejects the file.
                  i = strLine.indexOf(')', i); // skip to the closing parenthesis
                  if( i == -1 )
                     return false;
               }
               else
               // after a letter, any other character ends the check of this line
               {
                  // Characters other than letters, blanks and parentheses are ignored until a
                  // letter has been seen.
                  if( offset != 0 )
                  {
                     if( (currentChar < '0') && (currentChar > '9') )
                     {
                        return false;
                     }

                     break;
                  }
               }
            }
         }
      }
      catch( Exception e )
      {
         // Any error, including a file that cannot be opened, counts as not a CNC file.
         return false;
      }
   }

   /**
    * Return the Communication Port instance. If needed, the port will be
    * opened.
    * 
    * @return The open communication port.
    */
   private static CommunicationPort getCommunicationPort()
   {
      // exitFail ends the process, so the null return is not reached in practice.
      try
      {
         return getCommunicationPort(PROMPT_TIMEOUT);
      }
      catch( NoSuchPortException e )
      {
         exitFail("COM-port " + _port + " unknown");
      }
      catch( IOException e )
      {
         exitFail("error while opening port " + _port + "\n " + e.getMessage());
      }

      return null;
   }

   /**
    * Return the Communication Port instance. If needed, the port will be
    * opened.
    * 
    * @param timeout
    *        The timeout in ms to wait for prompt character.
    * @return The open communication port.
    * 
    * @throws gnu.io.NoSuchPortException
    *         Thrown if the COM-port does not exist.
    * @throws NoPromptException
    *         Thrown if the prompt character was not received until the timeout.
    * @throws java.io.IOException
    *         Thrown on any other I/O error.
    */
   private static CommunicationPort getCommunicationPort(int timeout) throws NoSuchPortException, CommunicationPort.NoPromptException, IOException
   {
      // exitFail never returns, so no lookup is attempted with a null port name.
      if( _port == null )
         exitFail("COM-port must be specified before commands!");

      // The port is opened lazily and reused until closeCommunicationPort clears _cp.
      if( _cp == null )
      {
         CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(_port);
         // _cp is stored before the prompt check, so after a NoPromptException the port stays
         // cached and later calls return it without waiting again.
         _cp = new CommunicationPort(portId, _baudrate);
         if( !_cp.waitForPrompt(timeout) )
         {
            throw new CommunicationPort.NoPromptException();
         }
      }

      return _cp;
   }

   private static void closeCommunicationPort()
   {
      try
      {
         if( _cp != null )
         {
            _cp.close();

            // give the system a little bit break to release the port
            try
            {
               // Waits CLOSE_DELAY (10 s) before the port may be reopened.
               Thread.sleep(CLOSE_DELAY); 
            }
            catch( InterruptedException e )
            {
               // Restores the interrupt flag, so the spool loop's next sleep throws and ends the
               // program.
               Thread.currentThread().interrupt();
            }
         }

         // Cleared so that the next getCommunicationPort opens the port again.
         _cp = null;
      }
      catch( IOException e )
      {
         exitFail("closing of port failed");
      }
   }

   private static void showWindow()
   {
      // do not use <enter> that much...
      JTextField tf = new JTextField();
      // These fields are created only to reach their keymaps. The keymap is shared, so dropping
      // the Enter binding here also affects text fields created later.
      tf.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

      tf = new JPasswordField();
      tf.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

      // The registries are filled before the window is built on the event thread.
      EComponentRegistry.addComponentFactory(new ComponentFactoryImpl());
      EConstantLookupRegistry.addConstantLookupTable(new PropertiesLookupTable("strings"));

      // Swing components are created on the event dispatch thread.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            new AppController().showMainWindow();
         }
      });
   }
}
