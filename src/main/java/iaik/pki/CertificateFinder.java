package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A helper class for searching for certificates in the certificate stores that
 * are provided by the certificate information store.
 * 
 */
public class CertificateFinder {

  /**
   * The log.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The information store that is used to find certificate stores.
   */
  protected CertInfoStore certInfoStore_;

  /**
   * Private constructor to prevent direct instantiation.
   */
  @SuppressWarnings("unused")
  private CertificateFinder() {
  }

  /**
   * Creates a new certificate finder that uses the specified
   * <code>CertInfoStore</code> to access certificate stores. This constructor
   * is protected to prevent direct instantiation.
   * 
   * @param certInfoStore
   *          the specified <code>CertInfoStore</code>.
   */
  protected CertificateFinder(CertInfoStore certInfoStore) {
    certInfoStore_ = certInfoStore;
  }

  /**
   * Tries to find all certificates that match the given selector in the
   * certificate stores that are provided by the certificate information store
   * of this finder.
   * 
   * @param certSelector
   *          the certificate selector.
   * @param tid
   *          the transaction identifier.
   * @return an array of found certificates; an empty array if none were found.
   * @throws CertStoreException
   *           if an error occured while searching for certificates.
   */
  public X509Certificate[] getCertificates(CertSelector certSelector,
      TransactionId tid) throws CertStoreException {

    // argument check
    if (certSelector == null) {
      throw new NullPointerException("Argument \"certSelector\" must not be "
          + "null.");
    }

    // Candidates from all stores are gathered here first, so a certificate returned by several
    // stores is kept only once if the copies compare equal.
    Set certificateSet = new HashSet();
    Set matchingCerts = new HashSet();
    Collection certStores = certInfoStore_.getCertStores(tid);

    // For an X509CertSelector, only one criterion is sent to the stores, as a selector built for
    // each store's type. The full selector is then applied in memory below.
    if (certSelector instanceof X509CertSelector) {
      X509CertSelector selector = (X509CertSelector) certSelector;
      int type;
      // Criteria are tried in a fixed order: subject DN, then issuer and serial together, email,
      // subject key identifier, public key. Only the first one that is set is used for the store
      // query.
      if (selector.getSubjectDN() != null) {
        type = 0;
      }
      else if (selector.getNormalizedIssuer() != null
          && selector.getSerialNumber() != null) {
        type = 1;
      }
      else if (selector.getEmailAddress() != null) {
        type = 2;
      }
      else if (selector.getSubjectKeyIdentifier() != null) {
        type = 3;
      }
      else if (selector.getPublicKey() != null) {
        type = 4;
      }
      else {
        // Issuer alone or serial alone cannot be turned into a store query, so these throw. A
        // selector with no criteria at all returns an empty array rather than every certificate.
        if (selector.getNormalizedIssuer() != null) {
          throw new CertStoreException("Pure issuer search is not supported.",
              null, getClass().getName() + ":1");
        }
        if (selector.getSerialNumber() != null) {
          throw new CertStoreException("Pure serial number search is not "
              + "supported.",
              null, getClass().getName() + ":2");
        }
        log_.info(tid, "Cert selector does not specify any search criteria.",
            null);
        return new X509Certificate[] {};
      }

      Iterator it = certStores.iterator();
      while (it.hasNext()) {
        try {
          CertStore certStore = (CertStore) it.next();
          X509Certificate[] certificates;
          CertSelector x509Selector;
          // The store type is read per store because each factory builds a selector in that
          // store's own query form.
          String dbType = certStore.getParameters().getType();

          switch (type) {
            case 0:
              x509Selector = SubjectDNCertSelectorFactory.createCertSelector(
                  selector.getSubjectDN(), dbType);
              break;
            case 1:
              x509Selector = IssuerSerialCertSelectorFactory
                  .createCertSelector(selector.getNormalizedIssuer(), true,
                      selector.getSerialNumber(), dbType);
              break;
            case 2:
              x509Selector = EmailCertSelectorFactory.createCertSelector(
                  selector.getEmailAddress(), dbType);
              break;
            case 3:
              x509Selector = SubjectKeyIdentifierCertSelectorFactory
                  .createCertSelector(selector.getSubjectKeyIdentifier(),
                      dbType);
              break;
            case 4:
              x509Selector = KeyValueCertSelectorFactory.createCertSelector(
                  selector.getPublicKey(), dbType);
              break;
            // Not reached, since type is always 0 to 4 at this point.
            default:
              x509Selector = null;
              break;
          }

          certificates = certStore.getCertificates(x509Selector, tid);
          for (int i = 0; i < certificates.length; i++) {
            certificateSet.add(certificates[i]);
          }
        }
        catch (CertStoreException e) {
          // A failing store is logged and skipped. The other stores are still searched, so store
          // errors never abort the whole search.
          if (log_ != null) {
            log_.debug(tid, "Error accessing certstore: " + e.getMessage(),
                null);
          }
        }
      }

      // This post-filter is needed because the store query used only one criterion. A certificate
      // whose check throws is left out of the result.
      Iterator certificateSetIt = certificateSet.iterator();
      while (certificateSetIt.hasNext()) {
        X509Certificate cert = (X509Certificate) certificateSetIt.next();
        try {
          if (selector.matches(cert, tid)) {
            matchingCerts.add(cert);
          }
        }
        catch (CertStoreException e) {
          log_.debug(tid, "Could not check if certificate (subjectDN: "
              + cert.getSubjectDN() + ", serial number: "
              + cert.getSerialNumber() + ") matches certificate selector: "
              + e.getMessage(), null);
        }
      }
    }
    else { // else of the branch if cert selector is an istance of
      // X509CertSelector
      Iterator it = certStores.iterator();
      // Any other selector is passed unchanged to every store, and its results are taken without a
      // second match.
      while (it.hasNext()) {
        try {
          CertStore certStore = (CertStore) it.next();
          X509Certificate[] certificates = certStore.getCertificates(
              certSelector, tid);
          for (int i = 0; i < certificates.length; i++) {
            matchingCerts.add(certificates[i]);
          }
        }
        catch (CertStoreException e) {
          if (log_ != null) {
            log_.debug(tid, "Error accessing certstore: " + e.getMessage(),
                null);
          }
        }
      }
    }

    // The array is sized exactly, so toArray fills it in place. The order is whatever the HashSet
    // yields.
    X509Certificate[] certificates = new X509Certificate[matchingCerts.size()];
    log_.debug(tid, "Found " + certificates.length + " certificates.", null);
    return (X509Certificate[]) matchingCerts.toArray(certificates);
  }

}
