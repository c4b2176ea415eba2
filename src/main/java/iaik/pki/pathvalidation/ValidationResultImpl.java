/*
 * Holds the outcome of one path validation and serves as both the valid and the invalid result
 * view. The constructor fixes which kind it is from the result string and stores the chain and
 * chaining mode. Setters called afterwards add the failure reason, revocation data, certificate
 * status, index and extra information. Fields for both kinds always exist, so getters belonging to
 * the other kind return null or 0 unless a setter filled them.
 */
package iaik.pki.pathvalidation;

import iaik.pki.PKIException;
import iaik.pki.revocation.RevocationStatus;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class ValidationResultImpl implements ValidationResultInvalid, ValidationResultValid {

	/** @see #getCertificateChain */
    protected List certificateChain;
    
    /** @see #getUsedChainingMode */        
    protected String usedChainingMode;
    
    /** @see #getRevocationInfoList */
    protected List revocationInfoList = new ArrayList();
    
    /** @see #getCertificateStatus */
    protected RevocationStatus certificateStatus = null;
    
    /** @see #getIndex */
    protected int index;
    
    /** @see #getAdditionalInfoList */         
    protected List additionalInfoList;
    
    /**
     * Both null checks run before the result string is examined, so a null chain fails with
     * NullPointerException even when the result string is unknown.
     */
    public ValidationResultImpl(String validationResult, PublicKey publicKey, PolicyNodeImpl policyTree, 
    	String usedChainingMode, List certificateChain) throws ValidationException 
    {
    	if (certificateChain == null) {
    		throw new NullPointerException("cert chain mustn't be null");
    	}
    	if (validationResult == null) {
    	    throw new NullPointerException("validation result string mustn't be null");	
    	}
    	
		this.validationResult = validationResult;
		// Matching is exact and case-sensitive; an INVALID result keeps no public key or policy
		// tree, so getPublicKey and getPolicyTree return null for it.
		if (validationResult.equals("INVALID")) {
		    
		    this.certificateChain = certificateChain;
		    this.usedChainingMode = usedChainingMode;
		    
		} else if (validationResult.equals("VALID")) {

		    // A VALID result must carry a public key, but its policy tree may be null.
		    if (publicKey == null) {
		    	throw new NullPointerException("Public key mustn't be null");
		    }
		    this.publicKey = publicKey;
		    this.policyTree = policyTree;
		    this.usedChainingMode = usedChainingMode;	
		    this.certificateChain = certificateChain;
			    
	    } else {
			// Any string other than the two exact values is rejected, for example "valid" in lower
			// case.
			throw new ValidationException("Invalid validation result" +
				" string " + validationResult, null, getClass().getName() + ":1");
	    }
    }
    
    public void setIndex(int index) {
    	this.index = index;
    }

	public void setCertificateStatus(RevocationStatus status) {
		certificateStatus = status;
	}

	/**
	 * Null objects are skipped; the list is created on first use, so getAdditionalInfoList returns
	 * null until something non-null is added.
	 */
	public void addAdditionalInfo(Object o) {
		if (o != null) {	
    	    if (additionalInfoList == null) {
    		    additionalInfoList = new ArrayList();
    	    }	    
    	    additionalInfoList.add(o);
		}
	}
	
	public void setFailedReason(String failedReason) throws PKIException {
	    // Only reasons contained in ValidationResultInvalid.ALL are stored; any other string
	    // throws PKIException and leaves the previous reason in place.
	    if (!ValidationResultInvalid.ALL.contains(failedReason)) {
		throw new PKIException("Invaid validation failed reason string", null, getClass().getName() + ":2");
	    }
	    this.failedReason = failedReason;
	}
	
	public void addRevocationInfo(Collection c) {
		if (c != null) {
	    	// Entries accumulate across calls in call order, and the list starts empty rather than
	    	// null.
	    	revocationInfoList.addAll(c);
		}
	}

	public void addAdditionalInfoList(List additionalInfo) {
		if (additionalInfo != null) {
		    if (additionalInfoList == null) {
		        additionalInfoList = new ArrayList();
		    }	    
		    additionalInfoList.addAll(additionalInfo);
		}
	}
	
    @Override
    public List getAdditionalInfoList() {
		return additionalInfoList;
    }

	@Override
	public List getCertificateChain() {
        return certificateChain;
    }
    
    @Override
    public RevocationStatus getCertificateStatus() {
		return certificateStatus;
    }
    
    @Override
    public String getFailedReason() {
        return failedReason;
    }

    @Override
    public int getIndex() {
    	return index;
    }
    
    @Override
    public PolicyNode getPolicyTree() {
    	return policyTree;
    }
    
	protected PolicyNodeImpl policyTree;
    
    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }
    
    @Override
    public List getRevocationInfoList() {
		// Returns a read-only view, so callers can add entries only through addRevocationInfo.
		return Collections.unmodifiableList(revocationInfoList);
    }
    
	@Override
	public String getUsedChainingMode() {
	    return usedChainingMode;
	}
    
    @Override
    public String getValidationResult() {
        return validationResult;
    }

	/**
	 * The failed reason.
	 */
	protected String failedReason;
	
	/**
	 * @see #getPublicKey
     */
    protected PublicKey publicKey;
    
	/** @see #getValidationResult */
	protected String validationResult;
}
