package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreParameters;

import java.util.Set;

/**
 * This is the interface describing the requirements for the 
 * <code>CertStoreParameters</code> used to create the 
 * <code>IndexedDirectoryCertStore</code>.
 * 
 * Inside the directory indexed as the root directory of the cert store
 * there may be two subfolders:
 * 
 * a) The toBeAdded folder
 * b) The toBeRemoved folder
 * 
 * If a certificate should be added to the CertStore it is possible to
 * accomplish this by simply copying the certificate to be added to the
 * folder named toBeAdded. This way the certificates get added
 * to the cert store the next time the cert store is created.
 * The same is possible for the removal of a certificate from the CertStore.
 * In this case the certificate has to be copied to the folder named toBeRemoved.
 */
public interface IndexedDirectoryCertStoreParameters
extends CertStoreParameters
{    
    /**
     * Returns the index tables to be used by the certificate store. 
     */
    Set getIndexTables();
    
    /**
     * Returns the absolute path of the <code>IndexedDirectoryCertStore</code>'s
     * root directory. 
     */
    String getRootDirectory();
    
    /**
     * Returns true if the <code>IndexedDirectoryCertStore</code>'s is to be
     * created if its root directory doesn't exist.
     */
    boolean createNew();
}
