/*
 * Keeps an in-memory index that maps key strings, which a subclass derives from each certificate
 * in computeIndices, to sets of certificate fingerprint strings that serve as file name bases.
 * Indexing adds the fingerprint under every computed key, and unindexing takes it out again and
 * drops keys whose sets become empty. Lookups return copies, so the internal sets change only
 * through the synchronized methods of this instance.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public abstract class IndexTable
{
    protected static Log log_ = LogFactory.getLog ("pki");

    /**
     * Maps each index key to a Set of fingerprint strings; a key stays here only while its set is
     * non-empty after an unindex.
     */
    protected Hashtable table_;

    public IndexTable()
    {
        this.table_ = new Hashtable();
    }
    
    /**
     * Creates the set lazily the first time a key is indexed, so lookup must treat a missing key
     * as an empty result.
     */
    private synchronized Set getOrCreateSet(final String key)
    {
        Set set = (Set) this.table_.get(key);
        
        if (set == null)
        {
            set = new HashSet();
            this.table_.put(key, set);
        }
        
        return set;
    }
    
    /**
     * Removes the certificate's entries from this table, using its computed fingerprint, and
     * returns the ".der" file name built from that fingerprint.
     */
    synchronized String certFileNameOf(final X509Certificate cert)
    throws IndexedDirectoryStoreException
    {
        return unindex(cert, IndexedDirectoryCertStore.fingerprintOf(cert));
    }
    
    synchronized String unindex(final X509Certificate cert,
        final String sha1Fingerprint)
    throws IndexedDirectoryStoreException
    {
        String[] indices = this.computeIndices(cert);
        
        for (int i = 0; i < indices.length; i++)
        {
            String key = indices[i];
            Set fileBases = (Set) this.table_.get(key);
        
            if (fileBases != null)
            {
                fileBases.remove(sha1Fingerprint);
            
                // Dropping the emptied set keeps getSize equal to the number of keys that still
                // refer to at least one certificate.
                if (fileBases.size() == 0)
                {
                    this.table_.remove(key);
                }
            }
        }
        
        return IndexedDirectoryCertStore.certFileName(sha1Fingerprint);
    }    
        
    synchronized void clearTable(TransactionId transId)
    {
        log_.debug(transId, "Clearing \"" + this.getName() + "\" index " +
            "table ...", null);
        
        if (!this.table_.isEmpty())
            this.table_.clear();
    }

    synchronized boolean indexCertificate(final X509Certificate cert, TransactionId transId)
    throws IndexedDirectoryStoreException
    {
        return indexCertificateWithFingerprint(cert,
                IndexedDirectoryCertStore.fingerprintOf(cert), transId);
    }
    
    /**
     * Returns false as soon as the fingerprint is already in the set of the first computed key,
     * leaving the remaining keys untouched; otherwise it adds the fingerprint under every key and
     * returns true, also when computeIndices yields no keys.
     */
    synchronized boolean indexCertificateWithFingerprint(final X509Certificate cert,
        final String sha1Fingerprint, TransactionId transId)
    throws IndexedDirectoryStoreException
    {
        String[] indices = this.computeIndices(cert);
        
        for (int i = 0; i < indices.length; i++)
        {
            String key = indices[i];
            Set fileBases = this.getOrCreateSet(key);
            boolean added = fileBases.add(sha1Fingerprint); 
 
            if ((i == 0) && (!added))
            {
                log_.debug(transId, "Certificate already present in \"" + 
                    this.getName() + "\" index table.", null);
            
                return false;
            }
        }
        
        return true;
    }

    /**
     * Never returns null: an unknown key gives a new empty set, and a known key gives a copy, so
     * callers can iterate or modify the result without touching the table.
     */
    synchronized Set lookup(final String indexValue)
    {
        Set result = null;
        Set entry = (Set) this.table_.get(indexValue);
        
        if (entry != null)
        {
            result = new HashSet(entry.size());
            result.addAll(entry);
        }
        else
        {
            result = new HashSet();
        }
        
        return result;
    }

    protected abstract IndexTable cloneTable();
    
    public abstract String[] computeIndices(final X509Certificate cert)
    throws IndexedDirectoryStoreException;
    
    public abstract String getName();
    
    /**
     * Counts distinct index keys, not certificates, since one certificate may appear under several
     * keys.
     */
    public int getSize()
    {
        return this.table_.size();
    }
    
    public boolean isEmpty()
    {
        return this.table_.isEmpty();
    }
}
