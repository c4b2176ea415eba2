// Stands in for the IAIK base library (iaik-jce), class iaik.utils.SmtpException; written from its callers in this project.
package iaik.utils;

/** Thrown when a mail cannot be built or sent. */
public class SmtpException extends Exception {

  private static final long serialVersionUID = 1L;

  public SmtpException(String message) {
    super(message);
  }
}
