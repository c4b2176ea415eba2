package iaik.smime.ess;

/**
 * Unchecked exception thrown when access to a content is denied or cannot be decided
 * because of its ESSSecurityLabel attribute.
 */
public class SecurityLabelException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a SecurityLabelException with the given message.
   * @param message the message
   */
  public SecurityLabelException(String message) {
    super(message);
  }

}
