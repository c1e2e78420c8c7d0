/*
 * Reentrant lock owned by one thread at a time, with optional timeout and a close that fails all
 * current and later waiters. All state is guarded by the object's own monitor, and waiters wake
 * through notifyAll.
 */
import java.io.IOException;

public class LOCK {
  private Thread _owner = null;
  /**
   * The owner's first lock leaves this at 0 and each reentry adds 1, so n lock calls need n
   * releases before the lock is freed.
   */
  private int _multiLockCount = 0; // times lock count for owner
  private boolean _closed = false;

  public Thread getOwner() {
    synchronized (this) {
      return _owner;
    }
  }

  /**
   * On interrupt it sets the thread's interrupt flag again and returns false.
   */
  public boolean lockDontThrow(int timeout) throws IOException {
    try {
      return lock(timeout);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * A timeout of 0 waits without limit. A positive timeout waits up to that many ms, counted from
   * before the monitor is taken; a negative one tries once. Example: with timeout 200 and another
   * owner holding for 500 ms, it returns false after about 200 ms. Close is checked first, so even
   * the owner cannot reenter after close.
   */
  public boolean lock(int timeout) throws InterruptedException, IOException {
      long deadline = System.currentTimeMillis()+timeout;
      synchronized (this) {
        if (_closed) {
          throw new IOException("resource was closed");
        }

        if (Thread.currentThread() == _owner) {
          _multiLockCount++;
          return true;  
        }

        // notifyAll wakes every waiter but only one can take ownership, so each one checks again
        // after waking.
        while (_owner != null && !_closed) {
          if (timeout == 0) {
            this.wait();

          } else {
            int delay = (int)(deadline-System.currentTimeMillis());
            if (delay <= 0) {
              break;
            }
            this.wait(delay);
          }
        }

        if (_closed) {
          throw new IOException("resource was closed");
        } else if (_owner == null) {
          _owner = Thread.currentThread();
          return true;  
        } else
          return false;
      }
  }

  public void release() {
    synchronized (this) {
      // Only the owner may release, and this still works after close.
      if (Thread.currentThread() != _owner) {
        throw new IllegalStateException("Thread is not owner");
      }
      if (_multiLockCount > 0) {
        _multiLockCount--;
      }else {
        _owner = null;
        this.notifyAll();
      }
    }
  }

  public void close() {
    synchronized (this) {
      // Waiters wake up and throw IOException; the current owner keeps ownership.
      _closed = true;
      this.notifyAll();
    }
  }
}
