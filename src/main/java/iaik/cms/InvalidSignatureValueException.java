package iaik.cms;

/**
 * Thrown when a signature value does not verify.
 */
public class InvalidSignatureValueException extends CMSSignatureException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an InvalidSignatureValueException for the given signer.
   * @param message the message
   * @param signerIdentifier the identifier of the signer whose signature is wrong
   */
  public InvalidSignatureValueException(String message, CertificateIdentifier signerIdentifier) {
    super(message, signerIdentifier);
  }

}
