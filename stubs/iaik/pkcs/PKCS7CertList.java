// Stands in for the IAIK base library (iaik-jce), class iaik.pkcs.PKCS7CertList; written from its callers in this project.
package iaik.pkcs;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

/** The certificates of a degenerate PKCS#7 SignedData (a .p7b file); the JDK reads the structure. */
public class PKCS7CertList {

  private final X509Certificate[] certificates;

  public PKCS7CertList(InputStream in) throws IOException, PKCSParsingException {
    try {
      CertPath path = CertificateFactory.getInstance("X.509", iaik.security.provider.IAIK.bc()).generateCertPath(in, "PKCS7");
      List<? extends Certificate> l = path.getCertificates();
      certificates = Util.convertCertificateChain(l.toArray(new Certificate[0]));
    } catch (CertificateException e) {
      throw new PKCSParsingException("Not a PKCS#7 certificate list: " + e.getMessage(), e);
    }
  }

  public X509Certificate[] getCertificateList() {
    return certificates;
  }
}
