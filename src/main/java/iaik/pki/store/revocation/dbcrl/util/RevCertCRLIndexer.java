package iaik.pki.store.revocation.dbcrl.util;

import iaik.asn1.structures.Name;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;

/**
 * Computes the id of a downloaded CRL: the SHA-1 hash (40 hex digits) of its
 * normalized issuer name, its thisUpdate time and its download URL.
 */
public class RevCertCRLIndexer {

  private static final RevCertCRLIndexer instance_ = new RevCertCRLIndexer();

  protected RevCertCRLIndexer() {
  }

  /**
   * Returns the single instance.
   */
  public static RevCertCRLIndexer getInstance() {
    return instance_;
  }

  /**
   * Returns the id of the CRL of the given issuer and thisUpdate time fetched from
   * the given URL.
   *
   * @throws UtilsException if the issuer name cannot be normalized
   */
  public String getCRLIndex(Name issuer, Timestamp thisUpdate, String url) throws UtilsException {
    String value = NameUtils.getNormalizedName(issuer) + "#" + thisUpdate.getTime() + "#" + url;
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(CertUtil.toUTF8(value));
      return Util.toString(digest, 0, digest.length, "");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-1 not available: " + e.getMessage());
    }
  }
}
