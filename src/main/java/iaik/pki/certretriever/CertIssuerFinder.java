package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Set;

/**
 * The CertIssuerFinder is the singleton IssuerFinder used to retrieve
 * issuer certificates.
 * <p>
 * If the use of a customized <code>CertRetriever</code> is desired, it can be
 * added with the {@link #addCertRetriever} method.
 * <p>
 * To use a different instance of CertIssuerFinder, call the static
 * setCertIssuerFinder-Method of this class.
 */
public class CertIssuerFinder extends IssuerFinder {
 
  /**
   * singleton instance.
   */
  protected static CertIssuerFinder instance_ = new CertIssuerFinder();

  /**
   * Private singleton constructor.
   */
  private CertIssuerFinder() {
  }

  /**
   * Retrieves the singleton instance of the CertIssuerFinder.
   *
   * @return a singleton instance of the CertIssuerFinder.
   */
  public static CertIssuerFinder getInstance() {
    return instance_;
  }

  /**
   * Sets this PKI's CertIssuerFinder instance.
   *
   * @param finder
   *            the new CertIssuerFinder instance.
   */
  public static void setCertIssuerFinder(CertIssuerFinder finder) {
    // Replaces the instance that getInstance returns for all later callers.
    if (finder == null) {
      throw new NullPointerException(
        "CertIssuerFinder instance must not be null");
    }
    instance_ = finder;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized Set getCertificates(X509Certificate cert,
      TransactionId tid) {
    // Collects the union of all retrievers' results in list order. A retriever returning null or
    // an empty set adds nothing, and duplicates are merged by the HashSet.
    Set result = new HashSet();
    for (int i = 0; i < retrievers_.size(); i++) {
      CertRetriever retr = getCertRetriever(i);
      Set certSet = retr.getCertificates(cert, tid);
      if ((certSet != null) && !(certSet.isEmpty())) {
        result.addAll(certSet);
      }
    }
    return result;
  }
}
