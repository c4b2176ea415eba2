package iaik.cms;

/**
 * Thrown when the ContentType attribute does not match the type of the content.
 */
public class InvalidContentTypeException extends CMSSignatureException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an InvalidContentTypeException with a default message.
   */
  public InvalidContentTypeException() {
    super("ContentType attribute value does not match to type of encapsulated content!");
  }

}
