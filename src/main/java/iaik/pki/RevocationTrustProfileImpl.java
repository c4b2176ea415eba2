package iaik.pki;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.certretriever.CrlIssuerFinder;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.revocation.RevocationTrustProfile;
import iaik.pki.revocation.TrustResult;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the RevocationTrustProfile interface. A trust profile contains
 * a set of rules, which specify how the trustworthiness of an (OCSP-)responder
 * or a CRL issuer can be determined. In order to check the trustworthiness
 * of a CRL issuer (OCSP-responder), the CRL issuer (OCSP-responder) has to
 * be validated.
 */
public class RevocationTrustProfileImpl implements RevocationTrustProfile {

  protected static Log log_=LogFactory.getLog("pki");

  /**
   * The associated PKI module.
   */
  protected PKIModule pki_;

  /**
   * The associated CertInfo.
   */
  protected CertInfo issuer_;

  /**
   * The public key to be used.
   */
  protected PublicKey publicKey_;

  /**
   * The CrlIssuerFinder.
   */
  protected static CrlIssuerFinder crlIssuerFinder_
  = CrlIssuerFinder.getInstance();

  /**
   * Empty supplementary chain.
   */
  protected static final X509Certificate[] EMPTY_SUPPLEMENT
  = new X509Certificate[0];

  /**
   * The CRLSign key usage flag.
   */
  protected static final boolean CRL_KEY_USAGE[] = {false, false, false, false,
                                                    false, false, true, false,
                                                    false};

  

  /**
   * Creates a new RevocationTrustProfileImpl object.
   *
   * @param issuer The issuer.
   * @param publicKey The public key of the issuer.
   * @param pki The PKI module.
   *
   */
  public RevocationTrustProfileImpl(CertInfo issuer, PublicKey publicKey,
      PKIModule pki) {
    super();

    if (issuer == null) {
      throw new NullPointerException("issuer mustn't be null");
    } else if (publicKey == null) {
      throw new NullPointerException("public key mustn't be null");
    } else if (pki == null) {
      throw new NullPointerException("pki module mustn't be null");
    }

    pki_ = pki;
    issuer_ = issuer;
    publicKey_ = publicKey;
  }

  
  
