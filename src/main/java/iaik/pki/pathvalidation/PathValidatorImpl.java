/*
 * Validates a certificate path held as a list of CertInfo entries, with the end entity at index 0
 * and the trust anchor at the last index. The path is walked from the anchor down to index 0.
 * configure must be called exactly once before validateChain, and a status checker must be set
 * when the profile asks for revocation checking. setupChain initialises the per-path counters,
 * policy tree and name-constraint trees. The main loop then checks each certificate's validity
 * date, its link to the issuer, its revocation status and its extensions. ExtensionHandler reads
 * and changes that shared state through the ValidationStatus getters and setters. Every outcome is
 * a ValidationResultImpl: VALID carries the final working key and policy tree, and INVALID carries
 * a failed reason, an index and the revocation infos gathered so far.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.RevocationTrustProfileImpl;
import iaik.pki.revocation.CertificateStatusChecker;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.Constants;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/* 
 Validates a chain of CertInfo objects, ordered from the end entity certificate to the trust anchor,
 and holds the validation state that is read and updated by the extension handlers.
*/

class PathValidatorImpl implements ValidationStatus, Validator {

  /**
   * Name of a system property. When its value equals "true" (case ignored), a one-entry chain
   * whose certificate is outside its validity period is reported INVALID. With any other value, or
   * when the property is absent, such a certificate is still accepted.
   */
  public static final String CHECK_ONE_CERT_CHAIN_VALIDITY_KEY = "iaik.pki.pathvalidation.CheckOneCertChainValidity";

  protected static Log LOG = LogFactory.getLog("pki");

  /**
   * Path length from the current certificate's BasicConstraints. It is reset to -1 before each
   * certificate and stays -1 when the cA flag is false, the extension is absent or the extension
   * cannot be parsed.
   */
  protected int pathLenConstraint;

  /**
   * Policy counter: set to 0 when the profile demands an explicit policy from the start, otherwise
   * to chain length plus one. It is decremented for each non-self-issued certificate below the
   * anchor. At wrap-up a value of 0 combined with a null policy tree fails validation.
   */
  protected int requireExplicitPolicy;

  /**
   * Created fresh by setupChain only when name-constraint processing is on. Extension handlers
   * replace it through setPermtittedSubtrees.
   */
  protected PermittedSubtrees permittedSubtrees;

  /**
   * The list being validated. isLastCertificate compares certificateIndex against its size.
   */
  protected List certPath;

  /**
   * cA flag of the current certificate's BasicConstraints. It is reset to false before each
   * certificate, so a value never carries over from the issuer.
   */
  protected boolean caBooleanSet;

  /**
   * Same initialisation rule as requireExplicitPolicy, based on getInitialAnyPolicyInhibit. It is
   * decremented only for non-self-issued intermediate certificates.
   */
  protected int inhibitAnyPolicy;

  /**
   * Null until configure succeeds. validateChain refuses to run while it is null.
   */
  protected ValidationConfiguration configuration;

  /**
   * Used for every revocation lookup. When the profile enables revocation checking it must be set
   * before validateChain; otherwise the lookup throws, and the surrounding catch turns that into a
   * ValidationException.
   */
  protected CertificateStatusChecker statusChecker;

  protected ExcludedSubtrees excludedSubtrees;

  /**
   * Root of the valid policy tree. It is null when policy processing is off or after
   * clearPolicyTree, and it is frozen before a VALID result returns it.
   */
  protected PolicyNodeImpl policyTree;

  /**
   * Same initialisation rule as requireExplicitPolicy, based on getInitialPolicyMappingInhibit.
   */
  protected int inhibitPolicyMapping;

  /**
   * Starts at chain size minus one and drops by one for each non-self-issued intermediate; a
   * negative value fails the path. Example: with 4 entries it starts at 3, and the intermediates
   * at indexes 2 and 1 take it to 2 and then 1. setMaxPathLength can replace the value between
   * steps.
   */
  protected int maxPathLength;

  /**
   * Set to 0 by setupChain and incremented once per processed certificate. It is 1 for the entry
   * just below the anchor and reaches size minus one at the end entity.
   */
  protected int certificateIndex;

  protected ValidationProfile profile;

  /**
   * Creates a validator for the given validation profile.
   */

  public PathValidatorImpl(ValidationProfile profile)
  {
    // The initial policy set must be non-null as well, because the wrap-up step calls isEmpty and
    // contains on it without a check.
    if (profile == null) {
      throw new NullPointerException("null profile not allowed");
    }
    if (profile.getInitialPolicySet() == null) {
      throw new NullPointerException("Initial policy set mustn't be null");
    }
    this.profile = profile;
  }

  /**
   * Counts down but never below zero. Example: 3 gives 2, and 0 stays 0. A negative input is
   * returned unchanged.
   */
  protected static int decrementCounter(int counter)
  {
    if (counter > 0) {
      counter--;
    }
    return counter;
  }

  /**
   * Maps the outcome of checkValidity to a code that callers branch on: 0 for valid at the given
   * time, 1 for not yet valid, -1 for expired.
   */
  protected int checkCertificateValidity(X509Certificate cert, Date when, TransactionId transactionId)
  {
    int certStatus;

    try {
      LOG.debug(transactionId, "Checking certificate validity at " + when, null);
      cert.checkValidity(when);

      certStatus = 0;
    } catch (CertificateNotYetValidException e) {
      LOG.debug(transactionId, "Certificate not yet valid ", null);

      certStatus = 1;
    } catch (CertificateExpiredException e) {
      LOG.debug(transactionId, "Certificate expired", null);

      certStatus = -1;
    }
    return certStatus;
  }

  /**
   * Uses the notBefore date as the moment of issuance. In "chain" mode an issuer must have been
   * valid at this date of the certificate it signed.
   */
  protected Date getIssuingDate(X509Certificate cert, TransactionId transactionId)
  {
    LOG.debug(transactionId, "Getting issuing date for cert " + cert.getSubjectDN(), null);

    return cert.getNotBefore();
  }

  /**
   * Returns list with certificates from list with CertInfoObjects 
   */

