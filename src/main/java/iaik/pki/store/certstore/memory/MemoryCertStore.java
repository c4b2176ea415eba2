/*
 * Keeps certificates in memory, grouped by the normalized form of their subject DN.
 * storeCertificate adds a certificate to the set for its normalized DN, removeCertificate takes it
 * out again, and getCertificates finds the set through the normalized DN a SubjectDNCertSelector
 * reports, then keeps only what the selector's matches accepts. The map subjectCertificates is the
 * only state these methods share. Construction accepts only writable parameters of type "memory".
 */
package iaik.pki.store.certstore.memory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

class MemoryCertStore extends AbstractCertStore implements CertStore {

  /**
   * Maps each normalized subject DN string to a HashSet of X509Certificate objects with that
   * subject; storing an equal certificate twice keeps one entry, and removeCertificate drops a key
   * once its set is empty.
   */
  protected Map subjectCertificates = new Hashtable();

  /**
   * The {@link CertStoreParameters} used to construct the CertStore
   */
  protected CertStoreParameters parameters;

  /**
   * Creates a new {@link MemoryCertStore}to be used.
   * 
   * @param params
   *          the {@link CertStoreParameters}to be used for this
   *          {@link MemoryCertStore}
   * @param tid
   *          the {@link TransactionId}to be used for logging
   * @throws MemoryCertStoreException
   *           in case of errors creating the MemoryCertStore
   */
  MemoryCertStore(CertStoreParameters params, TransactionId tid)
      throws MemoryCertStoreException {
    // Checked first because the read-only and type checks below call methods on params.
    if (params == null) {
      throw new NullPointerException("Parameter mustn't be null");
    }

    parameters = params;

    // A read-only memory store could never be filled, since storeCertificate is how certificates
    // get into it.
    if (parameters.isReadOnly()) {
      throw new MemoryCertStoreException("ReadOnly Memory store doesn't make sense", 
          null, getClass().getName() + ":1");
    }

    // The type must be exactly "memory", the string MemoryCertStoreParameters.getType and
    // MemoryCertStoreHandler.getSupportedCertStoreType return.
    if (!parameters.getType().equals("memory")) {
      throw new MemoryCertStoreException("Parameters not suitable for this type of certstore", 
          null, getClass().getName() + ":2");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.certstore.CertStore#getCertificates(iaik.pki.store.certstore.selector.CertSelector, iaik.logging.TransactionId)
   */
  public X509Certificate[] getCertificates(CertSelector selector,
      TransactionId tid) throws CertStoreException {

    String subjectDNNormalized;

    if (selector == null) {
      log_.error(tid, "Certselector mustn't be null", null);
      throw new NullPointerException("Certificate mustn't be null");
    }

    // Only subject DN selectors can be served because the map is keyed by normalized subject DN;
    // any other selector turns the ClassCastException into a MemoryCertStoreException.
    try {
      subjectDNNormalized = ((SubjectDNCertSelector) selector)
          .getNormalizedSubjectDN();
    } catch (ClassCastException e) {
      throw new MemoryCertStoreException(
          "Cert selector is not a SubjectDNCertSelector.", e, 
          getClass().getName() + ":3");
    }

    // Certificates are found only if the selector's normalized DN equals the key storeCertificate
    // built with NameUtils.getNormalizedName.
    Set certificates = (Set) subjectCertificates.get(subjectDNNormalized);

    if (certificates != null) {
      Vector matching = new Vector();
      Iterator iter = certificates.iterator();
      while (iter.hasNext()) {
        X509Certificate cert = (X509Certificate) iter.next();
        // The bucket already fixes the subject; matches can narrow further, e.g. a bucket of three
        // certificates where the selector accepts one yields a one-element array.
        if (selector.matches(cert, tid)) {
          matching.add(cert);
        }
      }
      // toArray fills the presized array, so the result is typed X509Certificate[] with exactly
      // the matching count.
      X509Certificate[] result = new X509Certificate[matching.size()];
      return (X509Certificate[]) matching.toArray(result);
    }

    // Shouldn't return a null value
    return new X509Certificate[0];
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.certstore.CertStore#getParameters()
   */
  public CertStoreParameters getParameters() {
    return parameters;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.certstore.CertStore#getUniqueID()
   */
  public String getUniqueID() {
    // For MemoryCertStoreParameters this is the id string passed to its constructor.
    return parameters.getId();
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.certstore.CertStore#isReadOnly()
   */
  public boolean isReadOnly() {
    return parameters.isReadOnly();
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.certstore.CertStore#removeCertificate(iaik.x509.X509Certificate, iaik.logging.TransactionId)
   */
  public boolean removeCertificate(X509Certificate cert, TransactionId tid) 
      throws MemoryCertStoreException
  {
    if (cert == null) {
      throw new NullPointerException("Can't remove null from certstore");
    }
    
    String subjectDNNormalized;
    try {
      // The subject DN must be a Name or the cast throws ClassCastException; normalizing as
      // storeCertificate does locates the same bucket.
      subjectDNNormalized = NameUtils.getNormalizedName((Name) cert
          .getSubjectDN());
    } catch (UtilsException e) {
      throw new MemoryCertStoreException(
          "Error normalizing subjectDN of certificate.", e, 
          getClass().getName() + ":6");
    }
    
    // Only cert is removed from its subject bucket; a bucket left empty is dropped.
    // It returns true only if cert was stored.
    Set certificates = (Set) subjectCertificates.get(subjectDNNormalized);
    if (certificates == null || !certificates.remove(cert)) {
      return false;
    }
    if (certificates.isEmpty()) {
      subjectCertificates.remove(subjectDNNormalized);
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.pki.store.certstore.CertStore#storeCertificate(iaik.x509.X509Certificate, iaik.logging.TransactionId)
   */
  public void storeCertificate(X509Certificate cert, TransactionId tid)
      throws MemoryCertStoreException 
  {
    
    if (cert == null) {
      log_.warn(tid, "Can't add certificate to memory cert store because it is null", null);
      throw new NullPointerException("Certificate mustn't be null");
    }

    // Trace
    Name subjectDN = (Name) cert.getSubjectDN();
    // The log shows the subject as written in the certificate, not its normalized key.
    log_.debug(tid, new StringBuffer("Adding certificate \"").append(subjectDN.getName())
        .append("\" to memory cert store").toString(), null);
    
    String subjectDNNormalized;
    try {
      subjectDNNormalized = NameUtils.getNormalizedName(subjectDN);
    } catch (UtilsException e) {
      log_.error(tid, "Error normalizing subject.", e);
      throw new MemoryCertStoreException("Error normalizing subject.", e,
          this.getClass().getName() + ":5");
    }

    // Put certificates into map
    Set certificates;
    // The first certificate for a subject creates its bucket; later ones join it.
    if (subjectCertificates.containsKey(subjectDNNormalized)) {
      certificates = (Set) subjectCertificates.get(subjectDNNormalized);
    } else {
      certificates = new HashSet();
      subjectCertificates.put(subjectDNNormalized, certificates);
    }
    // Adding a certificate equal to one already stored leaves the set unchanged.
    certificates.add(cert);
  }

}