  /**
   * Checks whether the specified authorityKeyIdentifier extension matches
   * the given CRL issuer candidate.
   *
   * @param authorityKeyIdentifier The AuthorityKeyIdentifier extension to be
   *        checked.
   * @param certificate The CRL issuer candidate.
   * @param transactionId The transaction id.
   *
   * @return True, if the authority key identifier matches the issuer
   *         candidate, false otherwise.
   */
  protected boolean checkAuthorityKeyIdentifier(AuthorityKeyIdentifier
      authorityKeyIdentifier, X509Certificate certificate,
      TransactionId transactionId) {
    boolean result=true;

    if (authorityKeyIdentifier == null) {
      log_.debug(transactionId, "No AuthorityKeyIdentifier included in crl.", null);
      result=false;
    } else {
      log_.debug(transactionId, "Checking AuthorityKeyIdentifier of crl.", null);

      // check if keyIdentifier matches

      if (authorityKeyIdentifier.getKeyIdentifier() != null) {
        try {
          SubjectKeyIdentifier subjKeyID=(SubjectKeyIdentifier)
          certificate.getExtension(SubjectKeyIdentifier.oid);

          if (subjKeyID != null) {
            if (Arrays.equals(authorityKeyIdentifier.getKeyIdentifier(),
                (subjKeyID).get())) {
              log_.debug(transactionId,
                  "SubjectKeyIdentifier of crl issuer candidate "
                  +"matches AuthorityKeyIdentifier of crl. ", null);
              result = true;
            } else {
              log_.debug(transactionId,
                  "SubjectKeyIdentifier of crl issuer candidate "
                  +"does not match AuthorityKeyIdentifier of crl.", null);
              result=false;
            }
          } else {
            log_.debug(transactionId,
                "No SubjectKeyIdentifier included in crl issuer candidate.", null);
            result = false;
          }
        } catch (X509ExtensionInitException e) {
          log_.debug(transactionId,
              "Cannot get SubjectKeyIdentifier of crl issuer candidate.", e);
          result = false;
        }
      } else {
        // compare AuthorityCertSerialNumber and AuthorityCertIssuer

        GeneralNames authorityCertIssuer=authorityKeyIdentifier
        .getAuthorityCertIssuer();

        if (authorityCertIssuer == null) {
          log_.debug(transactionId, "Neither KeyIdentifier nor AuthorityCertIssuer "
              +"included in crl AuthorityKeyIdentifier extension.", null);
          result = false;
        } else {
          GeneralName[] names=authorityCertIssuer
          .getNames(GeneralName.directoryName);

          if (names.length != 1) {
            log_.debug(transactionId,
                "More than one Directory Name included in "
                +"AuthorityCertIssuer of crl AuthorityKeyIdentifier extension.",
                null);
            result = false;
          } else {
            // get name

            try {
              Name authorityCertIssuerName=(Name)names[0].getName();

              if (!NameUtils.getNormalizedName(authorityCertIssuerName)
                  .equals(NameUtils
                      .getNormalizedName((Name)certificate.getSubjectDN()))) {
                log_.debug(transactionId,
                    "AuthorityCertIssuer in CRL's AuthorityKeyIdentifier does not "
                    +"match SubjectDN of crl issuer candidate.",
                    null);
                result=false;
              } else {
                BigInteger authorityCertSerialNumber=authorityKeyIdentifier
                .getAuthorityCertSerialNumber();

                if (authorityCertSerialNumber == null) {
                  log_.debug(transactionId,
                      "AuthorityCertIssuer but no AuthorityCertSerialNumber "
                      +"included AuthorityKeyIdentifier of crl.", null);
                  result = false;
                } else if (authorityCertSerialNumber.equals(
                    certificate.getSerialNumber())) {
                  log_.debug(transactionId,
                      "AuthorityCertIssuer and AuthorityCertSerialNumber "
                      +"in AuthorityKeyIdentifier of crl match "
                      +"SubjectDN and serial number of crl issuer "
                      +"candidate",
                      null);
                  result = true;
                } else {
                  log_.debug(transactionId,
                      "AuthorityCertSerialNumber in AuthorityKeyIdentifier of crl does not "
                      +"match serial number of crl issuer candidate",
                      null);
                  result=false;
                }
              }
            } catch (ClassCastException e) {
              log_.debug(transactionId, 
                  "AuthorityCertIssuer in AuthorityKeyIdentifier of crl extension "
                  +"is not a Directory Name.", null);
              result=false;
            } catch (UtilsException e) {
              log_.debug(transactionId,
                  "Could not compare AuthorityCertIssuer in "
                  +"AuthorityKeyIdentifier extension of crl with "
                  +"SubjectDN of CRL issuer candidate", null);
              result=false;
            }
          }
        }
      }
    }

    return result;
  }

  
  
  
  /**
   * Checks if the given certificate is allowed to sign a CRL.
   * 
   * 
   * @param certificate The CRL signer candidate.
   * @param transactionId The transaction Id.
   * 
   * @return True, if the given certificate is trusted to sign a CRL,
   *              false otherwise.
   */
  protected boolean checkCRLCertificate(X509Certificate certificate, TransactionId transactionId) {
    boolean result=true;

    // check key usage flag

    boolean[] keyUsage=certificate.getKeyUsage();

    if (keyUsage == null) {
      if (certificate.getVersion() != 0) {
        result=false;
      }
    } else {
      // index 6 is the cRLSign bit
      if (keyUsage[6] != true) {
        result = false;
      }
    }

    return result;
  }

  
  