  protected List getCertificates(List certificates, TransactionId transactionID)
  {
    // A null input yields an empty list. An entry whose certificate cannot be loaded is logged and
    // skipped, so the result can be shorter than the input and positions may then not line up with
    // the chain.
    List resultList;

    if (certificates != null) {
      resultList = new ArrayList();
      ListIterator iterator = certificates.listIterator();
      while (iterator.hasNext()) {
        CertInfo certInfo = (CertInfo) iterator.next();
        try {
          resultList.add(certInfo.getCertificate(transactionID));
        } catch (CertInfoStoreException e) {
          LOG.error(transactionID, "Cannot get certificate out of certinfo", e);
        }
      }
    } else {
      resultList = new ArrayList();
    }

    return resultList;
  }

  /**
   * Configures the validator. A validator can be configured only once.
   */
  protected synchronized void configure(ValidationConfiguration configuration, TransactionId transactionId)
      throws ValidationException
  {
    // The method is synchronized, so with concurrent calls exactly one configuration is stored and
    // every later call gets a ValidationException.
    if (configuration == null) {
      throw new NullPointerException("Valdiation configuration must not be null.");
    }

    if (this.configuration == null) {
      this.configuration = configuration;
      LOG.debug(transactionId, "Validator successfully configured.", null);
    } else {
      LOG.error(transactionId, "Validator is already configured.", null);

      throw new ValidationException("Validator is already configured.", null, getClass().getName() + ":7");
    }
  }

  //------------------------------------------------------------------------------------------------------------------------------------------
  // Processes extensions
  //------------------------------------------------------------------------------------------------------------------------------------------
  protected boolean processExtension(ObjectID oid, X509Certificate cert, Set criticalOIDs, TransactionId transactionId)
      throws ValidationException
  {

    // The OID is removed even when its handler fails. This keeps the generic loop over leftover
    // OIDs from handling the same extension a second time.
    String idString = oid.getID();
    boolean success = ExtensionHandler.handleExtension(idString, this, cert, transactionId);
    criticalOIDs.remove(idString);
    return success; // if handleExtension wasn't sucessfull, fail
  }

  /**
   * Verifies that issuer signed subject and records the outcome in the issuer's status. Statuses:
   * -1 is a rejected link and returns false at once; 3 is an already verified link and returns
   * true without any work; 0 runs the name check first. The local copy of the status is read once,
   * so an issuer moved from 0 to 1 here still goes through the key identifier check. Only status 2
   * skips that check.
   */
  protected boolean verifyChainLink(CertInfo subject, boolean selfIssued, CertIssuer issuer, PublicKey subjectKey,
      TransactionId transactionId) throws ValidationException
  {
    boolean success = false;

    // issuer status: -1 = invalid link, 0 = not yet checked, 3 = link already verified
    int issuerStatus = issuer.getStatus();

    // A link rejected earlier is not retried. The method falls through and returns false.
    if (issuerStatus == -1) {
      success = false;
    } else if (issuerStatus == 3) {
      return true;
    } else {
      try {
        X509Certificate subjectCert = subject.getCertificate(transactionId);
        X509Certificate issuerCert = issuer.getCertificate(transactionId);

        // check if the subject DN of the issuers certificate matches the issuer DN of subject certificate.
        if (issuerStatus == 0) {
          try {
            // When the names fail to chain, the issuer is marked -1 so later calls fail fast.
            if (CertUtil.checkPKIXChainNaming(issuerCert, subjectCert)) {
              issuer.setStatus(1);
            } else {
              issuer.setStatus(-1);

              LOG.debug(transactionId,
                  "Chaining invalid, issuerDN of subject cert does not match subjectDN of issuer cert.", null);
              return false;
            }
          } catch (UtilsException ex) {
            throw new ValidationException("Error comparing certificate names.", ex,
                (getClass().getName() + ":"));
          }
        }

        // Key identifier rules: an absent AuthorityKeyIdentifier is accepted only for a
        // self-issued subject. A keyIdentifier must equal the issuer's SubjectKeyIdentifier bytes.
        // Without a keyIdentifier, exactly one directory name plus a serial number must match the
        // issuer certificate.
        if (issuerStatus != 2) {
          // check for key identifiers
          LOG.debug(transactionId, "Checking key id.", null);
          try {
            AuthorityKeyIdentifier AKIext = (AuthorityKeyIdentifier) subjectCert.getExtension(AuthorityKeyIdentifier.oid);
            if (AKIext == null) {
              if (!selfIssued) {
                issuer.setStatus(-1);

                LOG.debug(transactionId, "Cert chaining invalid, no AuthorityKeyidentifier included.", null);
                return false;
              }
            } else {
              byte[] keyID = AKIext.getKeyIdentifier();
              if (keyID == null) {
                // Only directory names are taken from authorityCertIssuer. When that field is
                // absent the array stays null and the link is rejected below.
                GeneralName[] authorityNames = AKIext.getAuthorityCertIssuer() == null ? null : AKIext
                    .getAuthorityCertIssuer().getNames(GeneralName.directoryName);
                if (authorityNames == null) {
                  LOG.debug(transactionId,
                      "Neither a KeyIdentifier nor a AuthorityCertIssuer included in AuthorityKeyIdentifier extension.",
                      null);

                  issuer.setStatus(-1);
                  return false;
                }

                if (authorityNames.length != 1) {
                  LOG.debug(transactionId, "More than one Directory Name included"
                      + " in AuthorityCertIssuer of AuthorityKeyIdentifier extension.", null);

                  issuer.setStatus(-1);
                  return false;
                }

                try {
                  Name authorityCertIssuer = (Name) authorityNames[0].getName();

                  // Both names are normalised before comparison. The AKI name is compared against
                  // the issuer DN of the issuer certificate.
                  if (NameUtils.getNormalizedName(authorityCertIssuer).equals(
                      NameUtils.getNormalizedName((Name) issuerCert.getIssuerDN()))) {
                    BigInteger serialNumber = AKIext.getAuthorityCertSerialNumber();
                    if (serialNumber == null) {
                      LOG.debug(transactionId, "AuthorityCertIssuer but no AuthorityCertSerialNumber"
                          + " included in AuthorityKeyIdentifier extension.", null);

                      issuer.setStatus(-1);
                      return false;
                    }

                    if (serialNumber.equals(issuerCert.getSerialNumber())) {
                      LOG.debug(transactionId, "AuthorityCertIssuer and AuthorityCertSerialNumber"
                          + " in AuthorityKeyIdentifier of certificate"
                          + " match SubjectDN and serial number of issuer certificate.", null);
                    } else {
                      LOG.debug(transactionId, "AuthorityCertSerialNumber in AuthorityKeyIdentifier of"
                          + " certificate does not match serial number of issuer certificate.", null);

                      issuer.setStatus(-1);
                      return false;
                    }
                  } else {
                    LOG.debug(transactionId, "AuthorityCertIssuer in AuthorityKeyIdentifier of certificate"
                        + " does not match IssuerDN of issuer certificate.", null);

                    issuer.setStatus(-1);
                    return false;
                  }
                } catch (ClassCastException ccex) {
                  LOG.debug(transactionId, "AuthorityCertIssuer in AuthorityKeyIdentifier extension is"
                      + " not a Directory Name.", null);

                  issuer.setStatus(-1);
                  return false;
                } catch (UtilsException ueex) {
                  LOG.debug(transactionId, "Could not compare AuthorityCertIssuer in AuthorityKeyIdentifier"
                      + " extension of certificate"
                      + " with SubjectDN of issuer certificate.", null);

                  issuer.setStatus(-1);
                  return false;
                }
              } else {
                SubjectKeyIdentifier issuerSKI = (SubjectKeyIdentifier) issuerCert
                    .getExtension(SubjectKeyIdentifier.oid);
                if (issuerSKI == null) {
                  LOG.debug(transactionId,
                      "Could not compare key identifiers. No SubjectKeyidentifier included in issuer certificate.",
                      null);

                  issuer.setStatus(-1);
                  return false;
                }

                if (!Arrays.equals(keyID, issuerSKI.get())) {
                  issuer.setStatus(-1);

                  LOG.debug(transactionId, "Cert chaining invalid, key identifiers don't match.", null);
                  return false;
                }
              }
            }
          } catch (X509ExtensionInitException e) {
            // When the extensions cannot be parsed, the error is logged and the key identifier
            // check ends without rejecting the link. Control continues to the signature check.
            LOG.info(transactionId, "CertIssuer: exception parsing extensions", e);
          }
        }

        try {
          // The caller's key, normally the resolved working key, takes precedence over the key in
          // the issuer certificate. The issuer certificate's own key is used only when null is
          // passed.
          PublicKey verifyKey = issuerCert.getPublicKey();
          if (subjectKey != null) {
            verifyKey = subjectKey;
          }
          subjectCert.verify(verifyKey);

          // Reject the link if two different certificates in the path carry the same signature value.
          if ((CryptoUtils.compareBlock(subjectCert.getSignature(), issuerCert.getSignature()) == -1)
              && (!issuerCert.equals(subjectCert))) {
            LOG.info(transactionId, "Found two different certificates in the path with the same signature.", null);
            success = false;
          } else {
            LOG.debug(transactionId, "Signature successfully verified.", null);

            // Marking the issuer 3 lets later calls for the same issuer object, for example from
            // verifyChainFrom, return true at once. addIssuer records the verified issuer on the
            // subject.
            issuer.setStatus(3);
            subject.addIssuer(issuer, transactionId);

            success = true; // link is verified.
          } // if - else
        } catch (Exception ex) {
          // Any failure during verify, including a bad key type or signature encoding, rejects the
          // link permanently by setting status -1.
          LOG.debug(transactionId, "Signature verification failed.", ex);

          issuer.setStatus(-1);
          success = false;
        }
      } catch (CertInfoStoreException e) {
        LOG.error(transactionId, "Can't get certificate", e);

        success = false;
      }
    }
    return success;
  }

