package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A key identifier that identifies a certificate (IssuerAndSerialNumber, SubjectKeyIdentifier,
 * RecipientKeyIdentifier).
 */
public interface CertificateIdentifier extends KeyIdentifier {

  /**
   * Checks whether this identifier identifies the given certificate.
   * @param certificate the certificate to check
   * @return true if this identifier identifies the given certificate
   */
  public boolean identifiesCert(X509Certificate certificate);

}
