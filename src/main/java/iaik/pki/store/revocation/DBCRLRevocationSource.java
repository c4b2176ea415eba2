package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * Represents data which was loaded from a DB.
 */
public interface DBCRLRevocationSource extends CRLRevocationSource {

  /**
   * Constant defining the type of database CRL revocation sources.
   */
  public static final String TYPE = "crldb";

  /**
   * Check if this revoked certificate list contains the {@link X509Certificate}.
   * @param cert The {@link X509Certificate} for which the RevokedCertificateEntry
   *   should be looked up.
   * @return The {@link RevokedCertificateDBEntry} entry for the
   *   {@link X509Certificate} or <code>null</code> if it can't be found.
   */
  public RevokedCertificateDBEntry containsCertificate(X509Certificate cert);

  /**
   * Get an {@link InputStream} from which the DB can be read.
   * @return An {@link InputStream} from which the DB can be read.
   */
  public InputStream getCRL();

  /**
   * Gets the {@link X509Certificate} which issued the CRL.
   * @return The {@link X509Certificate} which issued the CRL.
   */
  public X509Certificate getIssuerCert();

  /**
   * Initializes this DBCRLRevocationSource.
   * @param source The source URL where this DBCRLRevocationSource comes from.
   * @param time The "this update" time of this revocationSource.
   * @param caCert The CA {@link X509Certificate} which signed this database.
   * @param crlIssuerName The CRL issuer name.
   * @throws RevocationStoreException If the initialization fails.
   */
  public void init(String source, Date time, X509Certificate caCert,
      Name crlIssuerName) throws RevocationStoreException;

  /**
   * Remove a {@link RevokedCertificateDBEntry} identified by the serial
   * number of an issuer.
   * @param serialNumber The serial number of the certificate in the entry.
   * @param crlIssuerName The name of the issuer of this CRL.
   * @return <code>true<code> if the entry could be found and deleted,
   *   <code>false</code> otherwise.
   */
  public boolean removeRevokedCertificateEntry(BigInteger serialNumber,
      String crlIssuerName);

}
