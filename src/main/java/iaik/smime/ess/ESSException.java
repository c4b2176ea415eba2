package iaik.smime.ess;

/**
 * Thrown when an ESS (Enhanced Security Services) attribute or structure cannot be processed.
 */
public class ESSException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an ESSException with the given message.
   * @param message the message
   */
  public ESSException(String message) {
    super(message);
  }

}
