import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * Base class for concurrent operations.
 */
public abstract class CommPortWorker implements Runnable
{
   private static final boolean DEBUG = false;

   /**
    * The comm port handle this thread is working on.
    */
   private CommunicationPort _commPort;

   /**
    * The progress indicator for the current operation.
    */
   private ProgressIndicator _status;

   /**
    * The Thread that is executing the <code>doWork()</code> method.
    */
   private Thread _executor;

   /**
    * Create an instance of this class for the given comm port. The instance is not executed.
    */
   public CommPortWorker(CommunicationPort cp, ProgressIndicator pi)
   {
      _commPort = cp;
      _status = pi;
   }

   /**
    * Runs on the worker thread. pi forwards progress only; the return value is handed to
    * finished() by run().
    */
   public abstract Object doWork(CommunicationPort cp, ProgressIndicator pi) throws IOException;

   /**
    * This is the thread body. It executes the worker method of the operation and reports the result.
    */
   public void run()
   {
      // Stored under the lock so that abort() can interrupt the running thread.
      synchronized( this )
      {
         _executor = Thread.currentThread();
      }

      try
      {
         // Receives the wrapper rather than _status, so an abort during doWork cuts off further
         // progress reports.
         final Object obj = doWork(_commPort, new PIWrapper());

         // abort if _status was set to null
         final ProgressIndicator pi;
         // Taking and clearing _status under the lock means only one of finished, failed or
         // aborted reaches the indicator.
         synchronized( this )
         {
            pi = _status;
            _status = null;
         }

         if( pi != null )
         {
            // Indicators bound to Swing are called on the event thread. pi and obj are final so
            // the Runnable can capture them.
            if( pi.requiresAWTSynchronization() )
            {
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     pi.finished(obj);
                  }
               });
            }
            else
            {
               pi.finished(obj);
            }
         }
      }
      catch( final IOException ioe )
      {
         final ProgressIndicator pi;
         synchronized( this )
         {
            pi = _status;
            _status = null;
         }

         if( pi != null )
         {
            if( pi.requiresAWTSynchronization() )
            {
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     pi.failed("", ioe);
                  }
               });
            }
            else
            {
               pi.failed("", ioe);
            }
         }
      }
   }

   public void doUpdateProgress(final String step, final int percent)
   {
      final ProgressIndicator pi;
      // Reads without clearing, so any number of updates can be sent until completion or abort.
      synchronized( this )
      {
         pi = _status;
      }

      if( pi != null )
      {
         if( pi.requiresAWTSynchronization() )
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  pi.updateProgress(step, percent);
               }
            });
         }
         else
         {
            pi.updateProgress(step, percent);
         }
      }
   }

   /**
    * Abort the current operation and forget any progress indicator references. The thread of this object will be interrupted if it is currently executed.
    */
   public void abort()
   {
      Thread t;
      ProgressIndicator pi;
      // References are copied under the lock, and interrupt and aborted() are called outside it.
      // aborted() runs on the caller's thread, not through invokeLater.
      synchronized( this )
      {
         t = _executor;
         _executor = null;
         pi = _status;
         _status = null;
      }
      if( t != null )
      {
         t.interrupt();
      }
      if( pi != null )
      {
         pi.aborted();
      }
   }

   /**
    * @return <code>true</code> is the action is still in progress
    */
   public boolean isAlive()
   {
      synchronized( this )
      {
         // False before run() has started and after abort(); otherwise it reflects the executing
         // thread.
         if( _executor != null )
         {
            return _executor.isAlive();
         }
      }
      return false;
   }

   /**
    * Wrapper class to avoid passing a ProgressIndicator reference (from <code>_status</code>) directly to the concurrent method.<br>
    * Keep in mind that this class causes a synchronization lock to be aquired. This is needed, because the <code>_status</code> allows other threads to modify this field (<code>abort()</code> sets it to <code>null</code>).
    */
   private class PIWrapper implements ProgressIndicator
   {
      public boolean requiresAWTSynchronization()
      {
         // Returns false because doUpdateProgress already dispatches to the event thread when the
         // real indicator needs it.
         return false; // synchronization is handled by doUpdateProgress()
      }

      public void updateProgress(String task, int percentage)
      {
         CommPortWorker.this.doUpdateProgress(task, percentage);
      }

      public void finished(Object returnValue)
      {
         // Only run() reports the result to the real indicator.
         throw new UnsupportedOperationException("must not be called from doWork");
      }

      public void failed(String reason, Exception e)
      {
         throw new UnsupportedOperationException("must not be called from doWork");
      }

      public void aborted()
      {
         throw new UnsupportedOperationException("must not be called from doWork");
      }
   }
}
