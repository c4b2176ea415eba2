package iaik.pki.store.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * Represents data from a {@link iaik.x509.X509CRL}.
 */
public interface CRLRevocationSource extends RevocationSource {

  /**
   * In CRLRevocationSourceImpl, -2 means not yet computed, -1 means expired certificates are never
   * removed, 0 means no cutoff, and any other value is the cutoff time in ms.
   */
  public long getCrlArchiveCutoffTime();

  /**
   * Gets the extension for an OID from this CRL.
   * @param oid The oid of the extensions which should be returned.
   * @return The {@link iaik.x509.V3Extension}.
   * @exception RevocationStoreException If the extension could not be read.
   */
  public V3Extension getExtension(ObjectID oid) throws RevocationStoreException;

  /**
   * Gets the issuer name of this CRL.
   * @return The issuer name from this CRL.
   */
  public Name getIssuerName();

  /**
   * Gets the version of this CRL.
   * @return The version of this CRL.
   */
  public int getVersion();

  /**
   * Checks if this CRL contains unsupported critical extensions.
   * @return <code>true</code> if this CRL contains unsupported critical
   *   extensions, otherwise <code>false</code>.
   */
  public boolean hasUnsupportedCriticalExtensions();

  /**
   * Verifies this {@link RevocationSource}.
   * @param publicKey The public key of the issuer certificate used to verify
   *   this {@link RevocationSource}.
   * @param crlIssuerCert The certificate of the CRL issuer.
   * @throws RevocationStoreException If this {@link RevocationSource} can not
   *   be verified.
   */
  public void verify(PublicKey publicKey, X509Certificate crlIssuerCert)
      throws RevocationStoreException;

}
