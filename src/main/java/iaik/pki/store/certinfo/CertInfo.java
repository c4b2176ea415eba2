package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * This class is used to wrap information to certificates and certificate paths
 * for chain or path validation.
 */
public interface CertInfo
{
	/**
	 * Add an issuer of this {@link CertInfo}, 
	 * @param issuer The issuer of this {@link CertInfo}.
	 * @param tid The transaction id.
	 */
	public void addIssuer(CertIssuer issuer, TransactionId tid);
	
	/**
     * Entries only equal if their certificate ids are equal. 
     * @return True if both objects represent the same certificate, false otherwise.
     * @param o The other key object.
     */
    public boolean equals(Object o);

	/**
	 * Get the id of the certificate, which identifies the X.509
	 * certificate.
	 * @param tid The transaction id.
	 * @return The id of the certificate.
	 */
	public FingerprintKey getCertId(TransactionId tid);

	/**
	 * Get the {@link CertInfoStore} instance around which this {@link CertInfo}
	 * instance is built.
	 * @return The {@link CertInfoStore} instance around which this {@link CertInfo}
	 *         instance is built.
	 */
	public CertInfoStore getCertInfoStore();
	
	/** 
     * Get the CertStore bound to this CertInfo object. The CertStore
     * is to be used to retrieve the corresponding certificates.
     * @return The CertStore bound to this CertInfo object.
     */
    public CertStore getCertStore();
    
	/**
	 * Get the actual {@link X509Certificate} that this wrapper encloses.
	 * @param tid Transaction ID (optional).
	 * @return The actual {@link X509Certificate} that this wrapper encloses.
	 * @throws CertInfoStoreException If the certificate cannot be retrieved.
	 */
	public X509Certificate getCertificate(TransactionId tid) 
		throws CertInfoStoreException;

	/**
	 * Get the issuer(s) of the certificate that is wrapped by this instance
	 * of {@link CertInfo}. The {@link CertInfoStore}
	 * is used to get the issuer(s) certificates and certificate wrappers.
	 * @param tid Transaction ID (optional).
     * @param searchCertStores The search mode: 0 searches the CertInfoStore without
     *        additional CertStores, 1 searches the added issuers and then the CertInfoStore
     *        without and with additional CertStores, 2 searches the CertInfoStore
     *        including additional CertStores.
     * @param at The point in time the issuers have to be valid at (optional).
     * @return The issuer(s) of the certificate that is wrapped by this instance of {@link CertInfo}.
     */
	public CertIssuer[] getIssuers(TransactionId tid, int searchCertStores, Date at);

	/**
     * Creates a hash code for this object by hashing the
     * certificate fingerprint.
     * @return A hash from the certificate fingerprint.
     */
    public int hashCode();

	/**
	 * Returns true iff this {@link CertInfo} object represents a 
	 * self-issued X.509 certificate.
	 * @return True iff this {@link CertInfo} object represents a 
	 * self-issued X.509 certificate.
	 */
	public boolean isSelfIssued();

	/** 
     * Bind a CertStore's retrieval selector to this object to provide 
     * a place to get the certificate from.
     * @param certStore The CertStore's whose retrieval selector is to be used by the the CertInfo to retrieve the certificate.
     */
    public void setCertStore(CertStore certStore);
}
