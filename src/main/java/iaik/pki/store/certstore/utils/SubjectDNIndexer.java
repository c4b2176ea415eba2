package iaik.pki.store.certstore.utils;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the index of a subject DN: the SHA-1 hash (40 hex digits) of the
 * normalized name, so differently written equal names share one index.
 */
public class SubjectDNIndexer {

  private static final SubjectDNIndexer instance_ = new SubjectDNIndexer();

  protected SubjectDNIndexer() {
  }

  /**
   * Returns the single instance.
   */
  public static SubjectDNIndexer getInstance() {
    return instance_;
  }

  /**
   * Returns the index of the subject DN of the given certificate.
   */
  public String getSubjectIndex(X509Certificate cert) throws CertStoreException {
    return getSubjectIndex((Name) cert.getSubjectDN());
  }

  /**
   * Returns the index of the given name.
   */
  public String getSubjectIndex(Name subjectDN) throws CertStoreException {
    try {
      return hash(NameUtils.getNormalizedName(subjectDN));
    } catch (UtilsException e) {
      throw new CertStoreException("Cannot normalize subject DN.", e, getClass().getName() + ":1");
    }
  }

  /**
   * Returns the index of the given RFC 2253 name string.
   */
  public String getSubjectIndex(String subjectDN) throws CertStoreException {
    try {
      return hash(NameUtils.getNormalizedName(subjectDN));
    } catch (UtilsException e) {
      throw new CertStoreException("Cannot normalize subject DN.", e, getClass().getName() + ":2");
    }
  }

  /**
   * Returns the SHA-1 hash of the UTF-8 bytes of the given string as 40 hex digits.
   */
  static String hash(String value) {
    return hash(CertUtil.toUTF8(value));
  }

  /**
   * Returns the SHA-1 hash of the given bytes as 40 hex digits.
   */
  static String hash(byte[] value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(value);
      return Util.toString(digest, 0, digest.length, "");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-1 not available: " + e.getMessage());
    }
  }
}
