package iaik.pki.store.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.revocation.SupportedCRLExtensions;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps a whole X509CRL in memory. The inherited fields are refreshed from it by updateFromCrl
 * whenever a CRL is set or read.
 */
class MemoryCRLRevocationSourceImpl extends CRLRevocationSourceImpl
    implements MemoryCRLRevocationSource {

  protected X509CRL crl;

  public MemoryCRLRevocationSourceImpl(String uri) {
    super(uri);
  }

  protected void updateFromCrl(TransactionId id) {
    nextUpdate_ = crl.getNextUpdate();
    time = crl.getThisUpdate();
    issuerName_ = (Name) crl.getIssuerDN();
    version_ = crl.getVersion();
    if (nextUpdate_ == null) {
      // This occurs for CRLs without a nextupdate field, which are
      // only allowed if a new CRL is issued immediately.
      // We assume to have to refresh it always.
      lifeCycleTime = -1;
    }
    else {
      // For example, thisUpdate at day 0 and nextUpdate at day 7 give 604,800,000 ms. Without
      // nextUpdate the value is -1.
      lifeCycleTime = nextUpdate_.getTime() - time.getTime();
    }

    log.debug(id, "Read new crl, nextUpdate " + nextUpdate_, null);
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   * This instance and the <code>obj</code> Object are equal if <code>
   * super.equals(Object)</code> returns <code>true</code> and both
   * <code>Object</code> instances are an instance of this class and
   * their complete CRLs are equal.
   * @param obj the Object to compare this <code>MemoryCRLRevocationSourceImpl
   *   </code> against.
   * @return <code>true</code> if the <code>Object</code> is equal to this
   *   <code>MemoryCRLRevocationSourceImpl</code>; <code>false</code>
   *   otherwise.
   */
  public boolean equals(Object obj) {
    if (super.equals(obj)) {
      if (obj instanceof MemoryCRLRevocationSourceImpl) {
        MemoryCRLRevocationSourceImpl other = (MemoryCRLRevocationSourceImpl) obj;
        // Equality needs equal CRL objects in addition to the checks in the superclass.
        return (this.crl == null) ? other.getCRL() == null : this.crl.equals(other.getCRL());
      }
    }

    return false;
  }

  public X509CRL getCRL() {
    return crl;
  }

  public V3Extension getExtension(ObjectID oid) throws RevocationStoreException {
    if (crl == null) {
      throw new RevocationStoreException(
          "Revocation source has not yet been initialized.",
          null, this.getClass().getName()+":3");
    }

    try {
      return crl.getExtension(oid);
    }
    catch (X509ExtensionInitException ex) {
      throw new RevocationStoreException("Error initializing extension.", ex,
          this.getClass().getName() + ":4");
    }
  }

  public boolean hasUnsupportedCriticalExtensions() {
    // Requires a loaded CRL. Any critical extension whose OID is missing from
    // SupportedCRLExtensions makes the result true; having no critical extensions gives false.
    Set crlCriticalExtensions = crl.getCriticalExtensionOIDs();
    if  (crlCriticalExtensions != null) {
      Iterator it = crlCriticalExtensions.iterator();
      while (it.hasNext()) {
        String oid = (String)it.next();

        // check if this extension is supported
        if (!SupportedCRLExtensions.EXTENSIONS.contains(oid)) {
          // not supported critical extension found
          return true;
        }
      }
    }
    return false;
  }

  public int hashCode() {
    // Requires a loaded CRL; the value is delegated to the CRL, which equals also compares.
    return crl.hashCode();
  }

  /**
   * Read the CRL represented by this URI from the specified <code>InputStream</code>.
   * @param in the <code>InputStream</code> where the CRL must be read from.
   * @param id the transaction id to use for this action.
   * @exception RevocationStoreException if load of the CRL from the <code>
   *   InputStream</code> failed.
   */
  public void readFrom(InputStream in, TransactionId id)
      throws RevocationStoreException {
    try {
      // The field is replaced before updateFromCrl runs, and any failure in either step, parse
      // errors included, is wrapped as a RevocationStoreException.
      crl = new X509CRL(in);
      updateFromCrl(id);
    }
    catch (Exception ex) {
      throw new RevocationStoreException("Can't load crl from stream", ex,
          this.getClass().getName() + ":"+ 3);
    }
  }

  /**
   * Set the CRL which this <code>RevocationSource</code> represents.
   * @param crl the CRL which is represented by this <code>RevocationSource</code>.
   * @param id the transaction id to use for this action.
   */
  public void setCRL(X509CRL crl, TransactionId id) {
    if (crl == null) {
      throw new NullPointerException("crl must not be null");
    }

    // Replaces any earlier CRL and recomputes the derived fields from this one.
    this.crl = crl;
    updateFromCrl(id);
  }

  /**
   * Convert the data which this <code>RevocationSource</code> represents
   * into a byte array representation.
   * @return the data which this <code>RevocationSource</code> represents
   *   encapsulated in a byte array.
   * @exception RevocationStoreException if <code>RevocationSource</code>
   *   can not be transformed into a byte array.
   */
  public byte[] toByteArray() throws RevocationStoreException {
    if (crl == null) {
      throw new RevocationStoreException("Crl not yet read", null,
          this.getClass().getName()+":1");
    }

    try {
      return crl.getEncoded();
    }
    catch (CRLException ex) {
      throw new RevocationStoreException("Can't encode crl", ex,
          this.getClass().getName() + ":2");
    }
  }

  public void verify(PublicKey publicKey, X509Certificate crlIssuerCert)
      throws RevocationStoreException {
    try {
      // Any failure of the signature check against publicKey, whatever its type, is reported as a
      // RevocationStoreException.
      crl.verify(publicKey);
    }
    catch (Exception ex) {
      throw new RevocationStoreException("CRL could not be verified.", ex,
          this.getClass().getName() + ":5");
    }
  }

}
