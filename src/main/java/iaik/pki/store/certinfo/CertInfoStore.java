package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.observer.Observer;
import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * The CertInfoStore is intended to hold CertInfo objects for the
 * caching and re-use of already found X.509 certificates and
 * certificate paths.
 * <p>This interface extends the {@link Observer} interface.</p>
 * @see Observer
 */
public interface CertInfoStore extends Observer
{
	/**
     * Add an additional CertStore to the internal list of search 
     * CertStores.
     * @param newCertStore The <code>CertStore</code> to add to the internal list.
     * @param tid The transaction id.
     * @see CertStore
     */
	public void addCertStore(CertStore newCertStore, TransactionId tid);
	
	/**
	 * Add and build the {@link CertInfo} for a given certificate.
	 * The <code>cacheCertInfo</code> parameter is used to indicate 
	 * to include this certificate into cache.
	 * @param cert The <X.509Certificate> to be added to the chain cache.
	 * @param cacheCertInfo Flag to indicate to include this certificate into cache.
	 * @param tid The transaction id.
     * @return The <code>CertInfo</code> representing the inserted <code>X509Certificate</code>.
	 * @throws CertInfoStoreException If the CertInfo cannot be created.
	 */
	public CertInfo createCertInfo(X509Certificate cert, 
		boolean cacheCertInfo, TransactionId tid)
    	throws CertInfoStoreException;


	/**
	 * Add and build the {@link CertInfo}s for a given certificate chain.
	 * The <code>cacheCertInfo</code> parameter is used to indicate 
	 * to include this certificate into cache. The certificate chain
	 * is assumed to be ordered from a certificate to its root.
	 * @param certChain The <X.509Certificate>s to be added to the chain cache.
	 * @param cacheCertInfo Flag to indicate to include this certificate into cache.
	 * @param tid The transaction id.
     * @return The <code>CertInfo</code>s representing the inserted <code>X509Certificate</code>s.
	 * @throws CertInfoStoreException If a CertInfo cannot be created.
	 */
	public CertInfo[] createCertInfoChain(X509Certificate[] certChain,
		boolean cacheCertInfo, TransactionId tid)
    	throws CertInfoStoreException;


	/**
	 * Build a certificate issuer from a given certificate info
	 * and a trust status.
	 * @param certInfo The {@link CertInfo} of the issuer.
	 * @param trust The trust status to be associated with this certificate.
	 * @param transactionId The transaction id.
	 * @return A <code>CertIssuer</code> object representing the given <code>CertInfo</code>.
	 */
	public CertIssuer createCertIssuer(CertInfo certInfo, int trust, 
		TransactionId transactionId);


	/** 
	 * Get a list of the contained {@link CertInfo}s 
	 * corresponding to a given subject DN in X.509 Cert Format. 
	 * @param name The name of the key holder whose {@link CertInfo}s are to be retrieved.
	 * @param addCertStores Flag to indicate to search the additional <code>CertStores</code> too.
	 * @return Array of contained CertInfo objects for the given subject DN in X.509 Cert Format.
	 * @param tid The transaction id.
	 */
	public CertInfo[] getCertInfoBySubjectDN(Name name,
		boolean addCertStores, TransactionId tid);
    
    
    /**
     * Get the registered {@link CertStore}s of this 
     * {@link CertInfoStore}.
     * @param tid Transaction id.
     * @return The registered {@link CertStore}s of this 
     *         {@link CertInfoStore}.
     */
    public Collection getCertStores(TransactionId tid);


    /**
     * Get the first registered {@link CertStore}s that allows write access 
     * to the repository.
     * @param tid The {@link TransactionId}s.
     * @return The first registered {@link CertStore}s object that allows write access 
     *         to the repository.
     */
    public CertStore getWriteableCertStore(TransactionId tid);


    /** 
     * Return a flag indicating that there is at least one {@link CertStore}
     * registered to this {@link CertInfoStore} that allows writing.
     * @param transactionId The transaction id.
     * @return Return a flag indicating that there is at least one {@link CertStore}
     *         registered to this {@link CertInfoStore} that allows writing.
     */
    public boolean hasWriteableCertStore(TransactionId transactionId);

	/**
     * Remove the {@link CertStore} from this {@link CertInfoStore}.
     * @param i The index of the {@link CertStore} in the list.
     * @param tid The transaction id.
     * @return The removed {@link CertStore}.
     * @see CertStore
     */
	public CertStore removeCertStore(int i, TransactionId tid);

	/**
     * Remove a {@link CertStore} from this {@link CertInfoStore}.
     * @param certstore The {@link CertStore} to remove.
     * @param tid The transaction id.
     * @return True if the {@link CertStore} has been removed.
     * @see CertStore
     */
	public boolean removeCertStore(CertStore certstore, TransactionId tid);
	

    /** 
     * Reset this CertInfoStore.
     * @param tid The transaction id.
     */
	public void reset(TransactionId tid);
}
