package ch.ergon.lib.layout;

/**
 * This exception is used for tunneling an ErgonLayoutException
 * via a normal RuntimeException. This way, users do not have to worry
 * about ErgonLayoutExceptions during initialization of a dialog.
 *
 * @private
 */

public class ETunnelException extends RuntimeException {
  private ErgonLayoutException _tunneledException;
  
  public ETunnelException(ErgonLayoutException ele){
    // No cause is passed to super, so getCause() is null; use getLinkedException. toString needs a
    // non-null exception.
    super();
    _tunneledException = ele;
  }

  public String toString(){
    return "ETunnelException for "+_tunneledException.toString();

  }
  
  public ErgonLayoutException getLinkedException(){
    return _tunneledException;
  }
  
}
