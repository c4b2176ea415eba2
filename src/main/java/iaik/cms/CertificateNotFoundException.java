package iaik.cms;

/**
 * Thrown when the certificate of a signer cannot be found.
 */
public class CertificateNotFoundException extends CMSSignatureException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a CertificateNotFoundException for the given signer.
   * @param message the message
   * @param signerIdentifier the identifier of the signer whose certificate is missing
   */
  public CertificateNotFoundException(String message, CertificateIdentifier signerIdentifier) {
    super(message, signerIdentifier);
  }

}
