// Stands in for the IAIK base library (iaik-jce), class iaik.utils.RFC2253NameParserException; written from its callers in this project.
package iaik.utils;

/** Thrown when a string is not a valid RFC 2253 distinguished name. */
public class RFC2253NameParserException extends Exception {

  private static final long serialVersionUID = 1L;

  public RFC2253NameParserException(String message) {
    super(message);
  }
}
