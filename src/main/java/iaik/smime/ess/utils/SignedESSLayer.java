package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.EquivalentLabels;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.ReceiptRequest;

/**
 * This extension of ESSLayer represents the ESSLayer of signed objects.
 * Additional content type specific values are available via this class.
 *
 */
public class SignedESSLayer
  extends ESSLayer
{

  /**
   * MLExpansionHistory information on this message or null, if no such information is present.
   */
  private MLExpansionHistory mlExpansionHistory;

  /**
   * SignerInfo(s) that contained MLExpansionHistory information.
   */
  private SignerInfo[] signerInfosWithMLExpansionHistory;

  /**
   * ReceiptRequest information on this message or null, if no such information is present.
   */
  private ReceiptRequest receiptRequest;

  /**
   * SignerInfo(s) that contained ReceiptRequest information.
   */
  private SignerInfo[] signerInfosWithReceiptRequest;

  /**
   * Indicates if this layer is the outer layer or not.
   */
  private boolean outerLayer;

  /**
   * This array contains the result of the verification of the associated SignerInfos.
   */
  private SignerInfoVerificationResult[] verificationResults;

  /**
   * Creates a new {@link SignedESSLayer SignedESSLayer} as wrapper for the given SignedContent.
   *
   * @param signedContent the SignedContent.
   */
  public SignedESSLayer(SignedContent signedContent)
  {
    super(signedContent, 0);
  }

  /**
   * Sets the SignerInfo(s) that contained MLExpansionHistory information and the
   * MLExpansionHistory of this layer.
   *
   * @param signerInfosWithMLExpansionHistory SignerInfo(s) that contained MLExpansionHistory
   *                                          information.
   * @param mlExpansionHistory                the MLExpansionHistory, or null if none.
   */
  void setMLExpansionHistory(
      SignerInfo[] signerInfosWithMLExpansionHistory,
      MLExpansionHistory mlExpansionHistory)
  {
    // The array is kept by reference. A null array is answered with an empty array by the getter.
    this.signerInfosWithMLExpansionHistory = signerInfosWithMLExpansionHistory;
    this.mlExpansionHistory = mlExpansionHistory;
  }

  /**
   * Sets the SignerInfo(s) that contained ReceiptRequest information and the
   * ReceiptRequest of this layer.
   *
   * @param signerInfosWithReceiptRequest SignerInfo(s) that contained ReceiptRequest information.
   * @param receiptRequest                the ReceiptRequest, or null if none.
   */
  void setReceiptRequest(
      SignerInfo[] signerInfosWithReceiptRequest,
      ReceiptRequest receiptRequest)
  {
    // The array is kept by reference. A null array is answered with an empty array by the getter.
    this.signerInfosWithReceiptRequest = signerInfosWithReceiptRequest;
    this.receiptRequest = receiptRequest;
  }

	/**
	 * Sets the verification results of the contained SignerInfo(s).
	 *
	 * @param signerInfoVerificationResults verification status of all contained SignerInfo(s).
	 */
	void setSignerInfoVerificationResults(SignerInfoVerificationResult[] signerInfoVerificationResults)
	{
		// Stored as given. Null means no verification has been recorded, which allSignaturesValid
		// reports as false.
		verificationResults = signerInfoVerificationResults;
  }

  /**
   * Indicates if all signatures, appearing at the SignedESSLayer are valid or not.
   *
   * @return true, if the signature(s) are valid, false otherwise.
   * @see #getSignerInfoVerificationResults(CertificateIdentifier)
   * @see #getSignerInfoVerificationResults()
   */
  public boolean allSignaturesValid()
  {
    // Without recorded results the answer is false. An empty, non-null array gives true, since no
    // status fails.
    boolean allValid = false;
    if(verificationResults != null)
    {
      for (int i = 0; i < verificationResults.length; i++)
      {
        // status 1 marks a valid signature
        if(verificationResults[i].getVerificationStatus() != 1)
        {
          // Stops at the first signature whose status is not 1.
          return allValid;
        }
      }

      allValid = true;
    }

    return allValid;
  }

  /**
   * Get the ESSSecurityLabel of this SignedContent.
   *
   * @return the ESSSecurityLabel of this SignedContent, or null, if no such ESSSecurityLabel
   *         exists.
   * @throws iaik.asn1.CodingException if the ESSSecurityLabel extracted from this object cannot be
   *                                   decoded.
   * @throws iaik.smime.ess.ESSException if the ESSSecurityLabel cannot be obtained.
   */
  public ESSSecurityLabel getESSSecurityLabel()
    throws CodingException, ESSException
  {
    // Read from the signed content on every call; nothing is cached in this layer.
    return ESSUtil.getESSSecurityLabel((SignedContent)content_);
  }

  /**
   * Get the EquivalentLabels of this SignedContent.
   *
   * @return the EquivalentLabels of this SignedContent, or null, if no such EquivalentLabels
   *         exists.
   * @throws iaik.asn1.CodingException if the EquivalentLabels extracted from this object cannot be
   *                                   decoded.
   * @throws iaik.smime.ess.ESSException if the EquivalentLabels cannot be obtained.
   */
  public EquivalentLabels getEquivalentLabels()
    throws CodingException, ESSException
  {
    // Read from the signed content on every call; nothing is cached in this layer.
    return ESSUtil.getEquivalentLabels((SignedContent)content_);
  }

  /**
   * Get the MLExpansionHistory of this layer.
   *
   * @return the MLExpansionHistory of this layer, or null, if none has been set.
   */
  public MLExpansionHistory getMLExpansionHistory()
  {
    return mlExpansionHistory;
  }

  /**
   * Get the ReceiptRequest of this layer.
   *
   * @return the ReceiptRequest of this layer, or null, if none has been set.
   */
  public ReceiptRequest getReceiptRequest()
  {
    return receiptRequest;
  }

  /**
   * Returns the SignerInfoVerificationResult if this layer contains a SignerInfo, identified by
   * the given identifier.
   *
   * @param signerID the identifier of the SignerInfo to return the verification result of.
   * @return the requested SignerInfoVerificationResult, or null if no such one is contained in
   *         this layer.
   */
  public SignerInfoVerificationResult getSignerInfoVerificationResults(
      CertificateIdentifier signerID)
  {
    if(verificationResults != null)
    {
      for (int i = 0; i < verificationResults.length; i++)
      {
        SignerInfoVerificationResult verificationResult = verificationResults[i];
        // The first result whose signer ID equals the given one wins. A result with a null signer
        // ID throws NullPointerException here.
        if(verificationResult.getSignerID().equals(signerID))
        {
          return verificationResult;
        }
      }
    }

    return null;
  }

  /**
   * Returns the SignerInfoVerificationResult of all contained SignerInfos.
   *
   * @return the SignerInfoVerificationResult(s) of all contained SignerInfos or an empty array, if
   *         unavailable.
   */
  public SignerInfoVerificationResult[] getSignerInfoVerificationResults()
  {
    // The stored array is returned itself, so changes by the caller reach this layer. When unset,
    // a new empty array is returned on each call.
    return verificationResults == null
        ? new SignerInfoVerificationResult[0]
        : verificationResults;
  }

  /**
   * Returns all SignerInfo(s) containing MLExpansionHistory information.
   *
   * @return SignerInfo(s) containing MLExpansionHistory information.
   */
  public SignerInfo[] getSignerInfosWithMLExpansionHistory()
  {
    if(signerInfosWithMLExpansionHistory == null)
    {
      // The null is replaced by an empty array once, so later calls return that same instance
      // until the setter runs again.
      signerInfosWithMLExpansionHistory = new SignerInfo[]{};
    }

    return signerInfosWithMLExpansionHistory;
  }

  /**
   * Returns all SignerInfo(s) containing ReceiptRequest information.
   *
   * @return SignerInfo(s) containing ReceiptRequest information.
   */
  public SignerInfo[] getSignerInfosWithReceiptRequest()
  {
    if(signerInfosWithReceiptRequest == null)
    {
      // The null is replaced by an empty array once, so later calls return that same instance
      // until the setter runs again.
      signerInfosWithReceiptRequest = new SignerInfo[]{};
    }

    return signerInfosWithReceiptRequest;
  }

  /**
   * Indicates if this layer is the outer layer.
   *
   * @return true, if this layer is the outer layer, false otherwise.
   */
  public boolean isOuterLayer()
  {
    return outerLayer;
  }

  /**
   * Sets if this layer is the outer layer or not.
   *
   * @param outerLayer true, if this layer is the outer layer, false otherwise.
   */
  public void setIsOuterLayer(boolean outerLayer)
  {
    // Only set from outside; nothing in this layer derives it from the content.
    this.outerLayer = outerLayer;
  }
}
