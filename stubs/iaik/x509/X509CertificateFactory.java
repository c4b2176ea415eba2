// Stands in for the IAIK base library (iaik-jce); written from its callers in this project.
package iaik.x509;

import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Certificate factory giving iaik.x509 certificates and CRLs; the JDK's factory reads the input
 * (DER, PEM, or PKCS#7 for several certificates).
 */
public class X509CertificateFactory extends CertificateFactorySpi {

  private static CertificateFactory jdk() throws CertificateException {
    return CertificateFactory.getInstance("X.509", iaik.security.provider.IAIK.bc());
  }

  @Override
  public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
    return new X509Certificate(in);
  }

  @Override
  public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
    List<Certificate> list = new ArrayList<Certificate>();
    for (Certificate c : jdk().generateCertificates(in)) {
      list.add(new X509Certificate(c.getEncoded()));
    }
    return list;
  }

  @Override
  public CRL engineGenerateCRL(InputStream in) throws CRLException {
    return new X509CRL(in);
  }

  @Override
  public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
    List<CRL> list = new ArrayList<CRL>();
    try {
      for (CRL c : jdk().generateCRLs(in)) {
        list.add(new X509CRL(((java.security.cert.X509CRL) c).getEncoded()));
      }
    } catch (CertificateException ex) {
      throw new CRLException(ex.getMessage(), ex);
    }
    return list;
  }
}
