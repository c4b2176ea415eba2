package iaik.cms;

/**
 * Thrown when an encoded CMS structure cannot be parsed.
 */
public class CMSParsingException extends CMSException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a CMSParsingException without message.
   */
  public CMSParsingException() {
    super();
  }

  /**
   * Creates a CMSParsingException with the given message.
   * @param message the message
   */
  public CMSParsingException(String message) {
    super(message);
  }

}
