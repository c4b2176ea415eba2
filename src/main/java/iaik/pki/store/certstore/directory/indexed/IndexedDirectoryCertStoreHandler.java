/*
 * Builds indexed-directory certificate stores for the caching handler base class, accepting only
 * IndexedDirectoryCertStoreParameters and passing them with the transaction id to the store
 * constructor.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCachedCertStoreHandler;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;

public class IndexedDirectoryCertStoreHandler
extends AbstractCachedCertStoreHandler
{
    @Override
    protected CertStore createNewCertStore(final CertStoreParameters params, 
            TransactionId transId)
    throws CertStoreException
    {
        if (params == null)
            throw new NullPointerException("Argument \"params\" must not be null.");
        
        // Any other parameter type fails with a CertStoreException instead of a ClassCastException
        // at the cast below.
        if (!(params instanceof
            IndexedDirectoryCertStoreParameters))
        {
            throw new CertStoreException("Parameters not suitable for this "
                + "type of certstore", null, this.getClass().
                getName()+":"+1);
        }
        return new IndexedDirectoryCertStore((IndexedDirectoryCertStoreParameters)
                params, transId);
    }
    
    @Override
    public String getSupportedCertStoreType()
    {
        // Same type string that the store requires from its parameters' getType.
        return "indexeddirectory";
    }
}
