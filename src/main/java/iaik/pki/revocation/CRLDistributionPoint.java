package iaik.pki.revocation;

import iaik.asn1.structures.Name;

/**
 * Instances of this interface represent CRL distribution points. It extends {@link iaik.pki.revocation.DistributionPoint}
 * with two properties:<br>
 * Issuer: The issuer of corresponding CRLs<br>
 * Reason code: The reason codes that can be checked by the CRLs corresponding to this DP
 * <br>
 */
public interface CRLDistributionPoint extends DistributionPoint
{
  /**
   * Returns the corresponding issuer DN.
   * @return issuer DN or null
   */
  public Name getIssuerDN();

  /**
	 * The reason flags. All set flags of the following reason codes are present in
	 * CRLs retrievable from this distribution point:<br>
	 * keyCompromise(1)<br>
	 * cACompromise(2)<br>
	 * affiliationChanged(3)<br>
	 * superseded(4)<br>
	 * cessationOfOperation(5)<br>
	 * certificateHold(6)<br> 
	 * pivilegeWithDrawn(7)<br> 
	 * AACompromise(8)<br> <br>
	 * The following reason code does not make any sense in the context of CRL distribution points, can 
	 * however be specified to distribute the CRLs:<br> 
	 * removeFromCRL<br> <br>
	 */
  public int getReasonCodes();
}
