package iaik.pki.store.certstore.utils;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * Computes the index of an issuer name and serial number pair: the SHA-1 hash
 * (40 hex digits) of the normalized issuer name and the serial number.
 */
public class IssuerSerialIndexer {

  private static final IssuerSerialIndexer instance_ = new IssuerSerialIndexer();

  protected IssuerSerialIndexer() {
  }

  /**
   * Returns the single instance.
   */
  public static IssuerSerialIndexer getInstance() {
    return instance_;
  }

  /**
   * Returns the index of the issuer and serial number of the given certificate.
   */
  public String getIssuerSerialIndex(X509Certificate cert) throws CertStoreException {
    return getIssuerSerialIndex((Name) cert.getIssuerDN(), cert.getSerialNumber());
  }

  /**
   * Returns the index of the given issuer and serial number.
   */
  public String getIssuerSerialIndex(Name issuer, BigInteger serialNumber) throws CertStoreException {
    try {
      return getIssuerSerialIndex(NameUtils.getNormalizedName(issuer), true, serialNumber);
    } catch (UtilsException e) {
      throw new CertStoreException("Cannot normalize issuer name.", e, getClass().getName() + ":1");
    }
  }

  /**
   * Returns the index of the given issuer and serial number.
   *
   * @param issuer the issuer name as RFC 2253 string
   * @param normalized <code>true</code> if <code>issuer</code> is already normalized
   *        (by <code>NameUtils.getNormalizedName</code>)
   * @param serialNumber the serial number
   */
  public String getIssuerSerialIndex(String issuer, boolean normalized, BigInteger serialNumber)
    throws CertStoreException {
    String normalizedIssuer = issuer;
    if (!normalized) {
      try {
        normalizedIssuer = NameUtils.getNormalizedName(issuer);
      } catch (UtilsException e) {
        throw new CertStoreException("Cannot normalize issuer name.", e, getClass().getName() + ":2");
      }
    }
    return SubjectDNIndexer.hash(normalizedIssuer + "#" + serialNumber.toString(16));
  }
}
