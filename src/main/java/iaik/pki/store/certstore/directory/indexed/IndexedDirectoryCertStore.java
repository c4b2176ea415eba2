package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The <code>IndexedDirectoryCertStore</code> stores certificates in a 
 * directory as files containing single DER encoded certificates. Each 
 * certificate filename is based on the SHA-1 fingerprint of that certificate.
 * In additional to those file copies a number of so called index tables are 
 * maintained which hold mappings from different values of the certificate 
 * (subject DN, issuer/serialnumber etc.) to the corresponding file name.
 * Additionally this CertStore implementation supports so called 
 * toBeAdded-toBeRemoved folders. If a new certificate should be added to the 
 * CertStore one can copy this certificate into a special folder called 
 * <code>toBeAdded</code> within the CertStore directory for the addition of the
 * certificate to the CertStore. The same can be done for removal by copying 
 * the certificate into a folder named <code>toBeRemoved</code>.
 */
class IndexedDirectoryCertStore extends AbstractCertStore 
    implements CertStore {
    
    /**
     * File suffix used for certificate files. It is the convention to use ".der"
     * as it's suffix.
     */
    public static final String certFileSuffix = ".der";
    
    /**
     * Prefix for the errors thrown while reading certificates back in getCertificates.
     */
    protected static final String fetchErrorPrefix = "Error fecthing certificate from cert store: ";

    /**
     * Prefix for the messages logged or thrown while processing the toBeAdded folder.
     */
    protected static final String addErrorPrefix = "Error adding certificate to cert store: ";

    /**
     * This method will build the filename for the specified file name base.
     * Note: The input string should be the SHA-1 fingerprint of the certificate.
     * @param base The file name base; most of the time the SHA-1 fingerprint 
     * of the certificate.
     * @return The complete file name.
     */
    protected static String certFileName(final String base)
    {
        // A fingerprint base "ab12" gives "ab12.der". getCertificates resolves the bases held in
        // index tables with this same method, so both sides must agree.
        return base + certFileSuffix;
    }
    
    /**
     * This method will build the filename for the specified cert.
     * @param cert The certificate for which the the file name is wanted.
     * @return The complete file name.
     */
    protected static String certFileNameFor(final X509Certificate cert)
    {
        // Storing, lookup and removal all derive the file name from this fingerprint, so one
        // certificate always maps to one file.
        return certFileName(fingerprintOf(cert));
    }
    
    /**
     * This method will calculate the SHA fingerprint for the specified cert.
     * @param cert The certificate for which the fingerprint is wanted.
     * @return The fingerprint of the certificate.  
     */
    protected static String fingerprintOf(final X509Certificate cert)
    {
        return CertUtil.getFingerPrintSHA(cert);
    }
    
    /**
     * The parameters used to create this CertStore.
     */
    protected IndexedDirectoryCertStoreParameters parameters;
    
    /**
     * Holds the index tables. It is built only after the root directory has passed the access
     * checks.
     */
    protected IndexTableManager tableManager;
    
    /**
     * Will be set to <code>true</code> if this is handler should work in a read
     * only fashion (certificates can't be added or removed). This is controlled
     * by the <code>CertStoreParameters</code> used in instantiation.  
     */
    protected boolean readOnly;
    
    /**
     * The root directory of the certificate store.
     */
    protected File rootDirectory;
    
    /**
     * @param params Te parameters used to instantiate the CertStore handled
     * by the CertStore handler.
     */
    IndexedDirectoryCertStore(final IndexedDirectoryCertStoreParameters params, TransactionId transId)
    throws IndexedDirectoryStoreException
    {
        // Checks run in this order: arguments, store type, directory creation, read access, and
        // write access only for writable stores.
        if (params == null)
            throw new NullPointerException("Argument \"params\" must not be null.");

        if (params.getRootDirectory() == null)
            throw new NullPointerException("Root directory specified within "
                    + "params must not be null");

        // Only parameters of type "indexeddirectory" are accepted. The handler checks just the
        // interface, so this check on the type string is still needed.
        if (!params.getType().equals("indexeddirectory"))
        {
            throw new IndexedDirectoryStoreException("Parameters not suitable "
                    + "for this type of certstore", null, this.getClass().getName()+":"+1);
        }

        this.parameters = params;
        
        this.readOnly = this.parameters.isReadOnly();
        
        this.rootDirectory = new File(params.getRootDirectory());

        // A missing directory is created only when createNew() is set. Otherwise canRead() below
        // is false for it and construction fails.
        if ((!this.rootDirectory.exists()) && this.parameters.createNew())
        {
            if (!this.rootDirectory.mkdirs())
                throw new IndexedDirectoryStoreException("Can't create directory: "
                     + this.rootDirectory.toString(), null, this.getClass().getName()+":"+2);
        }

        if (!this.rootDirectory.canRead())
        {
            throw new IndexedDirectoryStoreException("Can't read from "
                                        + "directory: "
                                        + this.rootDirectory.toString(),
                                        null,
                                        this.getClass().getName()+":"+3);
        }

        // A read-only store may live in a directory that can't be written.
        if (!this.readOnly && !this.rootDirectory.canWrite())
        {
            throw new IndexedDirectoryStoreException("Can't write to "
                                        + "directory: "
                                        + this.rootDirectory.toString(),
                                        null,
                                        this.getClass().getName()+":"+4);
        }
        // The tables must exist before the pending folders are processed, because storeCertificate
        // and removeCertificate both go through tableManager.
        this.tableManager = new IndexTableManager(this.parameters.getRootDirectory(),
                this.parameters.getIndexTables(), transId);

        // Additions run before removals, so a certificate placed in both folders ends up absent
        // from the store.
        addPendingCertificates(transId);
        removePendingCertificates(transId);
    }
    
    /**
     * Registers the table with the manager while holding the store lock.
     */
    protected synchronized void syncIndexTable(final IndexTable table, TransactionId transactionId)
    throws IndexedDirectoryStoreException
    {
        this.tableManager.addTable(table, transactionId);
    }
    
    /**
     * Removes from the manager the table registered under indexValue. It is synchronized like the
     * other store operations.
     */
    protected synchronized void syncIndexEntry(final String indexValue, TransactionId transactionId)
    {
        this.tableManager.removeTable(indexValue, transactionId);
    }

    /**
     * This method will convert the supplied cert selector to a cert selector
     * matching this certstore type. E.g. if a SubjectDNCertSelector is supplied
     * but it is not from this certstore type we'll get a new certstore type 
     * specific cert selector from the respective selector factory. If we 
     * already deal with a selector matching this certstore type we'll just return
     * the selector supplied as a parameter.
     * @param certSelector The CertSelector that will be converted if it is not
     * suitable for this type of certstore.
     * @return A CertSelector object which can be used to find certificates in this
     * type of certstore, or <code>null</code> if the selector type is unknown.
     */
    protected CertSelector convertSelector(final CertSelector certSelector,
            TransactionId transId)
    throws CertStoreException
    {
        CertSelector selector = certSelector;

        // A null selector is a programming error and is not treated as an unknown selector type.
        if (selector == null)
        {
            throw new NullPointerException("CertSelector must not be null."+
                                            this.getClass().getName()+":"+5);
        }
        // Selectors that already implement DirectoryCertSelector carry their index and are
        // returned unchanged.
        if (!(selector instanceof DirectoryCertSelector))
        {
            // Only the five default selector kinds are rebuilt through their factories for
            // "indexeddirectory". Anything else becomes null, and getCertificates reports that as
            // unsupported.
            if (selector instanceof DefaultCertSelector)
            {
                if (selector instanceof DefaultSubjectDNCertSelector)
                {
                    log_.debug(transId, "Converting default SubjectDNCertSelector "
                                    + "to indexed directory "
                                    + "SubjectDNCertSelector.", null);

                    selector = SubjectDNCertSelectorFactory.createCertSelector(
                            ((DefaultSubjectDNCertSelector)selector).getSubjectDN(),
                            "indexeddirectory");
                }
                else if (selector instanceof DefaultIssuerSerialCertSelector)
                {
                    log_.debug(transId, "Converting default IssuerSerialCertSelector "
                            + "to indexed directory "
                            + "IssuerSerialCertSelector.", null);

                    DefaultIssuerSerialCertSelector defaultSelector =
                        (DefaultIssuerSerialCertSelector) selector;

                    // The selector is rebuilt from the normalized issuer, not the raw one.
                    selector =
                        IssuerSerialCertSelectorFactory.createCertSelector(
                                defaultSelector.getNormalizedIssuer(),
                                true,
                                defaultSelector.getSerialNumber(),
                                "indexeddirectory"); 
                }
                else if (selector instanceof DefaultKeyValueCertSelector)
                {
                    log_.debug(transId, "Converting default KeyValueCertSelector "
                            + "to indexed directory "
                            + "KeyValueCertSelector.", null);

                    selector = KeyValueCertSelectorFactory.createCertSelector(
                            ((DefaultKeyValueCertSelector)selector).getPublicKey(),
                            "indexeddirectory");
                }
                else if (selector instanceof DefaultSubjectKeyIdentifierCertSelector)
                {
                    log_.debug(transId, "Converting default SubjectKeyIdentifierCertSelector "
                            + "to indexed directory "
                            + "SubjectKeyIdentifierCertSelector.", null);

                    selector = SubjectKeyIdentifierCertSelectorFactory.createCertSelector(
                            ((DefaultSubjectKeyIdentifierCertSelector)selector).getSubjectKeyIdentifier(),
                            "indexeddirectory");
                }
                else if (selector instanceof DefaultEmailCertSelector)
                {
                    log_.debug(transId, "Converting default EmailCertSelector "
                            + "to indexed directory "
                            + "EmailCertSelector.", null);

                    selector = EmailCertSelectorFactory.createCertSelector(
                            ((DefaultEmailCertSelector)selector).
                            getEmailAddress(),
                            "indexeddirectory");
                }
                else
                {
                    log_.debug(transId, "Unknown cert selector type.", null);
                    selector = null;
                }
            }
            else
            {
                log_.debug(transId, "Unknown cert selector type.", null);
                selector = null;
            }
        }

        return selector;
    }
    
    /**
     * Returns the type identifier of this cert store.
     */
    public String getStoreType()
    {
        return "indexeddirectory";
    }
    
    /**
     * This method will process all certificates located in the <code>toBeAdded</code>
     * folder, add them to the CertStore, remove them from the <code>toBeAdded</code>
     * folder and generate new entries in the index tables.
     * @param transId Transaction ID keyed to this transaction.
     */
    protected synchronized void addPendingCertificates(final TransactionId transId)
    throws IndexedDirectoryStoreException
    {
        // A missing toBeAdded folder is not an error; nothing is done. A read-only store leaves
        // the folder's files, as it leaves those of the toBeRemoved folder.
        File pendingCertsDir = new File(this.rootDirectory, "toBeAdded");
        
        if (pendingCertsDir.exists() && !this.readOnly)
        {
            log_.debug(transId, "Adding certificates from directory \"" +
                pendingCertsDir.getAbsolutePath() + "\" ...", null);
            
            // An unreadable folder aborts construction. Single bad files below are only logged.
            if (!pendingCertsDir.canRead())
            {
                throw new IndexedDirectoryStoreException(addErrorPrefix +
                    "Can't read from directory \"" + pendingCertsDir.toString() +
                    "\".", null, this.getClass().getName() + 
                    ": " + 1);
            }
            
            File[] toBeAddedFiles = pendingCertsDir.listFiles();
            
            for (int i = 0, size = toBeAddedFiles.length;
                i < size;
                i++)
            {
                File certFile = toBeAddedFiles[i];
                
                try
                {
                    FileInputStream fis = new FileInputStream(certFile);
                    X509Certificate cert;
                    try
                    {
                        cert = new X509Certificate(fis);
                    }
                    finally
                    {
                        fis.close();
                    }
                    
                    // The source file is deleted only after storeCertificate returns, so a failed
                    // store leaves it for the next creation. A certificate that is already indexed
                    // is skipped by storeCertificate without an error, and its file is still
                    // deleted.
                    this.storeCertificate(cert, transId);
                    
                    // A failed delete is only logged. The file is processed again on the next
                    // creation.
                    if (!certFile.delete())
                    {
                        log_.warn(transId, "Cannot delete certificate " + 
                            certFile.getAbsolutePath(), null);
                    }
                }
                catch (CertificateException e)
                {
                    // Unparseable files stay in the folder and are tried again on every creation.
                    log_.warn(transId, addErrorPrefix + "Could not parse " +
                        "certificate. Maybe file \"" + 
                        certFile.getAbsolutePath() + "\" does not contain a " +
                        "certificate.", null);
                }
                catch (FileNotFoundException e)
                {
                    // Subdirectories also end up here, since FileInputStream cannot open a
                    // directory.
                    log_.warn(transId, addErrorPrefix + "Could not read " +
                        "certificate \"" + certFile.getAbsolutePath() + "\".",
                        null);
                }
                catch (IOException e)
                {
                    log_.warn(transId, addErrorPrefix + "\"" + 
                        certFile.getAbsolutePath() + "\".", null);
                }
            }
        }
    }
    
    public synchronized void reindex(final TransactionId transId)
    throws IndexedDirectoryStoreException
    {
        // Rebuilds the index tables through the manager.
        this.tableManager.rebuildTables(true, transId);
    }
    
    /**
     * This method will process all certificates located in the <code>toBeRemoved</code>
     * folder, remove them from the CertStore, remove them from the 
     * <code>toBeRemoved</code> folder and remove them from the index tables.
     * @param transId Transaction ID keyed to this transaction.
     */
    protected synchronized void removePendingCertificates(final TransactionId transId)
    throws IndexedDirectoryStoreException
    {
        // Unlike the toBeAdded folder, no read check is made here.
        File removePendingDir = new File(this.rootDirectory, "toBeRemoved");
        
        if (removePendingDir.exists())
        {
            log_.debug(transId, "Removing certificates located in directory \"" +
                removePendingDir.getAbsolutePath() + "\" from certificate " +
                "store ...", null);
            
            File[] toBeRemoved = removePendingDir.listFiles();
            
            for (int i = 0, size = toBeRemoved.length;
                i < size;
                i++)
            {
                File certFile = toBeRemoved[i];
                
                try
                {
                    FileInputStream fis = new FileInputStream(certFile);
                    X509Certificate cert;
                    try
                    {
                        cert = new X509Certificate(fis);
                    }
                    finally
                    {
                        fis.close();
                    }
                    
                    // The pending file is deleted only when removeCertificate reports success;
                    // false leaves it for the next creation. removeCertificate returns true when
                    // the store file is already gone, so such entries are cleared as well.
                    if (this.removeCertificate(cert, transId))
                    {
                        if (!certFile.delete())
                        {
                            log_.warn(transId, "Cannot delete certificate " +
                                certFile.getAbsolutePath(), null);
                        }
                    }
                }
                catch (FileNotFoundException e)
                {
                    // Unlike additions, any unreadable or unparseable file aborts removal and
                    // construction, and later files stay unprocessed.
                    throw new IndexedDirectoryStoreException("Error removing certificate from cert store: " +
                        "Could not read certificate \"" + 
                        certFile.getAbsolutePath() + "\".", null,
                        this.getClass().getName() + ": " + 3);
                }
                catch (CertificateException e)
                {
                    throw new IndexedDirectoryStoreException("Error removing certificate from cert store: " +
                        "Could not parse certificate. Maybe file \"" + 
                        certFile.getAbsolutePath() + "\" does not contain a " +
                        "certificate.", null,
                        this.getClass().getName() + ": " + 2);
                }
                catch (IOException e)
                {
                    throw new IndexedDirectoryStoreException("Error removing certificate from cert store: " +
                        "\"" + certFile.getAbsolutePath() + "\".", null,
                        this.getClass().getName() + ":" + 5);
                }
            }
        }
    }
        
    @Override
    public synchronized X509Certificate[] getCertificates(
            final CertSelector certSelector, final TransactionId transId)
    throws CertStoreException
    {
        log_.debug(transId, "Trying to get certificate from indexed directory " +
            "cert store.", null);
        
        // The cast holds because convertSelector returns either a DirectoryCertSelector or null.
        DirectoryCertSelector certSelectorToUse = (DirectoryCertSelector)
                this.convertSelector(certSelector, transId);
        
        if (certSelectorToUse == null)
        {
            // The message names the caller's selector class, since the converted one is null.
            throw new IndexedDirectoryStoreException("Cert selector \"" +
                certSelector.getClass().getName() + "\" not supported " +
                "by IndexedDirectoryCertStore.", null,
                this.getClass().getName() + ":" + 6);
        }

        String indexKey = certSelectorToUse.getIndex();
                
        // get the set that contains all certs associated with index key
        Set fileNames = this.tableManager.findInTable(indexKey, certSelectorToUse.getSelectorName());
        
        // Null means the manager has no table for this selector name. The lookup then falls back
        // to findCertificates with the same key.
        if (fileNames == null)
        {
            fileNames = this.tableManager.findCertificates(indexKey);
        }

        if (fileNames.size() == 0)
        {
            return new X509Certificate[0];
        }
        else
        {
            // The index only narrows the candidates. Each file is parsed again and checked with
            // the caller's selector, so stale entries drop out. The HashSet collapses equal
            // certificates.
            Set result = new HashSet(fileNames.size());
            
            for (Iterator it = fileNames.iterator(); it.hasNext(); )
            {
                String fileBase = (String) it.next();
                String fileName = certFileName(fileBase);
                File certFile = new File(this.rootDirectory, fileName);
                
                try
                {
                    FileInputStream fis = new FileInputStream(certFile);
                    X509Certificate cert;
                    try
                    {
                        cert = new X509Certificate(fis);
                    }
                    finally
                    {
                        fis.close();
                    }
                    
                    // The original selector decides the match, not the converted one.
                    if (certSelector.matches(cert, transId))
                        result.add(cert); 
                }
                catch (CertificateException e)
                {
                    // One missing or broken file listed in an index fails the whole lookup instead
                    // of being skipped.
                    throw new IndexedDirectoryStoreException(fetchErrorPrefix +
                        "Could not parse certificate \"" + 
                        certFile.getAbsolutePath() + "\".", null,
                        this.getClass().getName() + ": " + 2);
                }
                catch (FileNotFoundException e)
                {
                    throw new IndexedDirectoryStoreException(fetchErrorPrefix +
                        "Could not read certificate \"" + 
                        certFile.getAbsolutePath() + "\".", null,
                        this.getClass().getName() + ": " + 3);
                }
                catch (IOException e)
                {
                    throw new IndexedDirectoryStoreException(fetchErrorPrefix +
                        "\"" + certFile.getAbsolutePath() + "\".", null,
                        this.getClass().getName() + ":" + 5);
                }
            }
        
            int size = result.size();
            
            log_.debug(transId, "Found " + size +
                " certificates in indexed directory cert store.", null);
            
            // An empty result after filtering still gives an empty array, never null.
            return ((size == 0) ? new X509Certificate[0] : (X509Certificate[]) result.
                toArray(new X509Certificate[size]));
        }
    }

    /**
     * @see iaik.pki.store.certstore.CertStore#getParameters()
     */
    @Override
    public CertStoreParameters getParameters()
    {
        return this.parameters;
    }

    /**
     * @see iaik.pki.store.certstore.CertStore#getUniqueID()
     */
    @Override
    public String getUniqueID()
    {
        // "indexeddirectory" and "/data/certs" give "indexeddirectory/data/certs". The same
        // directory spelled differently yields a different ID.
        return this.getStoreType() + this.parameters.getRootDirectory();
    }

    /**
     * @see iaik.pki.store.certstore.CertStore#isReadOnly()
     */
    @Override
    public boolean isReadOnly()
    {
        return this.readOnly;
    }

    /**
     * This method will remove a certificate from the CertStore: This means
     * that it
     * 
     * <ul>
     * <li>removes the file containing the cert from the certstore
     *     directory and</li>
     * <li>removes all index entries mentioning the file name of the file.</li>
     * </ul>
     * 
     * @param cert The certificate to be removed from this certstore.
     * @return Returns <code>true</code> if the specified certificate has been
     * removed from the certstore. <code>false</code> otherwise.
     */
    @Override
    protected synchronized boolean removeCertificate(final X509Certificate cert, TransactionId transId)
    throws IndexedDirectoryStoreException
    {
        if (cert == null)
            throw new NullPointerException("Parameter \"cert\" must not be null.");

        if (this.readOnly)
            return false;

        // The tables are updated before the file is touched. The name returned by the manager is
        // resolved against the root directory.
        String fileName = this.tableManager.indexCertificate(cert);
        File file = new File(this.rootDirectory, fileName);
        
        // A file that is already missing counts as removed, and true is returned.
        if (file.exists() && !file.delete())
        {
            log_.warn(transId, "Cannot delete file " + fileName + " from " +
                "indexed directory cert store.", null);
            
            // The file stays, so the certificate is given back to the tables. Returning false
            // keeps the matching toBeRemoved entry.
            this.tableManager.addCertificate(cert, transId);
            
            return false;
        }

        return true;
    }

    /**
     * This method will add the certificate specified as a parameter to the 
     * <code>CertStore</code> instantiated via this <code>CertStoreHandler</code>:
     * This means that it will
     * 
     * <ul>
     * <li>create a single file containing <code>cert</code> in DER format 
     *     within the certstore directory and</li>
     * <li>add file name/certificate elements to all CertStore internal index
     *     tables.</li>
     * </ul>
     * 
     * @param cert The certificate to be added to the CertStore instantiated
     * via this CertStoreHandler.
     */
    @Override
    public synchronized void storeCertificate(final X509Certificate cert, TransactionId transId)
    throws IndexedDirectoryStoreException
    {
        FileOutputStream fos = null;
        
        // Null is checked before readOnly, so a null argument raises NullPointerException even on
        // a read-only store.
        if (cert == null)
            throw new NullPointerException("Argument \"cert\" must not be null.");

        if (this.readOnly)
        {
            throw new IndexedDirectoryStoreException("Can't write certificate "
                                        + "to read only store",
                                        null,
                                        this.getClass().getName()+":"+11);
        }

        // The fingerprint is computed once and used for both the table entries and the file name,
        // which keeps the two consistent.
        String fingerprint = fingerprintOf(cert);
        
        // only try to store certificate if it is not there already
        if (this.tableManager.addCertificateToTables(cert, fingerprint, transId))
        {
            // Reached only when addCertificateToTables returned true.
            String fileName = certFileName(fingerprint);
        
            try
            {
                File file = new File(this.rootDirectory, fileName);
            
                if (log_.isDebugEnabled())
                {
                    log_.debug(null, "Writing certificate (serial number: \""
                        + cert.getSerialNumber() + "\", subjectDN: \""
                        + cert.getSubjectDN()
                        + "\") to: " + file.getAbsoluteFile() + ".", null);
                }

                // A file of the same name is overwritten.
                fos = new FileOutputStream(file);
            
                cert.writeTo(fos);
                fos.close();
            }
            catch (IOException e)
            {
                // The same manager call that removeCertificate makes before deleting a file is
                // made here, before the error is thrown.
                this.tableManager.indexCertificate(cert);

                throw new IndexedDirectoryStoreException("Error when writing to file",
                        e, this.getClass().getName()+":"+12);
            }
            finally
            {
                // The stream is flushed and closed here on every path. Failures are only logged,
                // so they never replace the exception thrown above.
                if (fos != null)
                {
                    try
                    {
                        fos.flush();
                        fos.close();
                    }
                    catch (IOException ex)
                    {
                        log_.debug(transId, "Could not close/flush file." +
                            fileName + ".", ex);
                    }
                }
            }
        }
    }
    
}
