package iaik.pki.revocation;

import iaik.asn1.structures.Name;
import iaik.pki.utils.Constants;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;

/**
 * CRLDistributionPoint implementation storing and retrieving attirbutes of a CRL distribution point.
 * The class uses {@link DistributionPointImpl} class to implement the base {@link DistributionPoint} interface.
 */
public class CRLDistributionPointImpl extends DistributionPointImpl implements CRLDistributionPoint
{
  protected int reasonCode_;
  protected Name issuerDN_;
  
  /**
   * Constructor.
   * <p>
   * Constructs a CRLDistributionPoint from the given reason flags and the uri.
	 * 
	 * @param reasonCode
	 *        must be a bitwise OR of the 9 reason codes:<br>
	 *        1: keyCompromise<br>
	 *        2: cACompromise<br>
	 *        4: affiliationChanged<br>
	 *        8: superseded<br>
	 *        16: cessationOfOperation<br>
	 *        32: certificateHold<br>
	 *        64: pivilegeWithDrawn<br>
	 *        128: AACompromise<br>
	 *        256: removeFromCRL. Not a valid reason code, should only be set if an issuer is specified
   * @param uri
   * 				the uri; must not be null
   */
  public CRLDistributionPointImpl(int reasonCode, String uri)
  {
  	// The type is fixed to "crl". The superclass rejects a null uri before reasonCode_ is stored.
  	super("crl", uri);
  	this.reasonCode_ = reasonCode;
  	this.uri_ = uri;
  }

  /**
   * Constructor.
   * <p>
   * Constructs a CRLDistributionPoint from the given reason flags, uri and issuerDN.
   * 
	 * @param reasonCode
	 *        must be a bitwise OR of the 9 reason codes:<br>
	 *        1: keyCompromise<br>
	 *        2: cACompromise<br>
	 *        4: affiliationChanged<br>
	 *        8: superseded<br>
	 *        16: cessationOfOperation<br>
	 *        32: certificateHold<br>
	 *        64: pivilegeWithDrawn<br>
	 *        128: AACompromise<br>
	 *        256: removeFromCRL. Not a valid reason code, should only be set if an issuer is specified
	 * @param uri
   * 				the uri DP; must not be null
   * @param issuerDN
   * 				the corresponding issuer DN
   */
	public CRLDistributionPointImpl(int reasonCode, String uri, Name issuerDN)
	{
		super("crl", uri);
		this.reasonCode_ = reasonCode;
		this.uri_ = uri;
		this.issuerDN_ = issuerDN;
  }

	/**
	 * Matches any CRLDistributionPoint with the same uri, type and reason codes whose issuers are
	 * both null, equal, or equal after normalization. If only one issuer is set, or normalization
	 * throws, the points are not equal.
	 */
	public boolean equals(Object obj)
	{
		// result is never changed. Each "return result" marks a match, and reaching the end means
		// no match.
		boolean result = true;
		
		if (obj instanceof CRLDistributionPoint)
		{
			CRLDistributionPoint tested = (CRLDistributionPoint)obj;
			
			if (uri_.equals(tested.getUri()) &&
					type_.equals(tested.getType()) &&
					reasonCode_ == tested.getReasonCodes())
			{
			 	// look at the issuer DNs
				Name testedIssuer = tested.getIssuerDN();
				if (issuerDN_ == null)
				{
					if (testedIssuer == null)
					{
						return result;
					}
				}
				else
				{
					if (testedIssuer != null)
					{
						// The plain comparison runs first, so normalization is needed only when
						// the Name objects differ.
						if (issuerDN_.equals(testedIssuer))
						{
							return result;
						}
						try
            {
							if (NameUtils.getNormalizedName(issuerDN_).equals(NameUtils.getNormalizedName(testedIssuer)))
							{
								return result;
							}
            }
            catch (UtilsException e)
            {
              return false;
            }
					}
				}
			}
		}

		return false;
  }

	/*
	 * (non-Javadoc)
	 * @see iaik.pki.revocation.CRLDistributionPoint#getIssuerDN()
	 */
	public Name getIssuerDN()
	{
		return this.issuerDN_;
  }

	/*
	 * (non-Javadoc)
	 * @see iaik.pki.revocation.CRLDistributionPoint#getReasonCodes()
	 */
	public int getReasonCodes()
	{
		return this.reasonCode_;
	}

	/*
	 * (non-Javadoc)
	 * @see iaik.pki.revocation.DistributionPoint#hashCode()
	 */
	public int hashCode()
	{
		// The issuer is left out because issuers that differ before normalization can still be
		// equal. Example: a uri hashing to 100 with reason code 3 gives 103.
		return super.hashCode() + reasonCode_;
	}

	/*
	 * (non-Javadoc)
	 * @see iaik.pki.revocation.DistributionPoint#toString()
	 */
	public String toString()
	{
	  StringBuffer result = new StringBuffer(super.toString());

  	// The issuer line appears only when one is set; the reason code is always appended.
  	if (issuerDN_ != null)
  	{
	  	result.append(Constants.LINE_SEPARATOR);
	  	result.append("Issuer: ");
	  	result.append(issuerDN_.getName());
  	}
  	
  	result.append(Constants.LINE_SEPARATOR);
  	result.append("Reason Code: ");
  	result.append(reasonCode_);

		return result.toString();
	}
}
