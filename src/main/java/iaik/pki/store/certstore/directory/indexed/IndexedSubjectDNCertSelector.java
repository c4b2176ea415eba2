package iaik.pki.store.certstore.directory.indexed;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.utils.SubjectDNIndexer;
import iaik.x509.X509Certificate;

/**
 * Subject DN selector that carries a precomputed index key. It implements DirectoryCertSelector,
 * so convertSelector passes it through unchanged.
 */
class IndexedSubjectDNCertSelector
extends DefaultSubjectDNCertSelector
implements DirectoryCertSelector
{
        
    /**
     * Stays null when the no-argument constructor is used.
     */
    String index = null;
    
    /**
     * Constructs a selector without subject DN and index.
     */
    IndexedSubjectDNCertSelector()
    {        
    }
    
    /**
     * Creates a CertSelector that selects all certificates that have the 
     * same SubjectDN as the SubjectDN specified by parameter <code>subjectDN</code>.
     * 
     * @param subjectDN The SubjectDN the selector should use for selecting
     * certificates.
     * @throws CertStoreException
     */
    IndexedSubjectDNCertSelector(final Name subjectDN)
    throws CertStoreException
    {
        super(subjectDN);
        
        // The index is computed from the same Name passed to super, so both agree.
        this.index = subjectIndexOf(subjectDN);
    }
    
    /**
     * Creates a CertSelector that selects all certificates that have the 
     * same SubjectDN as the subject of the certificate supplied via parameter
     * <code>cert</code>.
     * 
     * @param cert The certificate that contains the SubjectDN that should be
     * used by the selector.
     * @throws CertStoreException
     */
    IndexedSubjectDNCertSelector(final X509Certificate cert)
    throws CertStoreException
    {
        super(cert);

        this.index = subjectIndexOf(this.subjectDN_);
    }
    
    /**
     * Creates a CertSelector that selects all certificates that have the same
     * SubjectDN as the SubjectDN contained in the selection
     * String provided via parameter <code>subjectDNString</code>. 
     * 
     * @param subjectDNString The selection String containing 
     * the SubjectDN the selector should use for selecting certificate.
     * @throws CertStoreException
     */
    IndexedSubjectDNCertSelector(final String subjectDNString)
    throws CertStoreException
    {
        super(subjectDNString);

        // The index is computed from the raw string, not from a parsed Name.
        this.index = (SubjectDNIndexer.getInstance().
                getSubjectIndex(subjectDNString));
    }
    
    private String subjectIndexOf(final Name subjectDN)
    throws CertStoreException
    {
        return SubjectDNIndexer.getInstance().getSubjectIndex(subjectDN);
    }
    
    /* (non-Javadoc)
     * @see iaik.pki.store.certstore.directory.DirectoryCertSelector#
     * getIndex()
     */
    @Override
    public String getIndex()
    {
        return this.index;
    }
    
    /* (non-Javadoc)
     * @see iaik.pki.store.certstore.directory.DirectoryCertSelector#
     * getSelectorName()
     */
    @Override
    public String getSelectorName()
    {
        // Used by getCertificates as the table name passed to findInTable.
        return "subjectdn";
    }

    @Override
    public boolean matches(final X509Certificate cert, TransactionId transId) 
    throws CertStoreException
    {
        if (cert == null)
            throw new NullPointerException("Argument \"cert\" must not be null.");
        
        // When a subject DN is present, the superclass comparison decides.
        if (this.subjectDN_ != null)
        {
            return super.matches(cert, transId);
        }
        else
        {
            // Otherwise the certificate's subject index is compared with the stored one. If the
            // index is also null, as after the no-argument constructor, no certificate matches.
            return subjectIndexOf((Name)cert.getSubjectDN()).equals(this.index);
        }
    }
}