  /**
   * Checks whether the given certificate matches the crl's authority key
   * identifier (only if it is not null). Then the certificate is checked for
   * validity for the specified date.
   *
   * 
   * @param certificate The CRL signer candidate.
   * @param authorityKeyIdentifier The crl's authority key identifier.
   * @param validationDate The date of validation.
   * @param transactionId The transaction Id.
   * 
   * @return True, if the certificate is a valid CRL issuer
   *              certificate for the specified date, false otherwise.
   */
  protected boolean checkIssuerCandidate(X509Certificate certificate, AuthorityKeyIdentifier authorityKeyIdentifier,
      Date validationDate, TransactionId transactionId) {
    // first: check if the candidate matches the authorityKeyIdentifier,
    // if one is given

    boolean result=
      (authorityKeyIdentifier == null || 
          checkAuthorityKeyIdentifier(authorityKeyIdentifier, 
              certificate, transactionId));

    if (result == true) {
      // yes, everything seems to be ok-->validity date of certificate ok?
      if (isCertificateValid(certificate, validationDate, transactionId) == false) {
        result=false;
      }
    }

    return result;
  }

  
  
  /**
   * Checks whether the given certificate has the ocsp signing extended key
   * usage set. A missing usage is only logged as a warning.
   *
   * @param certificate The certificate sent by the OCSP responder.
   * @param transactionId the transaction Id.
   *
   * @return Always true.
   */
  protected boolean checkOCSPCertificate(X509Certificate certificate,
      TransactionId transactionId) {
    // check if certificate includes the extended key usage extension
    // with the ocsp signing bit set

    try {
      ExtendedKeyUsage extKeyUsage=(ExtendedKeyUsage)certificate
      .getExtension(ExtendedKeyUsage.oid);

      if (extKeyUsage == null) {
        log_.warn(transactionId,
            "Extended key usage extension not included in OCSP "
            +"signer certificate.", null);
      } else {
        ObjectID[] keyPurposeId = extKeyUsage.getKeyPurposeIDs();

        if (keyPurposeId == null) {
          log_.warn(transactionId, 
              "OCSP signer certificate does not have the ocsp signing extended key usage set.", null);
        } else {
          for (int i=0; i<keyPurposeId.length; i++) {
            if (keyPurposeId[i].equals(ExtendedKeyUsage.ocspSigning)) {
              // found
              log_.debug(transactionId, 
                  "OCSP signing extended key usage included in OCSP "
                  +"signer certificate.", null);
              return true;
            }
          }

          log_.warn(transactionId, "OCSP signer certificate does not have the "
              +"ocsp signing extended key usage set.", null);
        }
      }
    } catch (X509ExtensionInitException e) {
      log_.warn(transactionId, "Cannot get the extended key usage extension from ocsp "
          +"signer certificate.", null);
    }

    return true;
  }

  
  /**
   * Gets the issuer certificate of the CRL or OCSP response described by the
   * given RevocationSource. The certificate of the associated CertInfo is
   * returned if it is accepted; otherwise the CertInfoStore is searched for
   * candidates by issuer name and, for CRLs, the AuthorityInfoAccess
   * extension is used if enabled.
   *
   * @param revocationSource The revocation source object describing the
   *        revocation info.
   * @param checkTime The time used in path validation.
   * @param trId The transaction id.
   *
   * @return The issuer certificate of a CRL or an OCSP responder to be used to
   *         validate the signature of the responder.
   */
  @Override
  public X509Certificate[] getIssuerCertificate(RevocationSource revocationSource, Date checkTime, TransactionId trId) {
    X509Certificate localCandidate = null;
    
    Name issuerName=null;
    AuthorityKeyIdentifier authorityKeyIdentifier=null;
    CRLRevocationSource crl=null;
    BasicOCSPResponse basicOcsp=null;
    if(revocationSource instanceof CRLRevocationSource) {
      crl = (CRLRevocationSource) revocationSource;
      issuerName = crl.getIssuerName();
      try {
        authorityKeyIdentifier=(AuthorityKeyIdentifier)crl.getExtension(AuthorityKeyIdentifier.oid);
      } catch(RevocationStoreException e) {
        log_.info(trId, "Can't get authority key identifier", e);
      }
    }
    else if(revocationSource instanceof OCSPRevocationSource) {
      basicOcsp = ((OCSPRevocationSource)revocationSource).getBasicResponse();
      issuerName = basicOcsp.getResponderID().getName();
      try {
        authorityKeyIdentifier = (AuthorityKeyIdentifier)basicOcsp.getExtension(AuthorityKeyIdentifier.oid);
      } catch(X509ExtensionInitException e) {
        log_.info(trId, "Can't get authority key identifier", e);
      }
    }

    // if from same storage, return the certificate of the associated CertInfo object

    try {
      localCandidate=issuer_.getCertificate(trId);
      if(authorityKeyIdentifier != null) {
        if(checkAuthorityKeyIdentifier(authorityKeyIdentifier, localCandidate, trId) && isCertificateValid(localCandidate, checkTime, trId)) {
          // the default candidate is accepted
          return new X509Certificate[] {localCandidate};
        }
      } else {
        log_.debug(trId, "No authority key identifier included.", null);
        if (localCandidate!=null) {
          boolean candidateAccepted=true;
          if(issuerName != null) {
            try {
              if(!NameUtils.getNormalizedName((Name)localCandidate.getSubjectDN()).equals(NameUtils.getNormalizedName(issuerName))) {
                candidateAccepted = false;
              }
            } catch (UtilsException e) {
              // continue
            }
          } else {
            log_.debug(trId, "No issuer name available. Trying certificate issuer.", null);
          }
          if(candidateAccepted && isCertificateValid(localCandidate, checkTime, trId)) {
            log_.debug(trId, "No issuer name specified. Trying certificate issuer.", null);
            return new X509Certificate[] {localCandidate};
          }
        }
      }
    } catch(CertInfoStoreException e) {
      log_.warn(trId, "Error accessing CertInfoStore.", null);
    }
    
    log_.debug(trId, "Certificate issuer not accepted for crl signing, searching issuer candidates ... ", null);

    // search for crl signer candidate in local store in any case


    Set result=new HashSet();
    CertInfoStore store=issuer_.getCertInfoStore();
    
    if(issuerName == null && localCandidate != null) {
      // try to use the issuer of the default candidate
      issuerName = (Name)localCandidate.getIssuerDN();
    }
    
    if(issuerName != null) {
      // search all certinfos with the issuer name
      // add all certinfos from the error-ignoring query
      CertInfo[] candidates = store.getCertInfoBySubjectDN(issuerName, true, trId);
      for (int i=0; i<candidates.length; i++) {
        try {
          X509Certificate candidate = candidates[i].getCertificate(trId);
          
          if (checkIssuerCandidate(candidate, authorityKeyIdentifier, checkTime, trId)) {
              result.add(candidate);
          }
        } catch(Exception e) {
          // skip this candidate
          log_.warn(trId, "Cannot get revocation information issuer", null);
        }
      }
      
    } else {
      log_.debug(trId, "Cannot search stores. No issuer name available.", null);
    }

    // if no issuer found and revocation info is CRL,
    // get issuer certificate over AuthorityInfoAccess extension

    if ((result.isEmpty()) && 
        (crl != null) && 
        (((CertificateValidator)pki_).profile.useAuthorityInfoAccess())) {
      log_.debug(trId, "Trying to get issuer from AIA.", null);
      try {
        AuthorityInfoAccess aiaE = (AuthorityInfoAccess)crl.getExtension(AuthorityInfoAccess.oid);
        
        Set resultSet = crlIssuerFinder_.getCertificates(aiaE, trId);
        
        if (!resultSet.isEmpty()) {
          Iterator iterator = resultSet.iterator();

          while (iterator.hasNext()) {
            X509Certificate issuer=(X509Certificate)iterator.next();

            if (checkIssuerCandidate(issuer, authorityKeyIdentifier,
                checkTime, trId)) {
              
              try {
                store.createCertInfo(issuer, true, trId);
              } catch(CertInfoStoreException e) {
                log_.warn(trId, "Could not add crl issuer candidate to certstore(s): "
                    +e.getMessage(), null);
              }
              
              result.add(issuer);
            }
          }
        }
      } catch (RevocationStoreException e) {
        log_.error(trId, "Error getting AuthorityInfoAccess extension from crl.", e);
      }
    }
    
    return (X509Certificate[]) result.toArray(new X509Certificate[result
		.size()]);
  }

