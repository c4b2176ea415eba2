// Stands in for the IAIK base library (iaik-jce), class iaik.pkcs.pkcs12.CertificateBag; written from its callers in this project.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

/** A certificate of a PKCS#12 file. */
public class CertificateBag {

  private final X509Certificate certificate;
  private final String friendlyName;

  public CertificateBag(X509Certificate certificate, String friendlyName) {
    this.certificate = certificate;
    this.friendlyName = friendlyName;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  /** The certificates of the bags, or null for null. */
  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    if (bags == null) {
      return null;
    }
    X509Certificate[] c = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++) {
      c[i] = bags[i].certificate;
    }
    return c;
  }
}
