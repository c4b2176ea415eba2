package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the issuer certificates of CRLs through the registered certificate
 * retrievers, from the AuthorityInfoAccess extension of the CRL.
 */
public class CrlIssuerFinder extends IssuerFinder {

  protected static CrlIssuerFinder instance_ = new CrlIssuerFinder();

  private CrlIssuerFinder() {
  }

  /**
   * Returns the single instance.
   */
  public static CrlIssuerFinder getInstance() {
    return instance_;
  }

  /**
   * Returns the certificates the registered retrievers find at the locations named
   * by the given AuthorityInfoAccess extension; an empty set if none.
   */
  public synchronized Set getCertificates(AuthorityInfoAccess aia, TransactionId tid) {
    Set result = new HashSet();
    if (aia == null) {
      return result;
    }
    for (int i = 0; i < retrievers_.size(); i++) {
      Set certSet = getCertRetriever(i).getCertificates(aia, tid);
      if ((certSet != null) && !(certSet.isEmpty())) {
        result.addAll(certSet);
      }
    }
    return result;
  }
}