  /**
   * Gets the OCSP signer certificate using the issuer key hash of the ocsp
   * responder id.
   * 
   * @param ocspIssuerKeyHash The key hash from the ocsp responder id.
   * @param ocspSignerCert The authority key identifier to be matched by the
   *                       candidate, may be null.
   * @param date The date of validation.
   * @param transactionId The transaction Id.
   * 
   * @return The OCSP signer certificate to be used to check the signature
   *          of a OCSP response. 
   */
  @Override
  public X509Certificate[] getIssuerCertificate(byte[] ocspIssuerKeyHash, AuthorityKeyIdentifier ocspSignerCert, Date date, 
      TransactionId transactionId) {
    
    boolean isOCSPResponder = false;
    X509Certificate result=null;
    if(ocspIssuerKeyHash != null) {
      // if from same storage, return the certificate of the associated CertInfo object
      X509Certificate certificate=null;
      try {
        certificate=issuer_.getCertificate(transactionId);
      } catch (CertInfoStoreException e) {
        log_.debug(transactionId, "Could not find an OCSP issuer certificate", null);
      }
      try {
        if (certificate != null) {
          byte[] calculatedKeyHash = CertID.calculateIssuerKeyHash(certificate.getPublicKey(), AlgorithmID.sha1);
          if(CryptoUtils.compareBlock(ocspIssuerKeyHash, calculatedKeyHash) == -1) {
                isOCSPResponder = ocspSignerCert == null || checkAuthorityKeyIdentifier(ocspSignerCert, certificate, transactionId);
                if(isOCSPResponder && isCertificateValid(certificate, date, transactionId) == false) {
                  isOCSPResponder = false;
                }
          if(isOCSPResponder) result = certificate;
          }
        }
      } catch (Exception e) {
        log_.error(transactionId, "Error comparing key hashes of OCSP responder and issuer candidate.", null);
      }
    } else {
      log_.debug(transactionId, "Could not find an ocsp issuer. No key hash available.", null);
    }
    
    if(result != null) return new X509Certificate[] { result };
    else return new X509Certificate[0];
  }

