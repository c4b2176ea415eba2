package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * The Archive interface provides methods for getting and adding CRLs.
 */
public interface Archive
{
	/**
	 * add a crl to this archive
	 * 
	 * @param crl the CRL to store.
	 * @param nextUpdate of that CRL.
	 * @param pTrans the transaction id under which this takes place.
	 * @throws ArchiveException if an error occured due to the storage.
	 */
	public void add(String uri, String uriHash, byte[] crl, Date nextUpdate, Collection dp, TransactionId pTrans) throws ArchiveException;

	/**
	 * removes any CRLs for which the serialized next update is older than the current time.
	 * 
	 * @param uriHash the Hex string representing the SHA-1 digest of the URI of the distribution point from which that
	 *        CRL was fetched
	 * @param currentTime Date to be used for comparison
	 * @param pTrans the TransactionId corresponding to this transaction.
	 * @throws ArchiveException if an error occurs while deleting old archive entries.
	 */
	public void deleteOldArchiveEntries(String uriHash, Date currentTime, TransactionId pTrans) throws ArchiveException;

	/**
	 * retrieves the CRL for a specified URI.
	 * 
	 * @param spec the URI spec that points the internet document containing the CRL.
	 * @param uriHash Hex representation of the SHA-1 digest for the specified URI
	 * @param retrieveUntil the latest valid date for a CRL
	 * @param pTrans the transaction id under which this call is being made.
	 * @return an InputStream from which the CRL can be read.
	 * @throws ArchiveException if an error occured while retrieving the crl.
	 */
	public InputStream get(String spec, String uriHash, Date retrieveUntil, Date now, TransactionId pTrans)
			throws ArchiveException;

	/**
	 * Returns a set of RevocationTypes, one for each type of Object that this Archive can store.
	 * 
	 * @return the supported revocation types.
	 */
	public Set getSupportedRevocationTypes();

	/**
	 * Gets the Distribution Point Information for given hash
	 * 
	 * @param issuer the Hex string representing the SHA-1 digest of the Subject of the Certificate
	 * @param pTrans the TransactionId under which this call occurs
	 * @return the Collection object containing all the Distribution Points for the given Subject if any and found
	 *         otherwise the Collection will be empty
	 * @throws ArchiveException if an error occured while retrieving the set of distribution points.
	 */
	public Set getDistributionPoints(String issuer, TransactionId pTrans) throws ArchiveException;

	/**
	 * Return the type of this Archive.
	 * 
	 * @return the type of this archive.
	 */
	public String getArchiveType();
}
