package iaik.pki.revocation;

import iaik.asn1.structures.Name;

import java.util.List;

/**
 * What a CRL distribution point of a certificate tells about where to get its
 * CRL: the CRL issuer, if given, and the URLs.
 */
public class CRLDistributionPointInfo {

  /** The CRL issuer, may be <code>null</code>. */
  protected Name issuerDN_;

  /** The URLs (<code>String</code>s), may be <code>null</code>. */
  protected List urls_;

  /**
   * Constructor.
   *
   * @param issuerDN the CRL issuer named by the distribution point, may be <code>null</code>
   * @param urls the URLs of the distribution point, may be <code>null</code>
   */
  public CRLDistributionPointInfo(Name issuerDN, List urls) {
    issuerDN_ = issuerDN;
    urls_ = urls;
  }

  public Name getIssuerDN() {
    return issuerDN_;
  }

  public List getURLs() {
    return urls_;
  }
}