  /**
   * Checks whether the current certificate is a valid signing certificate
   * on the current date.
   *
   * @param certificate The certificate to be checked.
   * @param date The date of validation.
   * @param transactionId The transaction Id.
   *
   * @return True, if it is a valid signing certificate, false otherwise.
   */
  protected boolean isCertificateValid(X509Certificate certificate, Date date,
      TransactionId transactionId) {
    boolean result=true;
    try {
      certificate.checkValidity(date);
    } catch (CertificateNotYetValidException e) {
      log_.debug(transactionId, "Certificate issuer cert not yet valid for CRL signing.", null);
      result = false;
    } catch(CertificateExpiredException e) {
      log_.debug(transactionId, "Certificate issuer cert expired for CRL signing.", null);
      result = false;
    }
    return result;
  }

  /**
   * Checks whether the given OCSP responder is a trusted responder for
   * the associated certificate. The given OCSP responder is trusted if
   * (a) it is the associated issuer certificate itself, 
   * (b) it validates successfully, either as a responder delegated by the
   *     associated issuer certificate or on its own;
   *     it is checked that the ocsp responder is not revoked nor expired.<br>
   *     The authorization for OCSP-signing (extended key usage ocsp-Signing bit)
   *     is checked but not required.
   *
   * @param ocspResponder The OCSP signer certificate candidate.
   * @param checkTime The time used for checking the OCSP responder 
   *                  certificate's validity.
   * @param revocationInfos The revocation info sources for the provision of
   *                        revocation information of the OCSP responder
   *                        certificate.
   * @param considerDelegatedOCSP Whether to consider delegated OCSP responder
   *                              or just directly signed OCSP responder.
   * @param transactionId The transaction id.
   *
   * @return The trust result.
   */
  @Override
  public TrustResult isIssuerTrustedOCSPResponder(X509Certificate ocspResponder,
      Date checkTime, SupplementalRevocationSources revocationInfos, boolean considerDelegatedOCSP, TransactionId transactionId) {
    if (ocspResponder != null) {
      X509Certificate issuerCertificate=null;
      boolean delegatedResponder=false;

      try { 
        issuerCertificate = issuer_.getCertificate(transactionId);

        if (ocspResponder.equals(issuerCertificate) == true) {
          // the issuer itself signed the ocsp response
          log_.debug(transactionId, "Directly signed OCSP response.", null);
          return new TrustResultImpl(true, publicKey_);
        } else {
          try {
            if((NameUtils.getNormalizedName((Name)ocspResponder.getIssuerDN()).equals(NameUtils
                .getNormalizedName((Name)issuerCertificate.getSubjectDN()))) &&
                CertUtil.checkIssuer(issuerCertificate, ocspResponder, false, checkTime, transactionId) == true) {
              log_.debug(transactionId, "Delegated OCSP responder.", null);
              delegatedResponder = true;
            }
          } catch (UtilsException e) {
            if (CertUtil.checkIssuer(issuerCertificate, ocspResponder, false, checkTime, transactionId) == true) {
              log_.warn(transactionId, 
                  "Could not check issuerDN-subjectDN match. "+
                  "Only checked key identifiers.", null);
              log_.debug(transactionId, "Delegated OCSP responder.", null);
              delegatedResponder = true;
            }
          }
        }
      } catch(CertInfoStoreException e) {
        log_.warn(transactionId, "Can't get issuer cert", e);
        return new TrustResultImpl(false, null);
      }
      
      try {
        checkOCSPCertificate(ocspResponder, transactionId);
        PKIResult result=null;
        if(delegatedResponder) {
          // validate of a non trust anchor certificate, pass in CA certificate as supplementary certificate
          X509Certificate chain[] = new X509Certificate[] {ocspResponder, issuerCertificate};
          result=((CertificateValidator)pki_).validateChainInternal(checkTime, false, chain, revocationInfos, null,
              considerDelegatedOCSP, true, transactionId);
        } else {
          result=((CertificateValidator)pki_).validateEndEntity(checkTime, 
                ocspResponder, revocationInfos, null, considerDelegatedOCSP, true, true, transactionId);
        }
        List revInfos = null;
        ValidationResult validationResult=result.getValidationResult();
        if(validationResult != null) {
          revInfos = validationResult.getRevocationInfoList();
        }
        if (!result.isCertificateValid()) {
          TrustResultImpl trustResult = new TrustResultImpl(false, null);
          trustResult.setRevocationInfoList(revInfos);
          // path validation failed
          return trustResult;
        } else {
          ValidationResultValid validResult=(ValidationResultValid)validationResult;
          List chain=validResult.getCertificateChain();
          
          // test whether the issuer is really the one we expect, should be OK normally
          if(chain.size() > 1) {
            if (((X509Certificate)chain.get(1)).equals(issuerCertificate)) {
              TrustResultImpl trustResult = new TrustResultImpl(true, validResult.getPublicKey());
              trustResult.setRevocationInfoList(revInfos);
              return trustResult;
            } else {
              log_.warn(transactionId, "ocsp signer not directly signed by the cert issuer, accepting anyway", null);
              TrustResultImpl trustResult = new TrustResultImpl(true, validResult.getPublicKey());
              trustResult.setRevocationInfoList(revInfos);
              return trustResult;
            }
          }
          // one-element-chain: the responder is trusted itself
          log_.info(transactionId, "OCSP issuer directly trusted", null);
          return new TrustResultImpl(true, validResult.getPublicKey());
        }
      } catch (PKIException e) {
        // revoked or not allowed to sign --> publickey=null
        log_.info(transactionId, "Cannot validate ocsp responder", e);
      }
    } else {
      throw new NullPointerException("OCSP responder must not be null");
    }
    
    return new TrustResultImpl(false, null);
  }

  


