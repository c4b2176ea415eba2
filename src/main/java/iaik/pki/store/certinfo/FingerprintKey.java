package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.x509.X509Certificate;

import java.util.Arrays;

/**
 * Identifier of a certificate, based on its fingerprint, together with
 * the selector to retrieve it. This class is also used as a 
 * {@link java.util.Map} key.
 *
 */
class FingerprintKey
{   
    /** 
     * The SubjectDNCertSelector object associated to the certificate. 
     * @see SubjectDNCertSelector
     */
    protected SubjectDNCertSelector selector = null;
    
    /** 
     * SHA Fingerprint of the certificate. 
     */
    protected byte[] fingerprint = null;

    
    /** 
     * Create a instance of an object id. 
     * @param cert The certificate that this {@link FingerprintKey} describe.
     * @param carrier The {@link SubjectDNCertSelector} object that can be used to retrieve this certificate.
     */
    protected FingerprintKey(X509Certificate cert, SubjectDNCertSelector carrier)
    {
    	if (cert == null)
    	{
    		throw new NullPointerException("Argument \"cert\" must not be null.");
    	}
    	
     	if (carrier == null)
    	{
    		throw new NullPointerException("Argument \"retrievalInfo\" must not be null.");
    	}
    	
        // Only the fingerprint defines identity; the selector is kept for reloading the
        // certificate and is ignored by equals and hashCode.
        this.fingerprint = cert.getFingerprintSHA();
        this.selector = carrier;
    }
    
    
    /** 
     * Get the fingerprint of the object id. 
     * @return The fingerprint of the object id. 
     */
    protected byte[] getFingerprint()
    {
        // Returns the stored array itself; changing it would change this key's equality and hash.
        return fingerprint;
    }
    
    
    /** 
     * Entries only equal if their fingerprints are equal. 
     * @return True if the fingerprints of both keys are equal, false otherwise.
     * @param o The other key object.
     */
    public boolean equals(Object o)
    {
        boolean ret = false;
        if (o instanceof FingerprintKey)
        {
            FingerprintKey cId = (FingerprintKey)o;
            if (this == cId || 
                Arrays.equals(fingerprint, cId.fingerprint))
            {
                ret = true;
            }
        }
        return ret;
    }
    
    
    /** 
     * Get a hash from the certificate fingerprint. 
     * @return The hashcode of the object id.
     */
    public int hashCode()
    {
        int ret = 0;
        if (fingerprint != null)
        {
            // Packs up to the first four fingerprint bytes little-endian into the int: bytes 12 34
            // 56 78 (hex) give 0x78563412. Equal fingerprints therefore give equal hashes, and
            // shorter fingerprints use fewer bytes.
            for (int i = 0 ; i < 4 && i < fingerprint.length ; i++)
            {
                // We take the first four bytes of the fingerprint.
                ret ^= (((int)fingerprint[i] & 0xff) << ((i%4)*8));
            }
        }
        return ret;
    }
}
