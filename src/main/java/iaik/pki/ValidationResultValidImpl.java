package iaik.pki;

import iaik.pki.pathvalidation.PolicyNode;
import iaik.pki.pathvalidation.ValidationResultValid;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A copy of a valid validation result that can still take revocation and additional infos after
 * validation.
 */
public class ValidationResultValidImpl implements ValidationResultValid {

  /**
   * public Key of the SubjectCertificate.
   */
  protected PublicKey   publicKey_;

  /**
   * the policyTree root node.
   */
  protected PolicyNode policyTree_;

  /**
   * the chaining mode used when chaining the certificates.
   */
  protected String      chainingMode_;

  /**
   * provides a description of the validation result.
   */ 
  protected String      validationResult_;

  /**
   * the certificate chain.
   */
  protected List        certChain_;

  /**
   * the revocation info list.
   */
  protected List revocationInfoList_ = new ArrayList();

  /**
   * the additional info List.
   */
  protected List additionalInfoList_;

  /**
   * Constructs validation result for a valid certificate. If the given validationResult
   * also contain additional infos, these are also included.
   * @param validationResult the validation result from the validation process
   * @param addInfos additional info resulting from later checks for example
   * from a revocation check.
   */
  public ValidationResultValidImpl(ValidationResultValid validationResult, List addInfos) {
    if (validationResult == null) {
      throw new NullPointerException("validation result must not be null");
    }
    publicKey_ = validationResult.getPublicKey();
    policyTree_ = validationResult.getPolicyTree();
    chainingMode_ = validationResult.getUsedChainingMode();
    certChain_ = validationResult.getCertificateChain();
    validationResult_ = validationResult.getValidationResult();
    // Infos already in the given result come first, then addInfos. Null or empty lists are
    // skipped.
    addRevocationInfos(validationResult.getRevocationInfoList());
    addAdditionalInfoList(validationResult.getAdditionalInfoList());
    addAdditionalInfoList(addInfos);
  }

  /**
   * Null entries are ignored. The list is created on first use, so it stays null until something
   * is added.
   */
  public void addAdditionalInfo(Object addInfo) {
    if (addInfo != null) {
      if (additionalInfoList_ == null) {
        additionalInfoList_ = new ArrayList();
      }
      additionalInfoList_.add(addInfo);
    }
  }

  public void addAdditionalInfoList(List addInfos) {
    if (addInfos != null && !addInfos.isEmpty()) {
      if (additionalInfoList_ == null) {
        additionalInfoList_ = new ArrayList();
      }
      additionalInfoList_.addAll(addInfos);
    }
  }

  public void addRevocationInfos(Collection revInfos) {
    if (revInfos != null) {
      revocationInfoList_.addAll(revInfos);
    }
  }

  /** 
   * {@inheritDoc}
   */
  public List getAdditionalInfoList() {
    // Returns a shared empty list rather than null. Otherwise it returns a read-only view, so
    // callers see later additions but cannot modify the list.
    if (additionalInfoList_ == null) {
      return Collections.EMPTY_LIST;
    }
    return Collections.unmodifiableList(additionalInfoList_);
  }

  /** 
   * {@inheritDoc}
   */
  public List getCertificateChain() {
    // Returned as held, without copying.
    return certChain_;
  }

  /** 
   * {@inheritDoc}
   */
  public PolicyNode getPolicyTree() {
    return policyTree_;
  }

  /** 
   * {@inheritDoc}
   */
  public PublicKey getPublicKey() {
    return publicKey_;
  }

  /** 
   * {@inheritDoc}
   */
  public List getRevocationInfoList() {
    // revocationInfoList_ is created with the object and never set to null, so a view is always
    // available.
    return Collections.unmodifiableList(revocationInfoList_);
  }

  /** 
   * {@inheritDoc}
   */
  public String getUsedChainingMode() {
    return chainingMode_;
  }

  /** 
   * {@inheritDoc}
   */
  public String getValidationResult() {
    return validationResult_;
  }
}
