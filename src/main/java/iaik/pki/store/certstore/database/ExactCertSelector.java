package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * exactly one certificate is returned
 */
class ExactCertSelector implements DBCertSelector {

  /**
   * The certificate that matches() compares against; the constructor never lets it be null.
   */
  private X509Certificate certificate;
  
  private String index;
  
  /**
   * @param cert the cert this selector should return (if its in the db store)
   */
  ExactCertSelector(final X509Certificate cert, final String index) {
    
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    
    this.certificate = cert;
    // The index is not checked and may be null; getIndex() hands it out unchanged as the query
    // key.
    this.index = index;
  }
  
  
  /**
   * private constructor
   */
  private ExactCertSelector() {
    
  }
  
 
  /**
   * @return the certificate hash
   */
  public String getIndex() {
    return this.index;
  }
  

  /**
   * @return the name of the selector
   */
  public String getSelectorName() {
    // The same key DBStore uses for its cert table.
    return "pkim_certs";
  }


  /**
   * @return if cert equals the certificate of this selector
   */
  public boolean matches(X509Certificate cert, TransactionId transId) {
    
    if (cert == null) {
      return false;
    }
    
    // Equality is decided by X509Certificate.equals.
    return this.certificate.equals(cert);
  }

}