  //--------------------------------------------------------------------------------------------------------------------------------------
  // verify the chain up to the given point again.
  //--------------------------------------------------------------------------------------------------------------------------------------

  protected boolean verifyChainFrom(List chain, int laterIndex, PublicKey trustAnchorKey, TransactionId transactionId)
      throws ValidationException, CertInfoStoreException
  {
    boolean verificationResult;

    // The iterator starts just after laterIndex, so the first previous() returns the entry at
    // laterIndex, which acts as the first issuer. Entries must implement CertIssuer as well as
    // CertInfo. Example: with 4 entries and laterIndex 2, the links 2→1 and 1→0 are verified.
    ListIterator iterator = chain.listIterator(laterIndex + 1);
    CertIssuer issuer = (CertIssuer) iterator.previous();
    // The caller passes the working key already derived for the entry at laterIndex, so the first
    // link is checked with that key rather than with the issuer certificate's own key.
    PublicKey workingKey = trustAnchorKey;

    while (true) {
      if (iterator.hasPrevious()) {
        CertInfo subject = (CertInfo) iterator.previous();
        if (!verifyChainLink(subject, subject.isSelfIssued(), issuer, workingKey, transactionId)) {
          verificationResult = false;
          break;
        }

        PublicKey subjectKey = subject.getCertificate(transactionId).getPublicKey();
        // The key chain is continued in the same way as in validateChain, so later links are
        // verified with the same kind of working key.
        workingKey = KeyHandler.resolveWorkingKey(subjectKey, workingKey, transactionId);

        if (!iterator.hasPrevious()) {
          verificationResult = true;
          break;
        }
        issuer = (CertIssuer) subject;
      } else {
        // No entry lies below laterIndex (laterIndex 0), so there is nothing to verify and the
        // result is true.
        verificationResult = true;
        break;
      }
    }
    return verificationResult;
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------
  // initial setup
  //---------------------------------------------------------------------------------------------------------------------------------------------

  protected void setupChain(List chain, TransactionId transactionID) throws ValidationException
  {

    // A null chain throws NullPointerException; an empty chain throws ValidationException with
    // code 1.
    if (chain == null) {
      throw new NullPointerException("Can't validate null certpath");
    } else if (chain.size() == 0) {
      LOG.error(transactionID, "Certificate chain must at least contain one cert", null);

      throw new ValidationException("Can't validate empty chain", null, getClass().getName() + ":1");
    }

    certPath = chain;

    // A one-entry chain keeps only certPath. The counters, trees and certificateIndex are left
    // untouched because that path returns before the main loop.
    if (chain.size() > 1) {
      certificateIndex = 0;

      int chainSize = chain.size();
      int chainLength = chainSize - 1;

      if (profile.getPolicyProcessing()) {
        policyTree = new PolicyNodeImpl();
        // Example: 4 entries give chainLength 3, so an uninhibited counter starts at 4 and an
        // inhibited one at 0. An inhibited counter is therefore in force from the first
        // certificate below the anchor.
        inhibitAnyPolicy = profile.getInitialAnyPolicyInhibit() ? 0 : (chainLength + 1);
        inhibitPolicyMapping = profile.getInitialPolicyMappingInhibit() ? 0 : (chainLength + 1);
        requireExplicitPolicy = profile.getInitialExplicitPolicy() ? 0 : (chainLength + 1);

        if (LOG.isDebugEnabled()) {
          StringBuffer message = new StringBuffer();
          message.append("inhibitAnyPolicy = ").append(inhibitAnyPolicy).append(Constants.LINE_SEPARATOR);
          message.append("inhibitPolicyMapping = ").append(inhibitPolicyMapping).append(Constants.LINE_SEPARATOR);
          message.append("requireExplicitPolicy = ").append(requireExplicitPolicy);
          LOG.debug(transactionID, message.toString(), null);
        }
      } else {
        policyTree = null;
      }

      // When name-constraint processing is off, these fields keep whatever value they already had.
      if (profile.getNameConstraintsProcessing()) {
        permittedSubtrees = new PermittedSubtrees();
        excludedSubtrees = new ExcludedSubtrees();
      }

      // Every non-self-issued intermediate consumes one unit of this value. The end entity does
      // not.
      maxPathLength = chainLength; // initialize
    }
  }

  @Override
  public void clearPolicyTree()
  {
    policyTree = null;
  }

  @Override
  public int getCertificateIndex()
  {
    return certificateIndex;
  }

  @Override
  public ExcludedSubtrees getExcludedSubtrees()
  {
    return excludedSubtrees;
  }

  @Override
  public int getInhibitAnyPolicy()
  {
    return inhibitAnyPolicy;
  }

  @Override
  public int getInhibitPolicyMapping()
  {
    return inhibitPolicyMapping;
  }

  @Override
  public int getMaxPathLength()
  {
    return maxPathLength;
  }

  @Override
  public int getPathLenConstraint()
  {
    return pathLenConstraint;
  }

  @Override
  public PermittedSubtrees getPermittedSubtrees()
  {
    return permittedSubtrees;
  }

  @Override
  public PolicyNode getPolicyTree()
  {
    return policyTree;
  }

  @Override
  public int getRequireExplicitPolicy()
  {
    return requireExplicitPolicy;
  }

  @Override
  public boolean isCaBooleanSet()
  {
    return caBooleanSet;
  }

  @Override
  public boolean isLastCertificate()
  {
    // True only while the entry at index 0 is processed. Example: with 3 entries, certificateIndex
    // goes 1 then 2, and 2 equals size minus one at the end entity.
    return certificateIndex == certPath.size() - 1;
  }

  @Override
  public void setCertificateStatusChecker(CertificateStatusChecker statusChecker)
  {
    // Null is rejected here because the revocation step dereferences the checker without a check.
    if (statusChecker == null) {
      throw new NullPointerException("Staus checker must not be set to null");
    }

    this.statusChecker = statusChecker;
  }

  @Override
  public void setExcludedSubtrees(ExcludedSubtrees excludedSubtrees)
  {
    this.excludedSubtrees = excludedSubtrees;
  }

  @Override
  public void setInhibitAnyPolicy(int inhibitAnyPolicy)
  {
    this.inhibitAnyPolicy = inhibitAnyPolicy;
  }

  @Override
  public void setInhibitPolicyMapping(int inhibitPolicyMapping)
  {
    this.inhibitPolicyMapping = inhibitPolicyMapping;
  }

  @Override
  public void setMaxPathLength(int maxPathLength)
  {
    this.maxPathLength = maxPathLength;
  }

  @Override
  public void setPermtittedSubtrees(PermittedSubtrees permittedSubtrees)
  {
    this.permittedSubtrees = permittedSubtrees;
  }

  @Override
  public void setRequireExplicitPolicy(int requireExplicitPolicy)
  {
    this.requireExplicitPolicy = requireExplicitPolicy;
  }

  @Override
  public ValidationResult validateChain(List chain, Date validationDate, PKIModule pkiModule,
      RevocationProfile revocationProfile, SupplementalRevocationSources suppResSources, boolean checkNoCheck,
      TransactionId transactionId) throws PKIException
  {
    // configure must have succeeded before any chain can be validated; this is reported with code
    // 2.
    if (configuration == null) {
      LOG.error(transactionId, "Validator not yet configured", null);

      throw new ValidationException("Validator not yet configured", null, getClass().getName() + ":2");
    }

    // Chain checks run before the date check, so a null or empty chain is reported first.
    setupChain(chain, transactionId);

    if (validationDate == null) {
      throw new ValidationException("Profile returned null as validation date", null, getClass().getName() + ":3");
    }

    LOG.debug(transactionId, "Validation date: " + validationDate, null);

    // A lone entry is treated as the trust anchor. No link, revocation or extension checks take
    // place, only a validity check at validationDate.
    if (chain.size() == 1) { // only one element in the chain
      CertInfo trustAnchor = (CertInfo) chain.get(0);
      X509Certificate trustAnchorCert = trustAnchor.getCertificate(transactionId);

      String chainingMode = configuration.getChainingMode(trustAnchorCert);

      LOG.info(transactionId, "Only one element (\"" + trustAnchorCert.getSubjectDN() + "\") in the chain.", null);

      if (profile.getRevocationChecking()) {
        LOG.info(transactionId, "Don't perform revocation checking for trust anchor", null);
      }

      int certificateStatus = checkCertificateValidity(trustAnchorCert, validationDate, transactionId);

      ValidationResultImpl basicValidationResult;
      String excOneCertChainValidity = System.getProperty(CHECK_ONE_CERT_CHAIN_VALIDITY_KEY);

      // The result is VALID when the property is absent, when it is not "true", or when the
      // certificate is valid at validationDate. Example: property "TRUE" with an expired
      // certificate gives status -1, so the result is INVALID with CERTIFICATE EXPIRED.
      if (excOneCertChainValidity == null || !excOneCertChainValidity.equalsIgnoreCase("true")
          || certificateStatus == 0) {

        if (certificateStatus != 0) {
          if (certificateStatus == -1) {
            LOG.warn(transactionId, "Certificate not valid (expired) at " + validationDate
                + ". Accepting anyway, because it is a trust anchor.", null);
          } else {
            LOG.warn(transactionId, "Certificate not yet valid at " + validationDate
                + ". Accepting anyway, because it is a trust anchor.", null);
          }
        }

        PublicKey publicKey = trustAnchor.getCertificate(transactionId).getPublicKey();
        // The trust anchor's own key is returned as the result key, and the policy tree is null.
        basicValidationResult = new ValidationResultImpl("VALID", publicKey, null, chainingMode,
            getCertificates(chain, transactionId));

      } else {
        LOG.info(transactionId, "certificate not valid at " + validationDate, null);

        basicValidationResult = new ValidationResultImpl("INVALID", trustAnchor.getCertificate(transactionId)
            .getPublicKey(), null, chainingMode, getCertificates(chain, transactionId));

        if (certificateStatus == -1) {
          basicValidationResult.setFailedReason("CERTIFICATE EXPIRED");
        } else {
          basicValidationResult.setFailedReason("CERTIFICATE NOT YET VALID");
        }
      }
      return basicValidationResult;
    }

    // Position of the trust anchor. The iterator below is placed after it so that the first
    // previous() returns the anchor.
    int onePos = chain.size() - 1;

    LOG.debug(transactionId, "chain.size(): " + chain.size(), null);

    ListIterator iterator = chain.listIterator(onePos + 1);

    // get trust anchor
    CertInfo trustAnchor = (CertInfo) iterator.previous();
    if (LOG.isDebugEnabled()) {
      LOG.debug(transactionId, "trust anchor " + trustAnchor.getCertificate(transactionId), null);
    }

    X509Certificate trustAnchorCert = trustAnchor.getCertificate(transactionId);

    // get the chaining mode from the trust anchor
    String chainingMode = configuration.getChainingMode(trustAnchorCert);

    // The chaining mode comes from the configuration for this anchor. Any value outside
    // ChainingModes.ALL aborts with code 4.
    if (!ChainingModes.ALL.contains(chainingMode)) {
      throw new ValidationException("Invalid chaining mode: " + chainingMode, null, getClass().getName() + ":4");
    }

    LOG.debug(transactionId, "Using chaining mode: " + chainingMode, null);

    int certificateStatus;
    Date validatedDate; // <-- date used when checking a certificate
    // In "chain" mode the anchor is checked at the notBefore date of the entry just below it
    // rather than at validationDate. The following next() steps back, so the main loop's first
    // previous() returns that same entry again.
    if (chainingMode.equals("chain") && iterator.hasPrevious()) {
      // The trust anchor must have been valid when the next certificate was issued
      CertInfo ta = (CertInfo) iterator.previous();
      X509Certificate nc = ta.getCertificate(transactionId);

      validatedDate = getIssuingDate(nc, transactionId);
      certificateStatus = checkCertificateValidity(trustAnchorCert, validatedDate, transactionId);

      if (certificateStatus != 0) {
        LOG.info(transactionId, "TrustAnchor not valid at " + validatedDate, null);

        ValidationResultImpl nonValidatingTrustAnchorResult = new ValidationResultImpl("INVALID", null, null,
            chainingMode, getCertificates(chain, transactionId));

        // A failing anchor is reported at onePos, the anchor's own position.
        nonValidatingTrustAnchorResult.setIndex(onePos);

        if (certificateStatus == -1) {
          nonValidatingTrustAnchorResult.setFailedReason("CERTIFICATE EXPIRED");
        } else {
          nonValidatingTrustAnchorResult.setFailedReason("CERTIFICATE NOT YET VALID");
        }
        return nonValidatingTrustAnchorResult;
      }
      ta = (CertInfo) iterator.next(); // skip trust anchor once again
    } else { // other chaining modes validate at validationDate
      validatedDate = validationDate;
    }

    // The first working key comes from the trust anchor and the configuration through KeyHandler.
    // Every later key is derived from it.
    PublicKey workingKey = KeyHandler.resolveTrustAnchorKey(trustAnchorCert, configuration, transactionId);

    List collectedRevocationInfos = new ArrayList();

    // A revocation info for the anchor, built from an empty list, is collected only when the
    // factory returns one. It is attached to every result that carries revocation infos.
    if (RevocationFactory.getInstance(transactionId).createRevocationInfo(trustAnchorCert, Collections.EMPTY_LIST) != null) {
      collectedRevocationInfos.add(RevocationFactory.getInstance(transactionId).createRevocationInfo(trustAnchorCert,
          Collections.EMPTY_LIST));
    }

    CertInfo issuer = trustAnchor;

    // certIndex is decremented before use, so it is always the subject's list position plus one,
    // which is the position of its issuer. Example: with 3 entries, chain[1] gets 2 and chain[0]
    // gets 1. The value is stored with setIndex in failure results.
    int certIndex = chain.size();

    while (iterator.hasPrevious()) {
      CertInfo subject = (CertInfo) iterator.previous();
      certificateIndex++;
      certIndex--;

      X509Certificate subjectCert = subject.getCertificate(transactionId);
      if (LOG.isDebugEnabled()) {
        LOG.debug(transactionId, "current certificate: " + subjectCert, null);
      }

      boolean isSelfIssued = subject.isSelfIssued();
      LOG.debug(transactionId, "selfIssued: " + isSelfIssued, null);

      if (chainingMode.equals("chain")) {
        // previous() followed by next() peeks at the entry below without moving the loop. Example
        // in "chain" mode with 3 entries: chain[1] is checked at chain[0]'s notBefore, and
        // chain[0] at validationDate.
        if (iterator.hasPrevious()) {
          CertInfo issuerCertInfo = (CertInfo) iterator.previous();
          validatedDate = getIssuingDate(issuerCertInfo.getCertificate(transactionId), transactionId);
          iterator.next();
        } else {
          validatedDate = validationDate;
        }
      } else { // other chaining modes validate at validationDate
        validatedDate = validationDate;
      }

      certificateStatus = checkCertificateValidity(subjectCert, validatedDate, transactionId);

      // An INVALID result for a date failure carries the subject's public key, unlike the other
      // failure results, which carry null.
      if (certificateStatus != 0) {
        // Cert is either not yet valid or has expired
        ValidationResultImpl invalidResult = new ValidationResultImpl("INVALID", subject.getCertificate(transactionId)
            .getPublicKey(), null, chainingMode, getCertificates(chain, transactionId));

        if (certificateStatus == 1) {
          LOG.warn(transactionId, "Certificate not yet valid", null);
          invalidResult.setFailedReason("CERTIFICATE NOT YET VALID");
        }

        if (certificateStatus == -1) {
          LOG.warn(transactionId, "Certificate expired", null);
          invalidResult.setFailedReason("CERTIFICATE EXPIRED");
        }
        invalidResult.setIndex(certIndex);
        invalidResult.addRevocationInfo(collectedRevocationInfos);
        return invalidResult;
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug(transactionId, "verifying the signature with the issuer: " + issuer.getCertificate(transactionId), null);
      }

      // The working key is passed in, so the signature is checked against it rather than against
      // the issuer certificate's key.
      if (!verifyChainLink(subject, isSelfIssued, (CertIssuer) issuer, workingKey, transactionId)) {
        LOG.info(transactionId, "Signature error: chain invalid.", null);

        ValidationResultImpl invalidResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
            getCertificates(chain, transactionId));

        invalidResult.setIndex(certIndex);
        invalidResult.setFailedReason("CHAINING");
        invalidResult.addRevocationInfo(collectedRevocationInfos);
        return invalidResult;
      }

      // Both values are reset before the subject's BasicConstraints is read, so nothing leaks from
      // the previous certificate. A parse failure is treated like an absent extension.
      caBooleanSet = false;
      pathLenConstraint = -1;
      try {
        BasicConstraints bc = (BasicConstraints) subjectCert
            .getExtension(ObjectID.getObjectID(BasicConstraints.oid.getID()));
        if (bc != null) {
          caBooleanSet = bc.ca();
          if (caBooleanSet) {
            pathLenConstraint = bc.getPathLenConstraint();
          }
        }
      } catch (X509ExtensionInitException e) {
        caBooleanSet = false;
        pathLenConstraint = -1;
      }

      if (this.profile.getRevocationChecking()) {
        // With checkNoCheck set, only the end entity (nothing left to iterate) skips the status
        // lookup. Intermediates are always checked.
        if (checkNoCheck && !iterator.hasPrevious()) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(transactionId, "Do not check status of certificate - \"NoCheck\" extension is included.", null);
          }
        } else {
          // Revocation Checking
          try {
            // The working key has not yet been updated for the subject at this point, so the
            // lookup uses the issuer's key and the issuer certificate.
            RevocationTrustProfileImpl revTrustProfile = new RevocationTrustProfileImpl(issuer, workingKey,
                pkiModule);

            RevocationStatus revocationStatus = statusChecker.getCertificateStatus(subjectCert, caBooleanSet, issuer
                .getCertificate(transactionId), workingKey, validatedDate, chainingMode, suppResSources,
                revTrustProfile, revocationProfile, transactionId);

            Collection revocationInfoList = revocationStatus.getRevocationInfoList();
            if (revocationInfoList != null) {
              Iterator infos = revocationInfoList.iterator();
              while (infos.hasNext()) {
                RevocationInfo info = (RevocationInfo) infos.next();
                // New infos are appended only when contains (equals) finds no match. Shared
                // sources found for several certificates are therefore listed once, in the order
                // they were first seen.
                if (!collectedRevocationInfos.contains(info)) {
                  collectedRevocationInfos.add(info);
                }
              }
            }

            if (LOG.isDebugEnabled()) {
              LOG.debug(transactionId, "Certificate status: " + revocationStatus, null);
            }

            // Any status code other than "Valid", including an unknown status, fails the path.
            if (!revocationStatus.getStatusCode().equals("Valid")) {
              LOG.info(transactionId, "Certificate revocation check failed "
                  + revocationStatus.getStatusCode(), null);

              ValidationResultImpl validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                  getCertificates(chain, transactionId));

              validationResult.setIndex(certIndex);
              // Before reporting REVOCATION, the links from the issuer at certIndex down to index
              // 0 are verified. If any link fails, CHAINING is reported instead, and the
              // revocation status is attached only for REVOCATION.
              if (verifyChainFrom(chain, certIndex, workingKey, transactionId)) {
                validationResult.setFailedReason("REVOCATION");
                validationResult.setCertificateStatus(revocationStatus);
              } else {
                validationResult.setFailedReason("CHAINING");
              }
              validationResult.addRevocationInfo(collectedRevocationInfos);
              return validationResult;
            }
          } catch (Exception ex) {
            LOG.info(transactionId, "Certificate status checking failed", ex);

            throw new ValidationException("Certificate status checking failed", ex, getClass().getName() + ":5");
          }
        }
      }

      PublicKey subjectKey = subject.getCertificate(transactionId).getPublicKey();
      if (LOG.isDebugEnabled()) {
        LOG.debug(transactionId, "new working key: " + subjectKey.toString(), null);
      }

      // The working key is updated only after the revocation step, because that step needs the
      // issuer's key. The subject then becomes the issuer for the next iteration.
      workingKey = KeyHandler.resolveWorkingKey(subjectKey, workingKey, transactionId);
      // the current certificate is the issuer of the next one
      issuer = subject;

      LOG.debug(transactionId, "checking extensions", null);

      // Despite its name, this set collects both critical and non-critical OIDs. Each
      // processExtension call removes its OID, and whatever remains after the fixed steps goes to
      // ExtensionHandler one by one.
      Set criticalOIDs = new HashSet();
      Set critExtSet = subjectCert.getCriticalExtensionOIDs();
      if (critExtSet != null) {
        criticalOIDs.addAll(critExtSet);
        LOG.debug(transactionId, critExtSet.size() + " critical extensions found", null);
      } else {
        LOG.debug(transactionId, "no critical extensions found", null);
      }

      Set nonCriticalExtensionOIDs = subjectCert.getNonCriticalExtensionOIDs();
      if (nonCriticalExtensionOIDs != null) {
        criticalOIDs.addAll(nonCriticalExtensionOIDs);
        LOG.debug(transactionId, nonCriticalExtensionOIDs.size() + " non critical extensions found", null);
      } else {
        LOG.debug(transactionId, "no non critical extensions found", null);
      }

      LOG.debug(transactionId, "handling extensions", null);

      boolean handlingSuccessfull = true;

      if (this.profile.getNameConstraintsProcessing()) {
        // Self-issued intermediate certificates skip the subject alternative name processing.
        if (!isSelfIssued || !iterator.hasPrevious()) {
          if (!processExtension(SubjectAltName.oid, subjectCert, criticalOIDs, transactionId)) {
            handlingSuccessfull = false;
          }
        }
      } else {
        // With name constraints off, the OID is removed so the generic loop later does not handle
        // it.
        criticalOIDs.remove(SubjectAltName.oid.getID());
      }

      if (handlingSuccessfull) {
        // CertificatePolicies is processed for every certificate below the anchor, including the
        // end entity, before the intermediate and wrap-up branches split.
        if (this.profile.getPolicyProcessing()) {
          if (!processExtension(CertificatePolicies.oid, subjectCert, criticalOIDs, transactionId)) {
            handlingSuccessfull = false;
          }
        } else {
          criticalOIDs.remove(CertificatePolicies.oid.getID());
        }
      }

      if (handlingSuccessfull) {
        // Intermediate certificates follow a fixed order: PolicyMappings, counter decrement,
        // PolicyConstraints, InhibitAnyPolicy, NameConstraints, path length, BasicConstraints,
        // KeyUsage, then leftover OIDs. The first failure skips the rest.
        if (iterator.hasPrevious()) {
          if (this.profile.getPolicyProcessing()) {
            if (!processExtension(PolicyMappings.oid, subjectCert, criticalOIDs, transactionId)) {
              handlingSuccessfull = false;
            } else {
              if (!isSelfIssued) {
                // The decrement falls between the PolicyMappings and PolicyConstraints steps, so
                // anything PolicyConstraints reads through the getters is already decremented.
                // Example: with 4 entries the uninhibited counters go 4 to 3 at chain[2] and to 2
                // at chain[1].
                requireExplicitPolicy = decrementCounter(requireExplicitPolicy);
                inhibitPolicyMapping = decrementCounter(inhibitPolicyMapping);
                inhibitAnyPolicy = decrementCounter(inhibitAnyPolicy);

                if (LOG.isDebugEnabled()) {
                  StringBuffer message = new StringBuffer();
                  message.append("Updating policy varaibles:").append(Constants.LINE_SEPARATOR);
                  message.append("requireExplicitPolicy  = ").append(requireExplicitPolicy).append(
                      Constants.LINE_SEPARATOR);
                  message.append("inhibitPolicyMapping   = ").append(inhibitPolicyMapping).append(
                      Constants.LINE_SEPARATOR);
                  message.append("inhibitAnyPolicy       = ").append(inhibitAnyPolicy);
                  LOG.debug(transactionId, message.toString(), null);
                }
              }

              if (!processExtension(PolicyConstraints.oid, subjectCert, criticalOIDs, transactionId)) {
                handlingSuccessfull = false;
              }
            }

            if (handlingSuccessfull) {
              // This step runs only when both PolicyMappings and PolicyConstraints succeeded.
              if (!processExtension(InhibitAnyPolicy.oid, subjectCert, criticalOIDs, transactionId)) {
                handlingSuccessfull = false;
              }
            }
          } else {
            // With policy processing off, the three policy OIDs are removed so the generic loop
            // does not treat them as unknown.
            criticalOIDs.remove(PolicyMappings.oid.getID());
            criticalOIDs.remove(PolicyConstraints.oid.getID());
            criticalOIDs.remove(InhibitAnyPolicy.oid.getID());
          }

          if (handlingSuccessfull) {
            if (this.profile.getNameConstraintsProcessing()) {
              if (!processExtension(NameConstraints.oid, subjectCert, criticalOIDs, transactionId)) {
                handlingSuccessfull = false;
              }
            } else {
              criticalOIDs.remove(NameConstraints.oid.getID());
            }
          }

          if (handlingSuccessfull) {
            LOG.debug(transactionId, "maxPathLength = " + maxPathLength, null);

            // Self-issued intermediates do not count toward the path length. The decrement happens
            // before this certificate's own BasicConstraints is processed.
            if (!isSelfIssued) {
              maxPathLength--;

              if (maxPathLength < 0) {
                LOG.debug(transactionId, "Path length constraint violation: ", null);
                handlingSuccessfull = false;
              } else {
                LOG.debug(transactionId, "maxPathLength decremented" + " (new value is " + maxPathLength + ")", null);
              }
            }
          }

          if (handlingSuccessfull) {
            if (!processExtension(BasicConstraints.oid, subjectCert, criticalOIDs, transactionId)) {
              handlingSuccessfull = false;
            }

            if (handlingSuccessfull) {
              if (!processExtension(KeyUsage.oid, subjectCert, criticalOIDs, transactionId)) {
                handlingSuccessfull = false;
              }
            }

            if (handlingSuccessfull) {
              // Leftover OIDs include non-critical ones. HashSet order decides which handler runs
              // first, and the loop stops at the first failure.
              Iterator remainingOIDs = criticalOIDs.iterator();

              while (remainingOIDs.hasNext()) {
                String nextOIDStr = (String) remainingOIDs.next();
                LOG.debug(transactionId, "Processing " + ObjectID.getObjectID(nextOIDStr).getName() + " extension",
                    null);

                if (!ExtensionHandler.handleExtension(nextOIDStr, this, subjectCert, transactionId)) {
                  handlingSuccessfull = false;
                  break;
                }
              }
            }
          }

          // A failure at an intermediate returns EXTENSIONS with the issuer-based certIndex.
          if (!handlingSuccessfull) {
            ValidationResultImpl validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                getCertificates(chain, transactionId));

            validationResult.setIndex(certIndex);
            validationResult.setFailedReason("EXTENSIONS");

            validationResult.addRevocationInfo(collectedRevocationInfos);

            return validationResult;
          }
          // loop with next cert.
        } else {
          // This is the last certificate in the chain.

          LOG.debug(transactionId, " -------------------- WRAP UP --------------------", null);

          // Wrap-up for the end entity. Only requireExplicitPolicy is decremented here, and
          // NameConstraints, BasicConstraints and KeyUsage reach ExtensionHandler only through the
          // generic loop.
          if (this.profile.getPolicyProcessing()) {
            if (!isSelfIssued) {
              requireExplicitPolicy = decrementCounter(requireExplicitPolicy);
              LOG.debug(transactionId, "requireExplicitPolicy (final value) = " + requireExplicitPolicy, null);
            }
            // Process the "PolicyConstraints" extension.
            if (!processExtension(PolicyConstraints.oid, subjectCert, criticalOIDs, transactionId)) {
              handlingSuccessfull = false;
            }

            if (handlingSuccessfull) {
              Set userProvidedInitialPolicySet = profile.getInitialPolicySet();
              // Intersection with the user's initial policy set happens only when a tree exists
              // and the set is non-empty. An empty set leaves the tree unchanged.
              if (policyTree != null && !userProvidedInitialPolicySet.isEmpty()) {
                LOG.debug(transactionId, "Calculating intesection of the valid policy tree "
                    + "and the user initial policy set", null);
                if (LOG.isDebugEnabled()) {
                  LOG.debug(transactionId, "User initial policy set(): " + userProvidedInitialPolicySet, null);
                }

                // When the set is exactly {anyPolicy} (2.5.29.32.0), node removal and replacement
                // are skipped, but the tree is still cut by pruneToDepth.
                if (userProvidedInitialPolicySet.size() != 1
                    || !userProvidedInitialPolicySet.contains("2.5.29.32.0")) {
                  // pruning is not done if the initial policy set is "anyPolicy"
                  List lowestValidNodes = policyTree.getAnyPolicyNodes();

                  Set effectivePolicyIds = new HashSet();

                  // Every policy found in these nodes goes into effectivePolicyIds. A node whose
                  // policy is neither anyPolicy nor in the user set is detached from its parent,
                  // and a node without a parent empties the whole tree.
                  Iterator nodeIterator = lowestValidNodes.iterator();
                  while (nodeIterator.hasNext()) {
                    PolicyNodeImpl validNode = (PolicyNodeImpl) nodeIterator.next();
                    String effectivePolicyId = validNode.getValidPolicy();
                    effectivePolicyIds.add(effectivePolicyId);
                    if (!effectivePolicyId.equals("2.5.29.32.0")) {
                      if (!userProvidedInitialPolicySet.contains(effectivePolicyId)) {
                        // nodes with a policy outside the user initial policy set are removed from the tree
                        PolicyNodeImpl parent = (PolicyNodeImpl) validNode.getParent();
                        if (parent == null) {
                          policyTree = null;
                          break;
                        }
                        parent.removeChild(validNode);
                      }
                    }
                  }

                  // The first anyPolicy node at depth onePos is replaced by siblings, one for each
                  // user policy not already effective. Each sibling copies that node's qualifiers
                  // and criticality. Example: user set {A, B} with effective {A, anyPolicy} adds B
                  // and removes the anyPolicy node.
                  Iterator lowestValidNodesIterator = policyTree.getNodesAtDepth(onePos).iterator();
                  // special treatment of the first "anyPolicy" node at the lowest depth.

                  while (lowestValidNodesIterator.hasNext()) {
                    PolicyNodeImpl validNode = (PolicyNodeImpl) lowestValidNodesIterator.next();
                    if (validNode.getValidPolicy().equals("2.5.29.32.0")) {
                      PolicyNodeImpl parent = (PolicyNodeImpl) validNode.getParent();

                      boolean isCritical = validNode.isCritical();
                      Set policyQualifiers = new HashSet(validNode.getPolicyQualifiers());
                      Iterator userProvidedInitialPolicySetIterator = userProvidedInitialPolicySet.iterator();

                      while (userProvidedInitialPolicySetIterator.hasNext()) {
                        String userProvidedPolicyId = (String) userProvidedInitialPolicySetIterator.next();
                        if (!effectivePolicyIds.contains(userProvidedPolicyId)) {
                          parent.addChild(userProvidedPolicyId, policyQualifiers, isCritical);
                        }
                      }
                      parent.removeChild(validNode);
                      break;
                    }
                  }
                }
                // The pruned tree replaces the old root, so nodes left without valid children are
                // dropped from the result.
                policyTree = policyTree.pruneToDepth(onePos - 1);
                if (LOG.isDebugEnabled()) {
                  StringBuffer message = new StringBuffer();
                  message.append("Policy tree intersected with initial user policy set:").append(
                      Constants.LINE_SEPARATOR);
                  message.append(policyTree);
                  LOG.debug(transactionId, message.toString(), null);
                }
              }

              // An explicit policy is required once the counter reaches 0. If no tree survives at
              // that point, the path fails.
              if (requireExplicitPolicy == 0 && policyTree == null) {
                LOG.info(transactionId, "No explicit policy", null);
                handlingSuccessfull = false;
              }

              if (policyTree != null) {
                // The tree is frozen before it is placed in the VALID result.
                policyTree.freeze();
              }
            }
          } else {
            // CertificatePolicies was already removed above, so only the remaining policy OIDs
            // need removing here.
            criticalOIDs.remove(PolicyConstraints.oid.getID());
            criticalOIDs.remove(PolicyMappings.oid.getID());
            criticalOIDs.remove(InhibitAnyPolicy.oid.getID());
          }

          if (handlingSuccessfull) {
            Iterator remainingOIDs = criticalOIDs.iterator();

            while (remainingOIDs.hasNext()) {
              String nextOIDStr = (String) remainingOIDs.next();
              LOG.debug(transactionId, "Processing " + ObjectID.getObjectID(nextOIDStr).getName() + " extension",
                  null);

              if (!ExtensionHandler.handleExtension(nextOIDStr, this, subjectCert, transactionId)) {
                handlingSuccessfull = false;
                break;
              }
            }
          }

          if (!handlingSuccessfull) {
            ValidationResultImpl validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
                getCertificates(chain, transactionId));
            validationResult.setIndex(certIndex);
            validationResult.setFailedReason("EXTENSIONS");

            validationResult.addRevocationInfo(collectedRevocationInfos);

            return validationResult;
          } else { // We're done :)
            // The result key is the working key after the end entity, derived through every link
            // from the anchor down.
            ValidationResultImpl validationResult = new ValidationResultImpl("VALID", workingKey, policyTree,
                chainingMode, getCertificates(chain, transactionId));

            validationResult.addRevocationInfo(collectedRevocationInfos);
            return validationResult; // the return-value
          }
        } // if hasPrevious
      } // handlingSuccessfull

      // Reached only when the SubjectAltName or CertificatePolicies step failed. Every other path
      // in the loop body either continues or returns.
      if (!handlingSuccessfull) {
        ValidationResultImpl validationResult = new ValidationResultImpl("INVALID", null, null, chainingMode,
            getCertificates(chain, transactionId));
        validationResult.setFailedReason("EXTENSIONS");
        validationResult.setIndex(certIndex);
        validationResult.addRevocationInfo(collectedRevocationInfos);
        return validationResult;
      }
    } // end while
    // Reached only if the loop ends without returning. For chains of two or more entries the last
    // iteration always returns.
    throw new ValidationException("Validation error, maybe got chain with 0 elements", null, getClass().getName()
        + ":6");
  }
}
