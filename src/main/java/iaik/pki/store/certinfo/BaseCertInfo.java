package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base implementation of {@link CertInfo} interface. 
 * Mainly provides a common constructor and functionality for the 
 * other implementations of this class.
 *
 */
class BaseCertInfo implements CertInfo
{
	/** Logger for this class. */
	protected static Log LOG = LogFactory.getLog("pki");
	
    /** 
     * CertInfo object that this decorator wraps around.
     * This way directly calls of CertInfo elements can be made.
     */
    protected CertInfo wrapped = null;
    
    /** 
     * Issuer objects added to this CertInfo. Not used when wrapping
     * another CertInfo.
     */
    protected Set issuers = null;

    /** 
     * The CertId object for the certificate that corresponds to this object.
     */
    protected FingerprintKey certId = null;
    
    /** 
     * The CertInfoStore this object belongs to.
     */
    protected CertInfoStore certInfoStore = null;
    
    /** 
     * The CertStore this object is bound to. This CertStore's retrieval 
     * selector is used by the the CertInfo to retrieve the certificate.
     */
    protected CertStore certStore = null;
    
    /** 
     * The soft reference to the corresponding certificate. 
     */
    protected SoftReference certificateRef = null;
    
    /** 
     * The "IssuerName" field of the corresponding X.509 certificate.
     */
    protected Name issuerName = null;
    
    /** 
     * Shows if this CertInfo object represents a self-issued certificate.
     */
    protected boolean selfIssued = false;
   
    
    /**
     * Creates a new BaseCertInfo instance that delegates to the given
     * wrapped {@link CertInfo}.
     * @param wrapped The CertInfo this object wraps around.
     */
    protected BaseCertInfo(CertInfo wrapped)
    {
        // Decorator mode: all other fields stay null, and the methods that check wrapped delegate
        // to it.
        if (wrapped == null) throw new NullPointerException(
            "Wrapped CertInfo object mustn't be null");
        this.wrapped = wrapped;
    }
    
    
    /**
     * Creates a new BaseCertInfo instance and initializes its elements.
     * The "cert" param is used to initialize the CertId object, the reference
     * to the X.509 Certificate itself, and the reference to the containing
     * CertInfoStore.
     * <p>The creator of this object is responsible to set the correct version
     *    of the CertStore object this object is to be created for. This CertStore
     *    object's retrieval selector is used by the the CertInfo to retrieve 
     *    the certificate.</p>
     * @param store The CertInfoStore around this CertInfo object is built. 
     * @param cert The X.509 Certificate that this object represents.
     * @param searchCertStore The CertStore bound to this object that is used to retrieve the corresponding certificate.
     * @param tid The transaction id.
     * @throws CertInfoStoreException If the CertId cannot be created or the names cannot be normalized.
     */
    protected BaseCertInfo(CertInfoStore store, X509Certificate cert, 
        CertStore searchCertStore, TransactionId tid)
        throws CertInfoStoreException
    {
    	if (store == null)
    	{
    		throw new NullPointerException("Argument \"infoStore\" must not be null.");
    	}
    	
     	if (cert == null)
    	{
    		throw new NullPointerException("Argument \"cert\" must not be null.");
    	}
     	
     	try
        {
            // Without a search CertStore the selector is built with a null type and certStore
            // stays null, so the certificate can only be reloaded after setCertStore.
            String type = (searchCertStore != null) ? searchCertStore
				.getParameters().getType() : null;
				
            // A CertStoreException from reading the store parameters or building the selector
            // becomes a CertInfoStoreException with suffix ":0".
            this.certId = new FingerprintKey(cert, 
				SubjectDNCertSelectorFactory.createCertSelector(cert, type));
            this.certInfoStore = store;
            this.certStore = searchCertStore;
            // Held softly so the certificate can be reclaimed; getCertificate reloads it from the
            // CertStore when cleared.
            this.certificateRef = new SoftReference(cert);
            this.issuerName = (Name)cert.getIssuerDN();
            Name subjectName = (Name)cert.getSubjectDN();
            String subject = NameUtils.getNormalizedName(subjectName);
            String issuer = NameUtils.getNormalizedName(this.issuerName);
            // Self-issued means equal normalized subject and issuer strings; the Name objects
            // themselves are not compared.
            if (subject.equals(issuer)) this.selfIssued = true;
            // Only this constructor creates the set; in decorator mode it stays null and addIssuer
            // delegates instead.
            issuers = new HashSet();
        }
        catch (CertStoreException e)
        {
            throw new CertInfoStoreException("Error while creating CertId", e, 
                this.getClass().getName()+":0");
        }
        catch (UtilsException e)
        {
            throw new CertInfoStoreException(
            	"Error normalizing subject or issuer.", e, 
        		this.getClass().getName()+":1");
        }
    }


