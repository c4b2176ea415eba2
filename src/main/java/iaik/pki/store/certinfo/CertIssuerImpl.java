package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;

/**
 * Wrapper class of {@link CertInfo} that incorporates information
 * about the trust status of the certificate.
 *
 */
class CertIssuerImpl extends BaseCertInfo implements CertIssuer
{
    /** 
     * The status of this certificate.
     */
    protected int status;
    
    
    /** 
     * Creates a new CertIssuerImpl instance. The "wrapped" parameter is
     * the wrapped around {@link CertInfo}, and the param
     * "status" describes the status of this certificate.
     * @param wrapped The wrapped around {@link CertInfo} instance.
     * @param status The trust status of this certificate.
     * @param tid The transaction id.
     */
    public CertIssuerImpl(CertInfo wrapped, int status, TransactionId tid)
    {
        // Always a decorator: certificate data, equality and hash come from wrapped, so the status
        // plays no part in equals or hashCode; tid is not used.
        super(wrapped);
        this.status = status;
    }
    
    
    /** 
     * Get the status information associated to a certificate. 
     * {@inheritDoc iaik.pki.store.certinfo.CertIssuer#getStatus()}
     * @return The status information associated to a certificate.
     * @see iaik.pki.store.certinfo.CertIssuer
     */
    public int getStatus()
    {
        return status;
    }


    /** 
     * Set a status information to the certificate. 
     * {@inheritDoc iaik.pki.store.certinfo.CertIssuer#setStatus(int)}
     * @param newStatus The new status of the certificate.
     * @see iaik.pki.store.certinfo.CertIssuer
     */
    public void setStatus(int newStatus)
    {
        // The status can change while the object sits in a set, since it does not affect the hash.
        status = newStatus;
    }
}