  /**
   * Checks whether the given revocation info issuer is a trusted CRL
   * issuer for the associated certificate. The given CRL issuer is trusted if
   * (a) (s)he is the same as the associated issuer, and this issuer can
   *     be trusted to issue crls (CRLSign key usage bit has to be set).
   * (b) (s)he has delegated the CRL signing right according to the trust
   *     traversal rules.
   * In case of (b) it is checked that the CRL signer is not revoked.
   *
   * @param crlIssuer The CRL issuer certificate candidate.
   * @param checkTime The time used for checking the CRL issuer certificate's
   *                  validity.
   * @param revocationInfos The revocation info sources for the provision of
   *                        revocation information of the CRL's issuer.
   * @param transactionId The transaction id.
   *
   * @return The trust result.
   */
  @Override
  public TrustResult isIssuerTrustedToIssueCRL(X509Certificate crlIssuer,
      Date checkTime, SupplementalRevocationSources revocationInfos,
      TransactionId transactionId) {
    if (crlIssuer == null) {
      throw new NullPointerException("issuer certificate must not be null");
    }

    // check whether the certificate is directly the issuer of the associated
    // CRL info
    boolean isDirectlyAllowed=false;
    try {
      isDirectlyAllowed = crlIssuer.equals(issuer_.getCertificate(transactionId));
    } catch (CertInfoStoreException e) {
      log_.warn(transactionId, "Can't get issuer cert", e);
    }

    // in case (b) we need to check whether the crlIssuer is revoked,
    // and that the certificate contains the keyUsage extension with the
    // cRLSign bit set.
    // For V1 certificates, we only check the revocation status, but no keyUsage.

    boolean hasCRLSignBit_=false;

    if(crlIssuer.getVersion() < 2) {
      // V1 CRL issuer certificate, don't perform key usage check
      log_.warn(transactionId, "V1 CRL issuer certificate, don't perform key usage check", null);
      hasCRLSignBit_ = true;
    } else {
      hasCRLSignBit_ = checkCRLCertificate(crlIssuer, transactionId);
    }

    if ((isDirectlyAllowed == true) && (hasCRLSignBit_ == true)) {
      // everything ok
      return new TrustResultImpl(true, publicKey_);
    } else {
      try {
        // case (b)
        PKIResult result=((CertificateValidator)pki_).validateEndEntity(checkTime, crlIssuer, revocationInfos,
            null, false, true, true, transactionId);

        List revInfos = null;
        ValidationResult validationResult=result.getValidationResult();
        if(validationResult != null) {
          revInfos = validationResult.getRevocationInfoList();
        }
        
        if (result.isCertificateValid()==false) {
          // path validation failed
          TrustResultImpl trustResult = new TrustResultImpl(false, null);
          trustResult.setRevocationInfoList(revInfos);
          return trustResult;
        }
        ValidationResultValid resultValid=(ValidationResultValid)validationResult;
        if(hasCRLSignBit_) {
          // everything ok
          TrustResultImpl trustResult = new TrustResultImpl(true, resultValid.getPublicKey());
          trustResult.setRevocationInfoList(revInfos);
          return trustResult;
        } else {
          // certificate need not contain the cRLSign bit, if it is a trust
          // anchor certificate, i.e., the certificate's path is the trivial
          // path
          if ((resultValid.getCertificateChain().size() == 1)) {
            // ok, one-element-chain
            log_.debug(transactionId,
                "crlSign bit not set - accepting anyway, because crl "+
                "signer certificate is a trust anchor", null);
            return new TrustResultImpl(true, resultValid.getPublicKey());
          } else {
            // need a crlSign bit for chained certificate
            log_.info(transactionId, "CRL signer not trusted to sign crls (crlSign bit not set)",
                null);
            TrustResultImpl trustResult = new TrustResultImpl(false, null);
            trustResult.setRevocationInfoList(revInfos);
            return trustResult;
          }
        }
      } catch (PKIException e) {
        // crl signer could not be validated --> permission denied.
        log_.info(transactionId, "Cannot validate crl signer", e);
      }
    }

    return new TrustResultImpl(false, null);
  }

  /**
   * Checks whether the given delta revocation info issuer is a trusted CRL
   * issuer for the associated certificate. Not implemented; always
   * returns null.
   *
   * @param crlIssuer The CRL issuer certificate candidate.
   * @param checkTime The time used for checking the CRL issuer certificate's
   *                  validity.
   * @param revocationInfos The revocation info sources for the provision of
   *                        revocation information of the CRL's issuer.
   * @param transactionId The transaction id.
   *
   * @return Always null.
   */
  @Override
  public TrustResult isIssuerTrustedToIssueDeltaCRL(X509Certificate crlIssuer,
      Date checkTime, SupplementalRevocationSources revocationInfos,
      TransactionId transactionId) {
    return null;
  }

}
