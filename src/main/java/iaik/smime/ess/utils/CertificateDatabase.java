package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.x509.X509Certificate;

/**
 * In an interface implementing this class can certificates of senders be looked up in some certificate database, which my be a
 * keystore or an LDAP directory, for instance.
 *
 */
public interface CertificateDatabase {
    /**
     * Returns the certificate for the given certificate identifier.
     *
     * @param certificateIdentifier the certificate identifier
     * @return the certificate or null, if not found.
     * @throws KeyStoreDatabaseException if an error occurred while accessing the database.
     */
    public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier) throws KeyStoreDatabaseException;

    /**
     * Returns the certificate chain for the given certificate identifier.
     *
     * @param certificateIdentifier the certificate identifier
     * @return the certificate chain or null, if no certificate found for the certificate identifier.
     * @throws KeyStoreDatabaseException if an error occurred while accessing the database.
     */
    public X509Certificate[] getCertificateChain(CertificateIdentifier certificateIdentifier) throws KeyStoreDatabaseException;

}
