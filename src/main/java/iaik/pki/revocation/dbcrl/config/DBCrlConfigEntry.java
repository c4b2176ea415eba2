package iaik.pki.revocation.dbcrl.config;

import iaik.x509.X509Certificate;

/**
 * Entry of the configuration for the DatabaseCrlStore.
 * <p/>
 */
public interface DBCrlConfigEntry {
    /**
     * In DBCrlConfigEntryImpl the first URL becomes the base URL and the rest become the
     * additional URLs, in order.
     */
    public abstract void setUrls(String[] urls);

    public abstract String getUrl();

    public abstract String[] getAdditionalUrls();

    /**
     * Returns the maximum allowed age of a revocation Info of a certificate.
     *
     * @return The maximum allowed age of a revocation Info of a certificate.
     * @return 0 if no maximum age is set.
     */
    public abstract long getMaxRevocationAge();


    /**
     * A value of 0 means no maximum age is set.
     */
    public abstract void setMaxRevocationAge(long maxRevocationAge);


    /**
     * @return Returns the issuerCertificate.
     */
    public abstract X509Certificate getIssuerCertificate();

    /**
     * @param issuerCertificate The issuerCertificate to set.
     */
    public abstract void setIssuerCertificate(X509Certificate issuerCertificate);
}