    /** 
     * Get the index of the certificate in a given certificate chain with a
     * given fingerprint. Returns -1 if not found or the last index it was
     * found at.
     * @return The index of the certificate in a given certificate chain with a given fingerprint. Returns -1 if not found.
     * @param chain The certificate chain to search in.
     * @param fingerprint The fingerprint of the certificate to search.
     */
    protected int indexOfFingerprint(X509Certificate[] chain,
        byte [] fingerprint)
    {
        // Keeps scanning after a match, so a duplicate fingerprint yields its last index; an empty
        // chain yields -1.
        int ret = -1;
        for (int i = 0 ; i < chain.length ; i++)
        {
            if (Arrays.equals(chain[i].getFingerprintSHA(), fingerprint))
            {
                ret = i;
            }
        }
        return ret;
    }


    /** 
     * Load the certificate of this object from the bound CertStore and
     * cache it in the soft reference.
     * @param tid The transaction id.
     * @return The loaded certificate.
     * @throws CertInfoStoreException If no CertStore is bound or the certificate cannot be retrieved.
     */
    protected synchronized X509Certificate loadCertificate(TransactionId tid)
        throws CertInfoStoreException
    {
        // Reloading needs a bound CertStore; an object built without one and never given one by
        // setCertStore ends here.
        if (certStore == null)
        {
            throw new CertInfoStoreException(
            	"No CertStore bound to this CertInfo object", null, 
            	this.getClass().getName()+":10");
        }
            
        try
        {
            // Search the retrieved certificates for the matching certificate.
            X509Certificate[] certs = certStore.getCertificates(
                this.certId.selector, tid);
            // The store may return several certificates for the selector; the fingerprint picks
            // the one this object stands for.
            int index = indexOfFingerprint(certs, this.certId.getFingerprint());
            if (index == -1) 
            {
                throw new CertInfoStoreException(
                	"Certificate could not be retrieved from CertStore", null, 
                	this.getClass().getName()+":11");
            }
            // Refreshes the soft reference so later calls skip the store lookup while the
            // certificate stays reachable.
            certificateRef = new SoftReference(certs[index]);
            return certs[index];
        }
        catch (CertStoreException e)
        {
            throw new CertInfoStoreException(
            	"Error while retrieving Certificates from CertStore", e, 
            	this.getClass().getName()+":12");
        }
    }

    
    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#addIssuer(
     *      CertIssuer, TransactionId)}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public void addIssuer(CertIssuer issuer, TransactionId tid)
    {
        // In decorator mode issuers is null, so the call must go to the wrapped object.
        if (wrapped == null)
            issuers.add(issuer);
        else
            wrapped.addIssuer(issuer, tid);
    }
	
	/** 
     * Entries only equal if their CertIds are equal. 
     * @return True if the CertIds of both objects are equal, false otherwise.
     * @param o The other key object.
     */
    public boolean equals(Object o)
    {
        boolean ret = false;
        if (wrapped != null) {
            // A decorator equals whatever its wrapped CertInfo equals, so a CertIssuer matches the
            // plain CertInfo of the same certificate in sets and maps.
            ret = wrapped.equals(o);
        } else if ((o != null) && (o instanceof CertInfo))
        {
            CertInfo cInfo = (CertInfo)o;
            // Identity is the certificate fingerprint only; see FingerprintKey.equals.
            ret = this.certId.equals(cInfo.getCertId(null));
        }
        return ret;
    }


    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#getCertId(
     *      TransactionId)}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public FingerprintKey getCertId(TransactionId tid)
    {
        return (wrapped != null) ? wrapped.getCertId(tid) : this.certId;
    }


    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#getCertInfoStore()}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public CertInfoStore getCertInfoStore()
    {
        return (wrapped != null) ? wrapped.getCertInfoStore() : certInfoStore;
    }

    
    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#getCertStore()}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public CertStore getCertStore()
    {
        return (wrapped != null) ? wrapped.getCertStore() : this.certStore;
    }


    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#getCertificate(TransactionId)}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public synchronized X509Certificate getCertificate(TransactionId tid) 
        throws CertInfoStoreException
    {
        X509Certificate cert = null;
        if (wrapped != null) {
            cert = wrapped.getCertificate(tid);
        } else  {
            // The soft reference may have been cleared by the garbage collector; the certificate
            // is then reloaded, which throws if no CertStore is bound.
            Object obj = certificateRef.get();
            if ((obj != null) && (obj instanceof X509Certificate))
            {
                cert = (X509Certificate)obj;
            } else {
                LOG.debug(tid, "Certificate not found in cache. Trying to load from CertStore", null);
                cert = loadCertificate(tid);
            }
        }
        return cert;
    }


    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#getIssuers(
     *      TransactionId, int, Date)}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public synchronized CertIssuer[] getIssuers(TransactionId tid, 
        int searchMode, Date at)
    {
        CertIssuer[] ret = null;
        if (wrapped != null) {
            ret = wrapped.getIssuers(tid, searchMode, at);
        } else {
            try {            
                // Every mode returns an array, empty when nothing qualifies; a
                // CertInfoStoreException is logged and also yields an empty array. An unknown mode
                // throws IllegalArgumentException, which is not caught here.
                switch(searchMode)
                {
                    // Search the CertInfoStore without additional CertStores.
                    case 0:
                    {
                        CertInfo[] certInfos = 
                            certInfoStore.getCertInfoBySubjectDN(this.issuerName, false, tid);
                        if (certInfos.length > 0) 
                        {
                            // checkIssuers only runs when the store returned candidates.
                            Set issuers = CertUtil.checkIssuers(
                                certInfos, this.getCertificate(tid), this.selfIssued, 
                                certInfoStore, at, tid);
                            if (!issuers.isEmpty()) 
                                ret = (CertIssuer[])issuers.toArray(new CertIssuer[issuers.size()]);
                        }
                        
                        // No trusted issuers found yet.
                        if (ret == null) ret = new CertIssuer[0];                      
                    }
                    break;
                    
                    // Search the added issuers, then the CertInfoStore without and with additional CertStores.
                    case 1:
                    {
                        // Local sets named issuers shadow the field; this.issuers always means the
                        // issuers added through addIssuer.
                        Set issuers = null;
                        
                        // Get cached trusted issuer.
                        if (at != null) 
                        {
                            boolean found = false;
                            // Added issuers are tried first; only those with status 3 whose
                            // certificate gives 0 from checkValidity at the given time are
                            // returned directly.
                            issuers = new HashSet(this.issuers.size());
                            
                            if (!this.issuers.isEmpty())
                            {
                                Iterator issuerIt = this.issuers.iterator();
                                while (issuerIt.hasNext())
                                {
                                    CertIssuer trustedIssuer = 
                                        (CertIssuer)issuerIt.next();
                                    // An issuer whose certificate cannot be loaded is skipped
                                    // rather than failing the whole search.
                                    try
                                    {
                                        // Check the issuer's status and its validity at the required time. 
                                        if ((trustedIssuer.getStatus() == 3) &&
                                            (CertUtil.checkValidity(trustedIssuer.getCertificate(tid), at, tid) == 0))
                                        {
                                            issuers.add(trustedIssuer);
                                            found = true;
                                        }
                                    }
                                    catch (CertInfoStoreException e)
                                    {
                                        // Ignore
                                    }
                                }
                                
                                if (found) 
                                {
                                    ret = (CertIssuer[])issuers.toArray(
                                        new CertIssuer[issuers.size()]);
                                }
                            }
                            
                            // Fallback order: CertInfoStore without additional CertStores, then
                            // with them; the wider search only runs when the first finds nothing.
                            if (ret == null) 
                            {
                                X509Certificate cert = this.getCertificate(tid);

                                issuers = CertUtil.checkIssuers(
                                    certInfoStore.getCertInfoBySubjectDN(this.issuerName, false, tid), 
                                        cert, this.selfIssued, certInfoStore, at, tid);
                                if (!issuers.isEmpty()) 
                                {
                                    ret = (CertIssuer[])issuers.toArray(new CertIssuer[issuers.size()]);
                                }
                                
                                if (ret == null) 
                                {
                                    issuers = CertUtil.checkIssuers(certInfoStore.getCertInfoBySubjectDN(
                                        this.issuerName, true, tid), cert, this.selfIssued, certInfoStore, at, tid);
                                    if (!issuers.isEmpty()) 
                                        ret = (CertIssuer[])issuers.toArray(new CertIssuer[issuers.size()]);
                                }
                            }
                        }
                        else
                        {
                            // No point in time given: check without a validity date.
                            X509Certificate cert = this.getCertificate(tid);
                            // Without a time, added issuers and CertInfoStore results are merged
                            // rather than tried in turn; additional CertStores are searched only
                            // if both give nothing.
                            issuers = CertUtil.checkIssuers(
                                this.issuers, cert, this.selfIssued, null, tid);

                            issuers.addAll(CertUtil.checkIssuers(
                                certInfoStore.getCertInfoBySubjectDN(this.issuerName, false, tid), 
                                    cert, this.selfIssued, certInfoStore, null, tid));
                            if (!issuers.isEmpty()) 
                                ret = (CertIssuer[])issuers.toArray(new CertIssuer[issuers.size()]);
                            
                            if (ret == null) 
                            {
                                // The set is still empty here, so the result holds only issuers
                                // found with the additional CertStores.
                                issuers.addAll(CertUtil.checkIssuers(
                                    certInfoStore.getCertInfoBySubjectDN(this.issuerName, true, tid), 
                                        cert, this.selfIssued, certInfoStore, null, tid));
                                if (!issuers.isEmpty()) 
                                    ret = (CertIssuer[])issuers.toArray(new CertIssuer[issuers.size()]);
                            }
                        }
                        
                        // No trusted issuers found yet.
                        if (ret == null) ret = new CertIssuer[0];                      
                    }
                    break;
                    
                    // Search the CertInfoStore including additional CertStores.
                    case 2:
                    {
                        // Always includes additional CertStores and passes at as given, which may
                        // be null.
                        X509Certificate cert = this.getCertificate(tid);
                        Set issuers = CertUtil.checkIssuers(
                            certInfoStore.getCertInfoBySubjectDN(this.issuerName, true, tid), 
                                cert, this.selfIssued, certInfoStore, at, tid);
                        if (!issuers.isEmpty()) 
                            ret = (CertIssuer[])issuers.toArray(new CertIssuer[issuers.size()]);
                        
                        // No trusted issuers found yet.
                        if (ret == null) ret = new CertIssuer[0];                      
                    }
                    break;
                    
                    default:
                        throw new IllegalArgumentException(
                            "Wrong value for \"searchCertStores\" parameter. Must be 0, 1 or 2.");
                }
            }
            catch (CertInfoStoreException e) 
            {
                // The caller sees an empty array, not an error.
                LOG.info(tid, "Error getting certificate from CertInfo.", e);
                ret = new CertIssuer[0];
            }
        }
                                
        return ret;
    }
    
    
    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#hashCode()}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public int hashCode()
    {
        // Matches equals: decorators share the wrapped object's hash, plain objects hash the
        // fingerprint.
        return (wrapped != null) ? wrapped.hashCode() : certId.hashCode();
    }


    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#isSelfIssued()}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public boolean isSelfIssued()
    {
        return (wrapped != null) ? wrapped.isSelfIssued() : selfIssued;
    }


    /** 
     * {@inheritDoc iaik.pki.store.certinfo.CertInfo#setCertStore(CertStore)}
     * @see iaik.pki.store.certinfo.CertInfo
     */
    public void setCertStore(CertStore certStore)
    {
        if (certStore == null)
        {
            throw new NullPointerException("Certstore must not be null");
        }
        this.certStore = certStore;
    }
}
