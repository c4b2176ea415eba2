package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.x509.X509Certificate;

/**
 * This DBCertStore stores certificates using a database.<br>
 * 
 * The DBCertStore is configured using a {@link DBCertStoreParameters} instance.
 * Default selectors for e-mail address, issuer/serial, key value, subject key
 * identifier and subject DN are converted to their database counterparts.
 */
public class DBCertStore extends AbstractCertStore {

  /**
   * the parameters of this store
   */
  protected DBCertStoreParameters params_ = null;
  
  /**
   * Copied from the parameters once at construction. storeCertificate checks this copy, while
   * isReadOnly() asks the parameters each time.
   */
  protected boolean isReadOnly_ = false;
  
  /** the delegate that implements the db access to the config dbs */
  protected DBStore dbStore_ = null;

  /**
   * Creates the store from the given parameters.
   */
  public DBCertStore(final DBCertStoreParameters params, final TransactionId transId) throws CertStoreException {
    
    super();
    if (params == null) {
      throw new NullPointerException("Parameters mustn't be null");
    }
    
    this.params_ = params;
    this.isReadOnly_ = params.isReadOnly();
    
    // The database access is obtained from DBStoreFactory using the JDBC URL and the table map of
    // the parameters.
    try {
      /*
       * get the db store from the factory
       */ 
      this.dbStore_ = DBStoreFactory.getInstance(this.params_.getJDBCUrl(), this.params_.getDBTables(), transId);
    } catch (DBStoreException e) {
      
      // The factory failure is kept as the cause. The error code is the class name plus ":1".
      throw new CertStoreException(
          "Failed to set up db store",
          e, 
          this.getClass().getName() + ":1");
    }
  }
 
  
  /**
   * makes some default selectors dbselectors
   * @param selector the selector to convert
   * @param transId the transaction id
   * @return the converted selector, or <code>null</code> if the selector type is unknown
   * @throws CertStoreException
   */
  private CertSelector convertSelector(final CertSelector selector, final TransactionId transId) throws CertStoreException {
    
    if (selector == null) {
      throw new NullPointerException("CertSelector must not be null." + this.getClass().getName() + ":5");
    }
    
    // This check comes first, so a selector that is already a DBCertSelector is returned
    // unchanged, even if it is also a default selector.
    if (selector instanceof DBCertSelector) {
        /*
         * allready converted
         */
        return selector;
    }
    
    // Only these five default selector types are converted, each to the "database" variant built
    // by its factory. The instanceof tests run in this order.
    if (selector instanceof DefaultCertSelector) {
      
      if (selector instanceof DefaultEmailCertSelector) {
        
        log_.debug(transId, "Converting DefaultEmailCertSelector to DBMailCertSelector.", null);
        
        DefaultEmailCertSelector eMailSelector = (DefaultEmailCertSelector)selector;
        return EmailCertSelectorFactory.createCertSelector(
            eMailSelector.getEmailAddress(), "database");
        
      } else if (selector instanceof DefaultIssuerSerialCertSelector) {
          
        log_.debug(transId, "Converting DefaultIssuerCertSelector to DBIssuerCertSelector.", null);
    
        DefaultIssuerSerialCertSelector issuerSelector = (DefaultIssuerSerialCertSelector)selector;
        // The issuer is passed in its normalized form, together with the serial number.
        return IssuerSerialCertSelectorFactory.createCertSelector(issuerSelector.getNormalizedIssuer(), true, issuerSelector.getSerialNumber() , "database");
    
      } else if (selector instanceof DefaultKeyValueCertSelector) {
    
        log_.debug(transId, "Converting DefaultKeyValueCertSelector to DBKeyValueCertSelector.", null);
    
        DefaultKeyValueCertSelector keyValueSelector = (DefaultKeyValueCertSelector)selector;
        return KeyValueCertSelectorFactory.createCertSelector(keyValueSelector.getPublicKey(), "database");
    
      } else if (selector instanceof DefaultSubjectKeyIdentifierCertSelector) {
        
        log_.debug(transId, "Converting DefaultKeyValueCertSelector to DBKeyValueCertSelector.", null);
        
        DefaultSubjectKeyIdentifierCertSelector skiSelector = (DefaultSubjectKeyIdentifierCertSelector)selector;
        return SubjectKeyIdentifierCertSelectorFactory.createCertSelector(skiSelector.getSubjectKeyIdentifier(), "database");
         
      } else if (selector instanceof DefaultSubjectDNCertSelector) {
        
        log_.debug(transId, "Converting DefaultSubjectDNCertSelector to DBSubjectDNCertSelector.", null);
        
        DefaultSubjectDNCertSelector subjectSelector = (DefaultSubjectDNCertSelector)selector;
        return SubjectDNCertSelectorFactory.createCertSelector(subjectSelector.getSubjectDN(), "database");
      }
    }
    
    // Unknown selector types yield null rather than an exception; the caller decides what that
    // means.
    log_.debug(transId, "Could not convert cert selector to DBCertSelector. Unknown selector type.", null);
    
    return null;
  }
  
  /**
   * This method returns a set of certificates matched by a given CertSelector.
   * 
   * @param applicationSelector
   *          this selector should match the certificates to return
   * @return An array of certificates that are matched by the CertSelector.
   * @throws CertStoreException
   * @throws NullPointerException
   *           if the selector was null
   */
  public synchronized X509Certificate[] getCertificates(CertSelector applicationSelector, final TransactionId transId)
      throws CertStoreException {
      
    // A null selector throws NullPointerException during conversion. An unconvertible one becomes
    // null and is passed on, and DBStore rejects a null selector with an exception, so unsupported
    // selectors fail rather than return no certificates.
    applicationSelector = convertSelector(applicationSelector, transId);
    return this.dbStore_.getCertificates(((DBCertSelector)applicationSelector), transId);
  }
  
  public DBStore getDBStore() {
    return this.dbStore_;
  }


  public CertStoreParameters getParameters() {
    return this.params_;
  }

  /**
   * The unique ID is the ID of the parameters.
   */
  public String getUniqueID() {
    return this.params_.getId();
  }

  public boolean isReadOnly() {
    return this.params_.isReadOnly();
  }
  
  protected boolean removeCertificate(final X509Certificate cert, final TransactionId tansId) throws CertStoreException {
    
    try {
     // DBStore returns false for a removal it rolled back, so false must be treated as failure.
     // Any exception, including runtime ones, is wrapped with code ":6".
     return this.dbStore_.removeCertificate(cert, tansId);
    } catch (Exception ex) {
      log_.error(tansId, "Error removing certificate from db strore", ex);
      throw new CertStoreException(
          "Error removing certificate from db strore", 
          ex, 
          this.getClass().getName() + ":6");
    }
  }
  
  /**
   * @throws NullPointerException
   *           if the certificate is null
   */
  public synchronized void storeCertificate(final X509Certificate cert, final TransactionId id)
      throws CertStoreException {
    
    // The null check comes before the read-only check, so a null certificate always gives
    // NullPointerException.
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    
    // A read-only store rejects every insert before the database is touched.
    if (this.isReadOnly_) {
      throw new CertStoreException("Can't store to read only DB", null, this.getClass().getName() + ":4");
    }
    
    try {
      this.dbStore_.storeCertificate(cert, id);
    } catch (Exception ex) {
      log_.error(id, "Error storing certificate to db strore", ex);
      throw new CertStoreException(
          "Error storing certificate to db strore", 
          ex, 
          this.getClass().getName() + ":5");
    }
  }
}
