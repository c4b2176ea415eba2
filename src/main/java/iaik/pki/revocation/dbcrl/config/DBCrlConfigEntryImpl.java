package iaik.pki.revocation.dbcrl.config;

import iaik.x509.X509Certificate;

/**
 * Default implemenatation of {@link DBCrlConfigEntry}.<br>
 * Containes a base CRL distribution point,
 * additional CRL dp's, the issuer certificate and the maximum revocation age.<br>
 * <p/>
 */
public class DBCrlConfigEntryImpl implements DBCrlConfigEntry {

    private String url;
    private String[] additionalUrls;
    // default is no maximum age.
    private long maxRevocationAge = 0;
    private X509Certificate issuerCertificate = null;

    /**
     * The URL fields stay null until setUrls is called.
     */
    public DBCrlConfigEntryImpl(final long maxRevocationAge, final X509Certificate issuerCertificate) {
        additionalUrls = null;
        this.maxRevocationAge = maxRevocationAge;
        this.issuerCertificate = issuerCertificate;
    }

    public String[] getAdditionalUrls() {
        return additionalUrls;
    }

    /**
     * @return Returns the issuerCertificate.
     */
    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    /**
     * Returns the maximum allowed age of a revocation Info of a certificate.
     *
     * @return The maximum allowed age of a revocation Info of a certificate.
     * @return 0 if no maximum age is set.
     */
    public long getMaxRevocationAge() {
        return maxRevocationAge;
    }

    /**
     * @return baseUrl
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param theIssuerCertificate The issuerCertificate to set.
     */
    public void setIssuerCertificate(X509Certificate theIssuerCertificate) {
        this.issuerCertificate = theIssuerCertificate;
    }

    public void setMaxRevocationAge(long maxRevocationAge) {
        this.maxRevocationAge = maxRevocationAge;
    }

    /**
     * Example: {a, b, c} gives url a and additionalUrls {b, c}. An empty array throws
     * ArrayIndexOutOfBoundsException. A single URL sets additionalUrls to null.
     */
    public void setUrls(String urls[]) {

        url = urls[0];
        int size = urls.length;
        if (size > 1) {
            additionalUrls = new String[size - 1];
            for (int i = 1; i < size; i++) {
                additionalUrls[i - 1] = urls[i];
            }
        } else {
            additionalUrls = null;
        }
    }
}
