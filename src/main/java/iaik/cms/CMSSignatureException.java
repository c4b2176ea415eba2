package iaik.cms;

/**
 * Thrown when a signature cannot be created or verified. It may carry the exception that caused
 * it and the identifier of the signer concerned.
 */
public class CMSSignatureException extends CMSException {

  private static final long serialVersionUID = 1L;

  /** The exception that caused this one, if any. */
  private Exception wrappedException_;

  /** The identifier of the signer concerned, if any. */
  private CertificateIdentifier signerIdentifier_;

  /**
   * Creates a CMSSignatureException with the given message.
   * @param message the message
   */
  public CMSSignatureException(String message) {
    super(message);
  }

  /**
   * Creates a CMSSignatureException with the given message for the given signer.
   * @param message the message
   * @param signerIdentifier the identifier of the signer concerned
   */
  public CMSSignatureException(String message, CertificateIdentifier signerIdentifier) {
    super(message);
    signerIdentifier_ = signerIdentifier;
  }

  /**
   * Creates a CMSSignatureException wrapping the given exception.
   * @param wrappedException the exception that caused this one
   */
  public CMSSignatureException(Exception wrappedException) {
    this(wrappedException, null);
  }

  /**
   * Creates a CMSSignatureException wrapping the given exception, for the given signer.
   * @param wrappedException the exception that caused this one
   * @param signerIdentifier the identifier of the signer concerned
   */
  public CMSSignatureException(Exception wrappedException, CertificateIdentifier signerIdentifier) {
    this(wrappedException.toString(), wrappedException, signerIdentifier);
  }

  /**
   * Creates a CMSSignatureException with message, cause and signer.
   * @param message the message
   * @param wrappedException the exception that caused this one
   * @param signerIdentifier the identifier of the signer concerned
   */
  public CMSSignatureException(String message, Exception wrappedException,
      CertificateIdentifier signerIdentifier) {
    super(message);
    wrappedException_ = wrappedException;
    signerIdentifier_ = signerIdentifier;
    if (wrappedException != null) {
      initCause(wrappedException);
    }
  }

  /**
   * Gets the exception that caused this one.
   * @return the wrapped exception, or null
   */
  public Exception getWrappedException() {
    return wrappedException_;
  }

  /**
   * Gets the identifier of the signer concerned.
   * @return the signer identifier, or null
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier_;
  }

}
