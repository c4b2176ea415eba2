package iaik.pki.pathconstruction;

import iaik.pki.PKIException;

/**
 * Signals an error of the path construction.
 */
public class PathConstructionException extends PKIException {

  /**
   * Constructs a new <code>PathConstructionException</code> with
   * the specified message, cause and unique id.
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public PathConstructionException(String message, Throwable cause, String id) {
    super(message, cause, id);
  }
}
