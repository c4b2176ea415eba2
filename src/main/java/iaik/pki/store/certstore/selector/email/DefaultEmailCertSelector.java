package iaik.pki.store.certstore.selector.email;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

/**
 * Default implementation of email cert selector.
 * A certificate matches if the email addresses obtained from it
 * contain the mail address given to this selector (lower-cased and
 * trimmed).
 * 
 * <p>To use this implementation of the CertSelector interface
 * the factory class must be used:
 * EmailCertSelectorFactory</p>
 *  
 * @see EmailCertSelector
 * @see EmailCertSelectorFactory
 * 
 */
public class DefaultEmailCertSelector 
implements DefaultCertSelector, EmailCertSelector {

/**
 * Creates a default mail cert selector object by passing in the 
 * mail address to search for.
 * 
 * @throws  NullPointerException
 *                if emailAddress is null
 */
  protected DefaultEmailCertSelector(String emailAddress) {
    // Checked before normalizing so a null address fails with a named argument rather than inside
    // toLowerCase.
    if(emailAddress == null) {
      throw new NullPointerException(
          "Argument \"emailAddress\" must not be null.");
    } // if
    emailAddress_ = emailAddress.toLowerCase().trim();
  } // Constructor1

/**
 * Creates a default mail cert selector object without a
 * mail address.
 * Only sub classes should call this constructor.
 */
  protected DefaultEmailCertSelector() {
  } // Constructor0

  /**
   * Gets the mail address to search the certificate for.
   * 
   * @return  the wrapped mail address.
   */
  public String getEmailAddress() {
    return emailAddress_;
  } // getEmailAddress()



  /**
   * Checks whether the certificate fits the mail address
   * criterion passed in in the constructor.
   * 
   * @param   cert
   *                  the certificate to be tested
   * @param   transactionId
   *                  currently not used here.
   * @return  true if the certificate fits the mail address
   *          passed in the constructor, else false
   *
   * @throws  NullPointerException
   *                if certificate is null
   */
  public boolean matches(X509Certificate cert, TransactionId transactionId) {
    if(cert == null) {
      throw new NullPointerException(
          "Argument \"cert\" must not be null.");
    } // if

    // Only an exact string in the collection returned for the certificate matches; transactionId
    // is never read.
    return ( CertUtil.getEmailAddresses(cert).contains(emailAddress_) );
  } // matches(X509Certificate, TransactionId)

/**
 * Stays null when the no-argument constructor is used, until a subclass assigns it.
 */
protected String emailAddress_ = null;

} // DefaultEmailCertSelector
