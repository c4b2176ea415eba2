package iaik.smime;

import javax.mail.MessagingException;

/**
 * Thrown when an S/MIME message cannot be created, signed, encrypted or read.
 */
public class SMimeException extends MessagingException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an SMimeException with the given message.
   * @param message the message
   */
  public SMimeException(String message) {
    super(message);
  }

}
