package iaik.pki.store.certstore.utils;

/**
 * Computes the index of an email address: the SHA-1 hash (40 hex digits) of the
 * trimmed, lower case address.
 */
public class MailIndexer {

  private static final MailIndexer instance_ = new MailIndexer();

  protected MailIndexer() {
  }

  /**
   * Returns the single instance.
   */
  public static MailIndexer getInstance() {
    return instance_;
  }

  /**
   * Returns the index of the given email address.
   */
  public String getEmailIndex(String email) {
    return SubjectDNIndexer.hash(email.trim().toLowerCase());
  }
}
