// Stands in for the IAIK base library (iaik-jce), class iaik.utils.InternalErrorException; written from its callers in this project.
package iaik.utils;

/** An unchecked exception for errors that should not happen. */
public class InternalErrorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InternalErrorException(String message) {
    super(message);
  }

  public InternalErrorException(Throwable cause) {
    super(cause);
  }

  public InternalErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
