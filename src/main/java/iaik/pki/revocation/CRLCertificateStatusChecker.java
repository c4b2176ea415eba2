/*
 * Works out a certificate's revocation status from CRLs. getCertificateStatus checks its arguments
 * and groups the distribution points by reason flags with groupDistributionPoints; configured
 * alternative points replace the certificate's own. For each point it gets a CRL source through
 * getRevocationSource, which can map to a supplemental source keyed by normalized issuer DN plus
 * reason flags. checkCrlSource then decides whether that CRL covers the certificate and asks
 * getCrlIssuerTrust whether its issuer is trusted. Only a trusted CRL is searched for the
 * certificate's entry with checkMemoryCrlEntry or checkCrlEntry. The inherited configuration,
 * sourceStore and log are shared by all methods, and getCrlIssuerTrust may set the accepted issuer
 * certificate on the CRL source.
 */
package iaik.pki.revocation;

import iaik.asn1.ASN1Type;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.stream.RevokedCertificatesCRLListener;
import iaik.x509.stream.X509CRLStream;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CRL certificate status checker.
 */
class CRLCertificateStatusChecker
extends AbstractCertificateStatusChecker
implements CertificateStatusChecker {

  /** Key for storing distribution points for all reasons within the hashtables. */
  protected static final int ALL_REASONS_KEY = -1;

  /**
   * Mask giving all reason flags marked.
   */
  protected static final int ALL_REASONS_MASK = 511;

  /**
   * Holds no state of its own; configuration, sourceStore and log used throughout are inherited
   * and must be set up by the superclass before getCertificateStatus is called.
   */
  public CRLCertificateStatusChecker() {
  }

  /**
   * Checks a certificate that is listed as on hold by stream parsing the CRL.
   * If the certificate is no longer listed, its database entry is removed.
   *
   * @param cert the certificate to check
   * @param drvcrlSource the database CRL revocation source
   * @param concernedDate the date the status is requested for
   * @return the revocation status of the certificate
   * @throws IOException
   * @throws CRLException
   */
  private AbstractRevocationStatus checkOnHoldCertificate(X509Certificate cert, DBCRLRevocationSource drvcrlSource, Date concernedDate) throws IOException, CRLException {
    // Returns unknown with reason CertificateOnHold while the certificate is still listed, and
    // GoodStatus once it has been dropped from the CRL; it never returns a revoked status.
    AbstractRevocationStatus status = null;
    X509Certificate[] certs = {cert};
    // The listener gets only this one certificate and the public key of the issuer certificate
    // held by the database source, so the streamed parse looks just for this certificate's entry
    // instead of building the whole CRL in memory.
    RevokedCertificatesCRLListener listener = new RevokedCertificatesCRLListener(certs, drvcrlSource.getIssuerCert().getPublicKey());
    X509CRLStream stream = new X509CRLStream(listener);
    stream.parse(drvcrlSource.getCRL());
    Map revoked = listener.getRevokedCertificates();
    // remove yields the collected entry for the certificate, or null when the freshly parsed CRL
    // no longer lists it.
    RevokedCertificate rc = (RevokedCertificate) (revoked.remove(certs[0]));
    if (rc != null){
      try {
        ReasonCode reasonCode = (ReasonCode) rc.getExtension(ReasonCode.oid);
        // Any reason other than 6 (certificateHold) is only logged; the result is still the
        // on-hold unknown status below.
        if (reasonCode != null && reasonCode.getReasonCode() != 6) {
          log.debug(null, "this should never happen, a certificate that logically can only be on hold, has another revocation reason", null);
        }
      }
      catch (X509ExtensionInitException e){
        //this can be ignored, its just for debuging
        log.debug(null, "problem getting the revocation reason while streamparsing CRL for a onhold certificate", null);
      }
      // A held certificate is neither good nor finally revoked, so the status is unknown rather
      // than RevokedStatus.
      status = new UnknownRevocationStatus(concernedDate, "CertificateOnHold");
    }
    else {
      // The certificate is no longer on the CRL, so its stored entry, keyed by serial number and
      // issuer DN string, is removed before good is reported for concernedDate.
      drvcrlSource.removeRevokedCertificateEntry(cert.getSerialNumber(),cert.getIssuerDN().getName());
      status = new GoodStatus(concernedDate);
    }
    return status;
  }

  /**
   * Returns a copy of given name.
   * @param name The name to copy.
   * @return The copy.
   */
  protected Name copyName(Name name) {
    // A fresh Name is filled with the original's RDNs so callers can append a distribution point
    // RDN without changing the CRL's or certificate's own issuer name.
    Name result = new Name();
    RDN[] rdns = name.getRDNs();
    for (int r = 0; r < rdns.length; r++) {
      result.addRDN(rdns[r]);
    }
    return result;
  }

  /**
   * Checks whether the given CRL may be used for the given certificate and
   * investigates the trust of the CRL issuer.
   *
   * Checks of the issuing distribution point extension performed:
   *   - the onlyContainsCaCerts bit
   *   - the onlyContainsUserCerts bit
   *   - the onlyContainsAttributeCerts bit
   *   - the distribution point name
   *   - the indirectCRL bit (if CRL issuer and certificate issuer differ)
   *
   * @return the outcome, either an unknown status or the trust result of the CRL issuer
   */
  protected RevocationOutcome checkCrlSource(CRLRevocationSource crlSource, DistributionPointSource distributionPoint, X509Certificate certificate, boolean volatileCa, RevocationTrustProfile trustProfile, Date concernedDate, String chainingMode, SupplementalRevocationSources supplementals, TransactionId transactionId) throws StatusCheckingException {
    // A database source must be initialized with the URL, date, certificate and distribution point
    // issuer before its issuer name, extensions or times are read below; a failure ends the check
    // with code :db1.
    if(crlSource instanceof DBCRLRevocationSource) {
      try{
        ((DBCRLRevocationSource)crlSource).init(distributionPoint.getUrl(),concernedDate, certificate, distributionPoint.getIssuer());
      } catch(RevocationStoreException e){
        log.warn(transactionId, "Could not properly initialize the Revocation Source ", e.getCause());
        throw new StatusCheckingException("Could not properly initialize the Revocation Source ",e,":db1");
      }
    }

    //crl name check
    Name sourceCrlName = crlSource.getIssuerName();
    // The certificate issuer is later compared with the CRL issuer to decide whether the CRL is
    // indirect, and it serves as the base for relative distribution point names.
    Name crlName = (Name)certificate.getIssuerDN();

    //check unsupported critical extensions
    if (crlSource.hasUnsupportedCriticalExtensions()) {
      // A CRL with a critical extension this code cannot process is not used at all, and no issuer
      // trust check is made.
      log.warn(transactionId,"CRL contains unsupported critical extension, thus setting revocation status to unknown.", null);
      return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "UnSupportedCriticalExtension"));
    }
    else{
      //determine the date used for checking the trust of the crl issuer
      Date crlTime = concernedDate;
      // dateType only feeds the debug messages, so they name the kind of time actually used.
      String dateType = "download time";
      // In pkix mode the download time is used only for distribution points taken from the
      // certificate; for an alternative point (isFromUrl) the download time is not tied to the
      // certificate, so concernedDate is kept. For example, pkix mode with a point from the
      // certificate uses getDownloadTime().
      if (chainingMode.equals("pkix")) {
        if (distributionPoint.isFromUrl()) {
          if (log.isDebugEnabled()) {
            log.debug(transactionId, "Chaining mode is \"" + chainingMode + "\". Used alternative distribution point thus download time may not be adequate for checking crl issuer trust. Using original date (" + concernedDate + ").", null);
          }
          crlTime = concernedDate;
        } else {
          crlTime = crlSource.getDownloadTime();
        }
      } else if (chainingMode.equals("chain")) {
        // In chain mode the CRL's own time (thisUpdate, per the log text) decides issuer trust.
        dateType = "thisUpdate";
        crlTime = crlSource.getTime();
      } else {
        // Any mode other than "pkix" or "chain" is rejected with code :11 before any CRL content
        // is examined.
        String msg = "Chaining mode" + chainingMode + "not supported.";
        log.error(transactionId, msg, null);
        throw new StatusCheckingException(msg, null, getClass().getName() + ":11");
      }
      if (log.isDebugEnabled()) {
        if (crlTime == null) {
          log.debug(transactionId, "Chaining mode is \"" + chainingMode + "\", but no CRL " + dateType + " available. Using original date (" + concernedDate + ") for checking CRL issuer trust.", null);
        } else {
          log.debug(transactionId, "Chaining mode is \"" + chainingMode + "\", using CRL " + dateType + " (" + crlTime + ") for checking CRL issuer trust.", null);
        }
      }
      // A source without the chosen time falls back to concernedDate, so crlTime is never null
      // when passed to the trust check.
      if (crlTime == null) {
        crlTime = concernedDate;
      }
      // Version 1 CRLs carry no extensions, so the issuing distribution point and indirect CRL
      // checks are skipped and only issuer trust decides.
      if (crlSource.getVersion() == 1) {
        log.info(transactionId, "Version 1 CRL, do not perform checks.", null);
        TrustResult trusted = getCrlIssuerTrust(trustProfile, crlTime, crlSource, supplementals, transactionId);
        return new RevocationOutcome(trusted);
      }
      else {
        try {
          // Without an IssuingDistributionPoint extension the CRL is taken to cover every
          // certificate of its issuer, and only the indirect CRL check below applies.
          IssuingDistributionPoint issuingDistPoint = (IssuingDistributionPoint) (crlSource.getExtension(IssuingDistributionPoint.oid));
          if (issuingDistPoint != null) {
            if (issuingDistPoint.getOnlyContainsCaCerts()) {
              // A certificate below version 3 has no extensions to show it is a CA, so a CA-only
              // CRL cannot be applied to it.
              if (certificate.getVersion() < 3) {
                log.info(transactionId, "Crl not accepted. OnlyContainsCaCerts flag in IssuingDistributionPoint extension of crl is set, but certificate is a V" + certificate.getVersion() + " certificate.", null);
                return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "CertNotCovered"));
              }
              // volatileCa is the CA indicator used here: a CA-only CRL is refused for a
              // certificate not marked as CA.
              if (!volatileCa) {
                log.info(transactionId, "Crl not accepted. OnlyContainsCaCerts flag in IssuingDistributionPoint  extension of crl is set, but certificate is not a CA certificate.", null);
                return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "CertNotCovered"));
              }
            }

            // The mirror rule: a user-only CRL is refused for v1/v2 certificates and for
            // certificates marked as CA.
            if (issuingDistPoint.getOnlyContainsUserCerts()) {
              if (certificate.getVersion() < 3) {
                log.info(transactionId, "Crl not accepted. OnlyContainsUserCerts flag in IssuingDistributionPoint extension of crl is set, but certificate is a V" + certificate.getVersion() + " certificate.", null);
                return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "CertNotCovered"));
              }
              if (volatileCa) {
                log.info(transactionId, "Crl not accepted. OnlyContainsUserCerts flag in IssuingDistributionPoint  extension of crl is set, but certificate is a CA certificate.", null);
                return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "CertNotCovered"));
              }
            }

            // Only X.509 public key certificates are checked here, so a CRL limited to attribute
            // certificates never covers the certificate.
            if (issuingDistPoint.getOnlyContainsAttributeCerts()) {
              //attribute certificates are not checked here, so such a crl never covers the certificate
              log.info(transactionId, "Crl not accepted. OnlyContainsAttributeCerts flag in IssuingDistributionPoint extension of crl is set, but certificate is not an attribute certificate.", null);
              return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "CertNotCovered"));
            }

            // The distribution point name is either a full name (GeneralNames) or an RDN relative
            // to the CRL issuer; both are turned into GeneralNames for comparison.
            ASN1Type distribPointName = issuingDistPoint.getDistributionPointName();
            if (distribPointName != null){

              GeneralNames issuingDistributionPointFullNames = null;
              if (distribPointName instanceof RDN) {
                // A relative name is appended to a copy of the CRL issuer name and wrapped as a
                // single directoryName. For example, issuer O=X,CN=CA with RDN CN=DP1 becomes the
                // directory name O=X,CN=CA,CN=DP1.
                Name issuerName = copyName(sourceCrlName);
                issuerName.addRDN((RDN)distribPointName);
                issuingDistributionPointFullNames = new GeneralNames(new GeneralName(GeneralName.directoryName,issuerName));
              }
              else
                if (distribPointName instanceof GeneralNames) {
                  issuingDistributionPointFullNames = (GeneralNames) distribPointName;
              }
              else
                throw new StatusCheckingException("Wrong ASN1Type in DistributionPointName field of IssuingDistributionPoint extension of crl.", null, getClass().getName() + ":13");

              //now check
              Name certIssuer;
              // Relative names in the certificate's distribution point are resolved against the
              // point's cRLIssuer when present, else against the certificate issuer. A copy is
              // taken because matchDistributionPointName appends to this Name.
              if (distributionPoint.getIssuer() == null) certIssuer = copyName(crlName);
              else certIssuer = copyName(distributionPoint.getIssuer());
              ASN1Type distPoint = distributionPoint.getDistributionPointName();
              boolean matched = false;
              // When the selected point has no name, a missing name is only tolerated for
              // alternative points or supplemental sources; then the certificate's own
              // CRLDistributionPoints extension is searched instead.
              if (distPoint == null) {
                if (!distributionPoint.isFromUrl() && !crlSource.isSupplemental()) {
                  log.info(transactionId, "Crl not accepted. Could not check DistributionPointName: IssuingDistributionPoint extension of crl contains a DistributionPoint field, but corresponding DistributionPoint field in CRLDistributionPoints extension of certificate does not contain any name.", null);
                  return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "DistributionPointName"));
                }
                //alternative distribution point or supplemental source: use the distribution points of the certificate
                CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints)certificate.getExtension(CRLDistributionPoints.oid);
                if (crlDistributionPoints == null) {
                  // no crl distribution points extension
                  log.info(transactionId, "Crl not accepted. Could not check DistributionPointName: IssuingDistributionPoint extension of crl contains a DistributionPoint field, but corresponding certificate does not contain a CRLDistributionPoints extension.", null);
                  return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "DistributionPointName"));
                }
                Enumeration distributionPoints = crlDistributionPoints.getDistributionPoints();
                if (distributionPoints == null) {
                  // crl distribution points extension empty
                  log.info(transactionId, "Crl not accepted. Could not check DistributionPointName: IssuingDistributionPoint extension of crl contains a DistributionPoint field, but CRLDistributionPoints extension of certificate does not contain any DistributionPoint field.", null);
                  return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "DistributionPointName"));
                }
                // Counts the certificate's points that carry a name, so "no names at all" can be
                // told apart from "names present but none matched".
                int numDistribPointNames = 0;
                while (distributionPoints.hasMoreElements()) {
                  iaik.asn1.structures.DistributionPoint distribPoint = (iaik.asn1.structures.DistributionPoint) distributionPoints.nextElement();
                  ASN1Type distribPointOrIssuer = distribPoint.getDistributionPointName();
                  if (distribPointOrIssuer != null) {
                    numDistribPointNames++;
                    // The first certificate point whose names intersect the CRL's names is enough
                    // to accept the CRL.
                    if (matchDistributionPointName(issuingDistributionPointFullNames, distribPointOrIssuer, certIssuer, transactionId)) {
                      matched = true;
                      break;
                    }
                  }
                }
                if (numDistribPointNames <= 0) {
                  log.info(transactionId, "Crl not accepted. Could not check DistributionPointName: IssuingDistributionPoint extension of crl contains a DistributionPoint field, but DistributionPoint field(s) in CRLDistributionPoints extension of certificate do not contain any names.", null);
                  return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "DistributionPointName"));
                }
                if (!matched) {
                  return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "DistributionPointName"));
                }
              } else {
                // A point from the certificate is matched directly; without a match the CRL is not
                // for this distribution point.
                matched = matchDistributionPointName(issuingDistributionPointFullNames, distPoint, certIssuer, transactionId);
                if (!matched) {
                  return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "DistributionPointName"));
                }
              }
            }
          }

          //indirect crl checks
          String idn = NameUtils.getNormalizedName(sourceCrlName);
          // Normalized DNs are compared, so differences in encoding or case that normalization
          // removes do not make a CRL indirect. Unequal names mean the CRL was issued by someone
          // other than the certificate issuer.
          if (!idn.equals(NameUtils.getNormalizedName(crlName))){
            // Configuration can waive the indirect CRL rules for alternative distribution points
            // only; points from the certificate are always held to them.
            if(distributionPoint.isFromUrl() && configuration.skipIndirectCRLCheckForAlternativeDistributionPoints()){
              log.warn(transactionId, "Checking requirements for indirect CRLs disabled for alternative distribution points.", null);
            } else {
              //issuingDistributionPoint extension must be present, Indirect CRL flag has to be set, and the CRL issuer of the CRLDistributionPoint has to match the DN of the CRL issuer
              if (issuingDistPoint == null) {
                log.warn(transactionId, "CRL issuer does not match certificate issuer. CRL is an indirect CRL, but \"issuingDistributionPoint\" extension not present.", null);
                return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "IndirectCrlCheck"));
              }

              //check the indirect flag in the issuing distribution point
              if (!issuingDistPoint.getIndirectCRL()){
                log.warn(transactionId, "CRL should be marked as indirect CRL, thus rejecting.", null);
                return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "IndirectCrlCheck"));
              }

              //check the crl issuer from the certificates crl distribution point
              String crlIssuer = distributionPoint.getNormalizedIssuer();
              // An indirect CRL is only acceptable when the certificate's distribution point names
              // a cRLIssuer that equals the CRL's normalized issuer DN.
              if (crlIssuer == null) {
                log.warn(transactionId, "Indirect CRLs must have the crlIssuer set.", null);
                return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "IndirectCrlCheck"));
              }
              if (!crlIssuer.equals(idn)) {
                log.warn(transactionId, "CRL issuer DN and distributionpoint issuer DN don't match.", null);
                return new RevocationOutcome(new UnknownRevocationStatus(concernedDate, "IndirectCrlCheck"));
              }
            }
          }
        } catch (UtilsException e) {
          // Each failure type maps to its own error code, :8, :9 or :10, so a caller can tell from
          // the code which step of reading the CRL failed.
          log.error(transactionId, "Error checking CRL.", e);
          throw new StatusCheckingException("CRL error", e, getClass().getName() + ":8");
        } catch (RevocationStoreException e) {
          log.error(transactionId, "Error checking CRL.", e);
          throw new StatusCheckingException("CRL error", e, getClass().getName() + ":9");
        } catch (X509ExtensionInitException e) {
          log.error(transactionId, "Error checking CRL. Could not parse CRLDistributionPoints extension from certificate.", e);
          throw new StatusCheckingException("CRL error", e, getClass().getName() + ":10");
        }
        // All coverage checks passed, so the outcome is just the CRL issuer's trust result,
        // computed for crlTime.
        TrustResult trusted = getCrlIssuerTrust(trustProfile, crlTime, crlSource, supplementals, transactionId);
        return new RevocationOutcome(trusted);
      }
    }
  }

  /**
   * Looks the certificate up in a database-backed CRL and maps the stored entry to good, revoked
   * or unknown for concernedDate. Any other source type throws IllegalArgumentException.
   */
  protected AbstractRevocationStatus checkCrlEntry(X509Certificate certificate, CRLRevocationSource crlSource, Date concernedDate, TransactionId transactionId){
    AbstractRevocationStatus crlStatus = null;

    if(!(crlSource instanceof DBCRLRevocationSource)){
      throw new IllegalArgumentException("Wrong type of crl revocation source.");
    }

    RevokedCertificateDBEntry crlEntry= null;

    DBCRLRevocationSource drvcrlSource = (DBCRLRevocationSource)crlSource;
    // containsCertificate returns the stored revocation entry, or null when the certificate is not
    // on the CRL.
    crlEntry = drvcrlSource.containsCertificate(certificate);

    //revoked
    if (crlEntry != null){
      log.debug(transactionId,"certificate on crl",null);

      //check unsupported Extension
      boolean criticalExtensionNotSupported = crlEntry.getHasUnsupportedCritExtensions();
      if (criticalExtensionNotSupported) {
        log.warn(transactionId,"RevokedCertificate contains unsupported CRL Entry Extension. Setting certificate status to unknown.", null);
        return new UnknownRevocationStatus(concernedDate, "UnSupportedCriticalExtension");
      }

      int reasonCode = crlEntry.getReasonCode();
      Date revocationDate= crlEntry.getRevocationDate();

      // A revocation dated after concernedDate does not affect validity at that date, so the
      // result is good. The reason text is built only for the log message.
      if (revocationDate.after(concernedDate)){
        String reasonCodeStr;
        // The reason code indexes ALL_ARRAY only when it lies in range; any other value, such as
        // -1, is logged as unexpected instead of causing an ArrayIndexOutOfBoundsException.
        if (reasonCode>=0 && reasonCode<RevocationStatusRevoked.ALL_ARRAY.length)
          reasonCodeStr=RevocationStatusRevoked.ALL_ARRAY[reasonCode];
        else
          reasonCodeStr="unexpected reason code "+reasonCode;
        log.info(transactionId,"certificate revoked at "+revocationDate+" (reason: "+reasonCodeStr+"), but valid at "+concernedDate,null);
        crlStatus = new GoodStatus(concernedDate);
      }
      else{
        log.debug(transactionId,"certificate revoked, reason code "+reasonCode,null);
        // 6 is certificateHold
        if ( reasonCode == 6 ) {
          try {
              // A held certificate may have been released since the entry was stored, so the
              // current CRL is parsed again. Any failure there leaves the status unknown with
              // reason CertificateOnHold.
              crlStatus = checkOnHoldCertificate(certificate, (DBCRLRevocationSource) crlSource, concernedDate);
          } catch (Exception e) {
              log.error(transactionId, "error while streamparsing, setting status to unknown", null);
              crlStatus = new UnknownRevocationStatus(concernedDate, "CertificateOnHold");
          }
        }
        else if(reasonCode == 8) { // 8 is for removeFromCRL
          // Reason 8 (removeFromCRL) is not a revocation reason for a stored entry, so it yields
          // unknown with ServiceError rather than a revoked status.
          log.error(transactionId, "got unexpected removeFromCRL reason code, setting status to unknown", null);
          crlStatus = new UnknownRevocationStatus(concernedDate, "ServiceError");
        }
        else {
          // Every other reason gives a final revoked status carrying that reason code and the
          // revocation date.
          crlStatus = new RevokedStatus(concernedDate, reasonCode, revocationDate);
        }
      }
    }
    else{
      log.debug(transactionId,"certificate not on crl",null);
      crlStatus = new GoodStatus(concernedDate);
    }
    return crlStatus;
  }

  /**
   * checks if the crl-issuer is trusted
   *
   * @param trustProfile trust profile used for checking issuers trust
   * @param crlTime the time used for checking the trust of the crl issuer
   * @param crlSource crlSource containing the crl
   * @param supplementals supplemental revocation sources
   * @param transactionId the transaction id used for logging
   * @return the certificate trust information corresponding to the crlSource
   */
  protected TrustResult getCrlIssuerTrust(RevocationTrustProfile trustProfile, Date crlTime, CRLRevocationSource crlSource, SupplementalRevocationSources supplementals, TransactionId transactionId) throws StatusCheckingException{
    // Returns the trust result for the CRL's issuer. If the source has no issuer certificate yet,
    // candidates from the trust profile are tried in order, and the first one that both verifies
    // the CRL signature and is trusted is set on the source.
    X509Certificate[] crlIssuer = null;

    if(crlSource == null){
      throw new NullPointerException("crlSource must not be null");
    }

    X509Certificate sourceIssuer = crlSource.getIssuer();
    Name crlIssuerDN = crlSource.getIssuerName();
    // A null issuer name means the CRL content has not been read, so no issuer can be looked up;
    // this fails with code :12.
    if (crlIssuerDN==null)
      throw new StatusCheckingException("Crl not yet read", null, getClass().getName() + ":12");

    if (sourceIssuer == null){
      //if the crl has no crl issuer set, the candidates are taken from the trust profile
      crlIssuer= trustProfile.getIssuerCertificate(crlSource, crlTime, transactionId);
      log.debug(transactionId, "Found " + crlIssuer.length + " crl issuer candidate(s)", null);
      boolean certTrusted = false;
      PublicKey resultKey=null;
      int length = crlIssuer.length;
      // trust result of the last candidate checked
      TrustResult certTrustResult = null;
      // certificate of the last candidate checked, null if its signature was invalid
      X509Certificate acceptedIssuer = null;
      for(int i = 0; i < length; i++){
        // Starts each candidate as untrusted, so a candidate whose checks throw still leaves a
        // non-null untrusted result behind at the loop end.
        TrustResult currentCertTrustResult = new TrustResultImpl(false, null);
        X509Certificate tmpIssuer = crlIssuer[i];
        X509Certificate candidate = tmpIssuer;
        log.debug(transactionId, "Checking issuer candidate number " + (i + 1) + ": " + tmpIssuer.getSubjectDN() + ", " + tmpIssuer.getSerialNumber(), null);
        resultKey = null;
        try {
          boolean trustChecked;
          resultKey = tmpIssuer.getPublicKey();
          // If the candidate's key is usable as it stands, the cheaper signature check runs first.
          // Otherwise the trust check runs first, and its result supplies the key used for
          // verification, which is expected to carry the domain parameters.
          if (checkKeyParams(resultKey)) {
            //the signature is verified before the trust check
            trustChecked = false;
          } else {
            log.debug(transactionId, "Domain parameters are not included, performing trust check first", null);
            currentCertTrustResult = trustProfile.isIssuerTrustedToIssueCRL(tmpIssuer, crlTime, supplementals, transactionId);
            trustChecked = true;
            // A null or untrusted result clears resultKey, so this candidate skips signature
            // verification.
            if (currentCertTrustResult == null) {
              log.warn(transactionId, "Unexpected null result from trust profile", null);
              resultKey = null;
            } else if (currentCertTrustResult.isCertificateTrusted()) {
              certTrusted = true;
              resultKey = currentCertTrustResult.getPublicKey();
            } else {
              resultKey = null;
            }
          }

          if (resultKey != null) {
            boolean signatureValid = true;
            try {
              // Any exception from verify counts as an invalid signature; candidate is cleared so
              // this candidate cannot be recorded as acceptedIssuer.
              crlSource.verify(resultKey, null);
            } catch (Exception e) {
              log.debug(transactionId, "Signature invalid", e);
              signatureValid = false;
              candidate = null;
            }

            if (signatureValid) {
              // With trust already established, a valid signature is enough: the candidate becomes
              // the source's issuer and the search stops.
              if (trustChecked) {
                crlSource.setIssuer(tmpIssuer);
                certTrustResult = currentCertTrustResult;
                acceptedIssuer = tmpIssuer;
                break;
              }
              // The signature matched, so only now is trust asked for this candidate.
              currentCertTrustResult = trustProfile.isIssuerTrustedToIssueCRL(tmpIssuer, crlTime, supplementals, transactionId);
              if (currentCertTrustResult == null) {
                log.warn(transactionId, "Unexpected null result from trust profile", null);
                // A null trust result is accepted only for the last candidate, so that a
                // certificate whose signature matched is still recorded as the issuer when nothing
                // better remains.
                if (i == (length - 1)) {
                  crlSource.setIssuer(tmpIssuer);
                  certTrustResult = currentCertTrustResult;
                  acceptedIssuer = tmpIssuer;
                  break;
                }
              } else {
                // Trusted and signature valid: the candidate is set on the source and the search
                // ends successfully.
                if (currentCertTrustResult.isCertificateTrusted()) {
                  crlSource.setIssuer(tmpIssuer);
                  certTrusted = true;
                  certTrustResult = currentCertTrustResult;
                  acceptedIssuer = tmpIssuer;
                  break;
                }
                // The last candidate with a matching signature is recorded as issuer even though
                // it is untrusted, so its trust result (and revocation info) is reported.
                if (i == (length - 1)) {
                  crlSource.setIssuer(tmpIssuer);
                  certTrustResult = currentCertTrustResult;
                  acceptedIssuer = tmpIssuer;
                  break;
                }
              }
            }
          }
        } catch (Exception e) {
          log.warn(transactionId, "Cannot verify signature", e);
        }
        // Reached only when a candidate was not accepted (no break); its result and certificate
        // overwrite the earlier values, so after the loop they describe the last candidate tried.
        log.debug(transactionId, "Issuer candidate number " + (i + 1) + " (" + crlIssuer[i].getSubjectDN() + ", " + crlIssuer[i].getSerialNumber() + ") not accepted as CRL issuer.", null);
        certTrustResult = currentCertTrustResult;
        acceptedIssuer = candidate;
      }
      // acceptedIssuer is null when there were no candidates or the last one tried failed
      // signature verification. The result is then untrusted with no key, but it keeps any
      // revocation info from that candidate's trust check.
      if (acceptedIssuer == null) {
        log.warn(transactionId, "CRL issuer certificate not found", null);
         TrustResultImpl res = new TrustResultImpl(false, null);
         if (certTrustResult != null) res.setRevocationInfoList(certTrustResult.getRevocationInfoList());
         return res;
      }

      // Combines the trust flag with resultKey, which holds the key from the last candidate
      // examined; for an accepted trusted issuer this is the key that verified the CRL.
      TrustResultImpl res = new TrustResultImpl(certTrusted, resultKey);
      if (certTrustResult != null) res.setRevocationInfoList(certTrustResult.getRevocationInfoList());
      return res;
    }
    else {
    	// An issuer certificate is already set on the source, for example by an earlier call, so
    	// only its trust at crlTime is checked and the CRL signature is not verified again here.
    	return trustProfile.isIssuerTrustedToIssueCRL(sourceIssuer, crlTime, supplementals, transactionId);
    }
  }

  /**
   * finds the revocation source for the given distribution point of this certificate
   */
  protected RevocationSource getRevocationSource(DistributionPointSource distributionPoint, Date concernedDate, X509Certificate certificate, X509Certificate issuingCert, Hashtable supplementalRevocationSources, boolean useSupplementalsOnly, RevocationProfile profile, TransactionId transactionId) throws StatusCheckingException, RevocationStoreException {
    // Returns the CRL source for one distribution point, preferring a matching supplemental
    // source. It returns null when no point was given, when supplementals are required but none
    // matches, or when neither a URL nor a supplemental source exists.
    RevocationSource requestedCrlSource = null;

    //check url & Create CRLDistributionPoint
    if (distributionPoint != null) {
      String url = distributionPoint.getUrl();
      if (url == null) {
        log.warn(transactionId, "Distribution point (" + distributionPoint + ") does not contain a URL.", null);
        // "pki:dummy" marks a point without a URL; such a point can only be served by a
        // supplemental source (see the check further down).
        url = "pki:dummy";
      }
      // The profile sets a maximum CRL age per URL; it is passed to the store along with the
      // request.
      long maxCrlAge = profile.getMaxRevocationAge(url);

      CRLRevocationSource supplemental = null;

      if (supplementalRevocationSources != null) {
        // Supplemental sources are keyed by the normalized issuer DN followed by the decimal
        // reason flags. For the all-reasons point created in getCertificateStatus the key is the
        // certificate issuer's normalized DN followed by "-1".
        String issuerDnNormalized = distributionPoint.getNormalizedIssuer();
        if (issuerDnNormalized == null) {
          try {
            issuerDnNormalized = NameUtils.getNormalizedName((Name) certificate.getIssuerDN());
          } catch (UtilsException e) {
            log.debug(transactionId, "No mapping to supplemental CRL revocation source possible.", e);
            issuerDnNormalized = null;
            // If the issuer DN cannot be normalized, no supplemental mapping is possible; with
            // supplementals required the point yields no source.
            if(useSupplementalsOnly){
              return null;
            }
          }
        }

        supplemental = (CRLRevocationSource) supplementalRevocationSources.get(issuerDnNormalized + distributionPoint.getReasonFlags());
        if (supplemental != null) {
          // The supplemental source is told which distribution point URL it is standing in for.
          supplemental.setUri(url);
          if (log.isDebugEnabled()) {
            if (!url.equals("pki:dummy")) {
              log.debug(transactionId, "Found supplemental revocation source for distribution point \"" + url + "\".", null);
            } else {
              log.debug(transactionId, "Found supplemental revocation source.", null);
            }
          }
        } else {
          // No supplemental source matched, and supplementals-only mode forbids fetching from the
          // URL.
          if (useSupplementalsOnly) {
            log.debug(transactionId, "No mapping to supplemental CRL revocation source possible.", null);
            return null;
          }
        }
      }

      // Only a real URL or a found supplemental source gives the store something to work with.
      if (!url.equals("pki:dummy") || supplemental != null) {

        List crlDistributionPointsHelper = distributionPoint.getUrls();
        Name crlIssuerForRetrieve = distributionPoint.getIssuer();
        //pass the crl issuer and urls of the distribution point to the store, if any

        List crlIssuerHelper = Collections.EMPTY_LIST;
        // The point's URLs and cRLIssuer are passed to the store as a one-element list of
        // CRLDistributionPointInfo, or as an empty list when the point has neither.
        if (((crlDistributionPointsHelper != null) && (!crlDistributionPointsHelper.isEmpty())) || (crlIssuerForRetrieve != null)) {
          crlIssuerHelper = Collections.nCopies(1, new CRLDistributionPointInfo(crlIssuerForRetrieve, crlDistributionPointsHelper));
        }

        requestedCrlSource = sourceStore.getRevocationSource(url, "crl", concernedDate, maxCrlAge, certificate, supplemental, useSupplementalsOnly, crlIssuerHelper, transactionId);
        if (requestedCrlSource == null) {
          log.warn(transactionId, "Got null result form revocation source store", null);
          requestedCrlSource = null;
        } else {
          if (!(requestedCrlSource instanceof CRLRevocationSource)) {
            // The store must hand back a CRL source for the "crl" type; anything else is an
            // internal error with code :10.
            throw new StatusCheckingException("Got invalid revocation source type from store", null, getClass().getName() + ":10");
          }
        }
      } else {
        // no url or source neither
        requestedCrlSource = null;
      }
    } else {
      log.warn(transactionId, "Null distribution point", null);
      requestedCrlSource = null;
    }

    return requestedCrlSource;
  }

  /**
   * groups the distribution points and alternative distribution points that correspond to the given certificate by there reason flags
   * @param cert certificate whose distribution points (and alternative ones) have to be grouped
   * @return a Map containing the found distribution points (or the alternative ones, if any) tagged by there reason flags
   */
  protected Map groupDistributionPoints(X509Certificate cert, X509Certificate issuerCertificate, Date date, TransactionId transactionId) throws X509ExtensionInitException{
    // Returns a map from reason flags (Integer) to sets of DistributionPointSource. Configured
    // alternative points replace the certificate's own points entirely whenever any are
    // configured.
    if (cert == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    Map distributionPoints = null;
    Set alternativeDistributionPoints = configuration.getAlternativeDistributionPoints(cert, issuerCertificate, date);
    // Treats "no alternatives configured" like an empty set, so the check below needs no null
    // handling.
    if (alternativeDistributionPoints == null) alternativeDistributionPoints = Collections.EMPTY_SET;

    // Points from the certificate's CRLDistributionPoints extension are grouped under their reason
    // flags; the map is also consulted when building alternative points.
    Hashtable distributionPointsByReasonFlags = new Hashtable(1);
    CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
    if (crlDistributionPoints != null) {
      Enumeration allDistributionPoints = crlDistributionPoints.getDistributionPoints();
      while (allDistributionPoints.hasMoreElements()) {
        iaik.asn1.structures.DistributionPoint dp = (iaik.asn1.structures.DistributionPoint) (allDistributionPoints.nextElement());
        try{
          // A point that cannot be turned into a DistributionPointSource is logged and skipped, so
          // the other points of the certificate are still grouped.
          DistributionPointSource dpSrc = new DistributionPointSource(dp, transactionId);
          int reasons = dpSrc.getReasonFlags();
          Integer flags = new Integer(reasons);
          Set sources = (Set) distributionPointsByReasonFlags.get(flags);
          if (sources == null) {
            sources = new HashSet();
            distributionPointsByReasonFlags.put(flags, sources);
          }
          sources.add(dpSrc);
        } catch(StatusCheckingException e){
          log.error(transactionId,"Can't handle this crl distribution point.",e);
        }

      }
    }

    if (!alternativeDistributionPoints.isEmpty()) {
      Hashtable alternativeDistributionPointsByReasonFlags = new Hashtable(1);
      Iterator dps = alternativeDistributionPoints.iterator();
      while (dps.hasNext()) {
        DistributionPoint dp = (DistributionPoint) (dps.next());
        // Only alternative points of type "crl" are used. If none qualify, the result is an empty
        // map even when the certificate has its own points.
        if (dp.getType().equals("crl")) {
          CRLDistributionPoint crlDp = (CRLDistributionPoint) dp;
          String url = crlDp.getUri();
          if (url == null) {
            log.warn(transactionId, "alternative distribution point url for certificate " + cert + " is null, thus ignoring", null);
            continue;
          }
          int reasons = crlDp.getReasonCodes();
          Integer flags = new Integer(reasons);
          List crlIssuer = null;

          // The URLs of a certificate point with the same reason flags are passed along with the
          // alternative point. Set order is unspecified, so with several such points any one of
          // them may supply the URLs.
          Set matchingDistributionPoints = (Set) distributionPointsByReasonFlags.get(flags);
          if (matchingDistributionPoints != null && !matchingDistributionPoints.isEmpty()){
            crlIssuer = ((DistributionPointSource)matchingDistributionPoints.iterator().next()).getUrls();
          }

          // The alternative point carries its own URI, issuer DN and reason flags.
          DistributionPointSource dpSrc = new DistributionPointSource(url, crlIssuer, crlDp.getIssuerDN(), reasons, transactionId);
          Set sources = (Set) alternativeDistributionPointsByReasonFlags.get(flags);
          if (sources == null) {
            sources = new HashSet();
            alternativeDistributionPointsByReasonFlags.put(flags, sources);
          }
          sources.add(dpSrc);
          log.debug(transactionId, "Found alternative distribution point: " + dpSrc, null);
        }
      }
      // Returned maps are mutable Hashtables; getCertificateStatus may add an all-reasons entry to
      // them.
      distributionPoints = alternativeDistributionPointsByReasonFlags;
    } else {
      distributionPoints = distributionPointsByReasonFlags;
    }
    return distributionPoints;
  }

  /**
   * Adds the given distribution point to the given hashtable. In case it is a distribution
   * point for all reasons, it is only added with ALL_REASONS_KEY as the key (!).
   * @param dp the distribution point to add.
   * @param ht the hashtable to add it to.
   */
  protected void addByReasonCode(DistributionPointSource dp, Hashtable ht){
    // Files the point under each single reason bit it covers, or only under ALL_REASONS_KEY (-1)
    // when it covers all reasons. An existing key keeps its first point. For example, flags 0x12
    // add the point under keys 2 and 16.
    int reasons = dp.getReasonFlags();

    if(reasons == ALL_REASONS_KEY){
      Integer tmp = new Integer(ALL_REASONS_KEY);
      if(! ht.containsKey(tmp)){
        ht.put(tmp,dp);
      }
    }
    else{
      // The nine tests below cover bits 1 through 256, the same bits whose sum is ALL_REASONS_MASK
      // (511).
      if((reasons & 1) != 0){
        Integer tmp = new Integer(1);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
      if((reasons & 2) != 0){
        Integer tmp = new Integer(2);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
      if((reasons & 4) != 0){
        Integer tmp = new Integer(4);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
      if((reasons & 8) != 0){
        Integer tmp = new Integer(8);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
      if((reasons & 0x10) != 0){
        Integer tmp = new Integer(16);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
      if((reasons & 0x20) != 0){
        Integer tmp = new Integer(32);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
      if((reasons & 0x40) != 0){
        Integer tmp = new Integer(64);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
      if((reasons & 0x80) != 0){
        Integer tmp = new Integer(128);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
      if((reasons & 0x100) != 0){
        Integer tmp = new Integer(256);
        if(! ht.containsKey(tmp)){
          ht.put(tmp,dp);
        }
      }
    }
  }

  /**
   * Returns true when any full name of the certificate's distribution point appears among the
   * CRL's issuing distribution point names. A relative (RDN) name is first appended to certIssuer,
   * which is changed in place, and is compared as a directoryName.
   */
  protected boolean matchDistributionPointName(GeneralNames issuingDistPointNames, ASN1Type certDistPointNameOrIssuer, Name certIssuer, TransactionId transactionId) throws StatusCheckingException {
    GeneralNames certDistPointFullNames = null;
    if (certDistPointNameOrIssuer instanceof GeneralNames) {
      certDistPointFullNames = (GeneralNames)certDistPointNameOrIssuer;
    } else if (certDistPointNameOrIssuer instanceof RDN) {
      // A relative name without a base name cannot be resolved, so there is no match rather than
      // an error.
      if (certIssuer == null) {
        log.debug(transactionId, "Found no DistributionPointName match for \"" + certDistPointNameOrIssuer + "\" in IssuingDistributionPoint extension of crl. certDistributionPointName is an RDN but no base name available.", null);
        return false;
      } else {
        certIssuer.addRDN((RDN) certDistPointNameOrIssuer);
        certDistPointFullNames = new GeneralNames(new GeneralName(GeneralName.directoryName, certIssuer));
      }
    } else {
      // Any other ASN.1 type in the certificate's point name is reported with code :14.
      throw new StatusCheckingException("Wrong ASN1Type in DistributionPointName field of CRLDisrtibutionPoints extension of certificate.", null, getClass().getName() + ":14");
    }
    boolean matched;
    Enumeration fullNames = certDistPointFullNames.getNames();
    // The scan stops at the first name contained in issuingDistPointNames and reports no match
    // when the enumeration runs out.
    while (true) {
      if (fullNames.hasMoreElements())
        if (issuingDistPointNames.contains((GeneralName) fullNames.nextElement()))
        {
          matched = true;
          break;
        }
        else continue;
      else {
        matched = false;
        break;
      }
    }
    if (!matched) {
      log.debug(transactionId, "Found no DistributionPointName match for \"" + certDistPointNameOrIssuer + "\" in IssuingDistributionPoint extension of crl.", null);
    } else {
      log.debug(transactionId, "Found DistributionPointName match for \"" + certDistPointNameOrIssuer + "\" in IssuingDistributionPoint extension of crl.", null);
    }
    return matched;
  }

  /**
   * Returns true when any critical entry extension OID is missing from
   * SupportedCRLExtensions.ENTRY_EXTENSIONS; an entry without critical extensions (null set) is
   * fine.
   */
  protected boolean hasUnsupportedCriticalExtension(RevokedCertificate rc){
    Set oids = rc.getCriticalExtensionOIDs();
    if(oids != null){
      Iterator it = oids.iterator();
      String tst = null;

      while(it.hasNext()) {
        tst = (String)it.next();
        if (! SupportedCRLExtensions.ENTRY_EXTENSIONS.contains(tst)) {
          return true;
        }
      }
    }

    return false;
  }

  protected AbstractRevocationStatus checkMemoryCrlEntry(X509Certificate certificate, CRLRevocationSource crlSource, Date concernedDate, TransactionId transactionId) {
    // The parameter already has this type, so this test rejects only a null source.
    if(!(crlSource instanceof CRLRevocationSource)){
      throw new IllegalArgumentException("Wrong type of crl revocation source.");
    }

    AbstractRevocationStatus status;
    try {
      // Database-backed CRLs are looked up through their stored entries; every other source is
      // handled as an in-memory CRL.
      if(crlSource instanceof DBCRLRevocationSource){
        status = checkCrlEntry(certificate,crlSource, concernedDate, transactionId);
      }
      else{
        MemoryCRLRevocationSource memCrlSource = (MemoryCRLRevocationSource)crlSource;

        //search for cert in crl
        RevokedCertificate rc = memCrlSource.getCRL().containsCertificate(certificate);

        if (rc != null){
          log.debug(transactionId,"certificate on crl",null);

          if (hasUnsupportedCriticalExtension(rc)) {
            log.warn(transactionId,"RevokedCertificate contains unsupported CRL Entry Extension. Setting certificate status to unknown.", null);
            return new UnknownRevocationStatus(concernedDate, "UnSupportedCriticalExtension");
          }

          // The reason code extension is optional and may be null.
          ReasonCode reasonCode = (ReasonCode) rc.getExtension(ReasonCode.oid);
          Date revocationDate= rc.getRevocationDate();

          // As in checkCrlEntry, a revocation dated after concernedDate leaves the certificate
          // good at that date; the reason text is only logged.
          if (revocationDate.after(concernedDate)){
            String reasonCodeStr;
            if (reasonCode!=null) {
              int reasonCodeInt = reasonCode.getReasonCode();
              if (reasonCodeInt>=0 && reasonCodeInt<RevocationStatusRevoked.ALL_ARRAY.length) reasonCodeStr=RevocationStatusRevoked.ALL_ARRAY[reasonCodeInt];
              else reasonCodeStr="unexpected reason code "+reasonCodeInt;
            } else
              reasonCodeStr="no reason code included";
            log.info(transactionId,"certificate revoked at "+revocationDate+" (reason: "+reasonCodeStr+"), but valid at "+concernedDate,null);
            status = new GoodStatus(concernedDate);
          }
          else{
            if (reasonCode != null) {
              int reason = reasonCode.getReasonCode();
              log.debug(transactionId,"certificate revoked, reason code "+reason,null);
              // 6 is certificateHold
              if ( reason == 6 ) status = new UnknownRevocationStatus(concernedDate, "CertificateOnHold");
              else if(reason == 8) { // 8 is for removeFromCRL
                log.error(transactionId, "got unexpected removeFromCRL reason code, setting status to unknown", null);
                status = new UnknownRevocationStatus(concernedDate, "ServiceError");
              }
              else {
                status = new RevokedStatus(concernedDate, reason, revocationDate);
              }
            } else {
              // An entry without a reason code is reported as revoked with code 0 (unspecified).
              status = new RevokedStatus(concernedDate, 0, revocationDate);
            }
          }
        }
        else {
          log.debug(transactionId,"certificate not on crl",null);
          status = new GoodStatus(concernedDate);
        }
      }
    }
    catch (X509ExtensionInitException ex1){
      // A reason code extension that cannot be parsed makes the status unknown rather than letting
      // the exception reach the caller.
      log.error(transactionId,"Failed investigating the CRL.",ex1);
      status = new UnknownRevocationStatus(concernedDate, "ServiceError");
    }
    return status;
  }

  /**
   * Entry point. It checks arguments and validity, groups the distribution points, and then
   * follows one of two policies: all-reasons points, where the first trusted CRL that decides the
   * status wins, or per-reason points, which must together cover every reason bit.
   */
  @Override
  public RevocationStatus getCertificateStatus(X509Certificate cert, boolean volatileCa, X509Certificate issuingCert, PublicKey issuerPublicKey, Date concernedDate, String chainingMode, SupplementalRevocationSources supplementals, RevocationTrustProfile trustProfile, RevocationProfile profile, TransactionId transactionId) throws StatusCheckingException, X509ExtensionInitException {
    log.debug(transactionId, "Entering CRLCertificateStatusChecker.", null);

    // Without configuration neither alternative points nor the indirect CRL setting can be read,
    // so the call fails with code :1.
    if (configuration == null) {
      throw new StatusCheckingException("Status checking not yet configured", null, getClass().getName() + ":1");
    }

    if (trustProfile == null) {
      throw new NullPointerException("Trust profile mustn't be null");
    }
    if (cert == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    }
    if (concernedDate == null) {
      throw new NullPointerException("Argument \"concernedDate\" must not be null.");
    }
    if (profile == null) {
      throw new NullPointerException("Profile mustn't be null");
    }

    try {
      // The certificate itself must be valid at concernedDate; otherwise there is no revocation
      // status to give and the call fails with code :2.
      cert.checkValidity(concernedDate);
    } catch (Exception e) {
      log.error(transactionId, "provided certificate not valid at " + concernedDate, e);
      throw new StatusCheckingException("Certificate must be valid", e, getClass().getName() + ":2");
    }

    Map distributionPoints = groupDistributionPoints(cert, issuingCert, concernedDate, transactionId);

    Integer allKey = new Integer(ALL_REASONS_KEY);

    Set dps = null;

    Hashtable certIssuerToSourceTable = null;
    boolean useSupplementalRevocationSourcesOnly = false;

    if(supplementals != null) {
      useSupplementalRevocationSourcesOnly = supplementals.useSupplementalRevocationSourcesOnly();

      certIssuerToSourceTable = supplementals.getCrlRevocationSources();

      // Supplementals-only mode with no supplemental CRL sources could never produce a source, so
      // it fails early with code :6.
      if(useSupplementalRevocationSourcesOnly &&
        (certIssuerToSourceTable == null || (certIssuerToSourceTable != null && certIssuerToSourceTable.isEmpty()))){
        throw new StatusCheckingException("Should use supplemental revocation sources only, but no supplemental CRL revocation sources available", null, getClass().getName() + ":6");
      }

      // Without any distribution point a placeholder all-reasons point ("pki:dummy", flags -1) is
      // added, so a supplemental source stored under the issuer DN plus "-1" can still be found.
      if (distributionPoints.isEmpty() && certIssuerToSourceTable != null && !certIssuerToSourceTable.isEmpty()) {
        DistributionPointSource crlDistributionPointSource = new DistributionPointSource("pki:dummy", -1, transactionId);

        Set sources = new HashSet(1);
        sources.add(crlDistributionPointSource);
        distributionPoints.put(allKey, sources);
      }
    }

    Set allDps = distributionPoints.keySet();
    // All-reasons points take precedence: when present, points for single reasons are not
    // consulted at all.
    dps = (Set) distributionPoints.get(allKey);
    if(dps != null){
      // the case where there are points for all reason codes

      AbstractRevocationStatus finalStatus = null;
      // Each point is tried in turn; the first trusted CRL whose entry check gives Valid or
      // Invalid ends the search. Unknown results are remembered and may be replaced by a later
      // trusted CRL.
      for (DistributionPointSource dp : (Set<DistributionPointSource>)dps) {
        RevocationSource crlSource = null;
        try {
          crlSource = getRevocationSource(dp, concernedDate, cert, issuingCert, certIssuerToSourceTable, useSupplementalRevocationSourcesOnly, profile, transactionId);
        } catch (RevocationStoreException ex1) {
          log.warn(transactionId, "Can't get revocation info " + dp, ex1);
          crlSource = null;
          // A store failure only marks the status unavailable, and the next point is still tried.
          finalStatus = new UnknownRevocationStatus(concernedDate, "ServiceUnavailable");
        }
        if (crlSource == null) {
          log.warn(transactionId, "Cannot get CRL from " + dp, null);
          finalStatus = new UnknownRevocationStatus(concernedDate, "ServiceUnavailable");
        } else {
          if (!(crlSource instanceof CRLRevocationSource)) {
            log.error(transactionId, "Internal error, got wrong revocation source type", null);
            throw new StatusCheckingException("Internal error, got wrong .revocation source type", null, getClass().getName() + ":3");
          }

          CRLRevocationSource crlRevSource = (CRLRevocationSource) crlSource;
          RevocationOutcome status = checkCrlSource(crlRevSource, dp, cert, volatileCa, trustProfile, concernedDate, chainingMode, supplementals, transactionId);

          // Trusted CRL: its entry is looked up, and the trust infos of the CRL issuer plus an
          // info for this CRL are attached to the status.
          if (status.isTrusted()) {
            AbstractRevocationStatus crlStatus = checkMemoryCrlEntry(cert, crlRevSource, concernedDate, transactionId);
            crlStatus.addRevocationInfos(status.getTrustResult().getRevocationInfoList());
            crlStatus.addRevocationInfo(RevocationFactory.getInstance(transactionId).createRevocationInfo(cert, crlSource));
            finalStatus = crlStatus;
            String statusString = finalStatus.getStatusCode();
            if (statusString.equals("Invalid") || statusString.equals("Valid")) {
              return finalStatus;
            }
          }
          else {
            log.warn(transactionId, "CRL not trusted.", null);
            // An untrusted CRL sets the status only if no earlier point produced one, so a status
            // from an earlier point is not replaced by a later untrusted CRL.
            if (finalStatus == null) {
              log.warn(transactionId, "Setting revocation status to unknown.", null);
              // The outcome's own unknown status (such as CertNotCovered) is used when present;
              // otherwise the outcome holds an untrusted issuer result and
              // IssuerCertificateNotTrusted is reported.
              finalStatus = status.getStatus();
              if (finalStatus == null) {
                TrustResult trustResult = status.getTrustResult();
                finalStatus = new UnknownRevocationStatus(concernedDate, "IssuerCertificateNotTrusted");
                finalStatus.addRevocationInfos(trustResult.getRevocationInfoList());
                finalStatus.addRevocationInfo(RevocationFactory.getInstance(transactionId).createRevocationInfo(cert, crlSource));
              }
            }
          }
        }
      }
      // finalStatus can be null only if the all-reasons set held no point at all.
      if (finalStatus != null) {
        return finalStatus;
      } else {
        return null;
      }

    }
    else{
      // there are distribution points for single reason codes only
      Iterator reasons = allDps.iterator();
      // invalidButFirstStatus holds the latest unknown entry result. onHoldStatus holds the latest
      // hold or service-unavailable status, which wins over it at the end.
      AbstractRevocationStatus invalidButFirstStatus = null;
      AbstractRevocationStatus onHoldStatus = null;

      List allUsed = new ArrayList();
      // coveredReasons collects the bits of every reason key for which a CRL source was obtained
      // or attempted, and is compared with ALL_REASONS_MASK at the end.
      int coveredReasons = 0;
      List allTrustInfos = new ArrayList();

      while(reasons.hasNext()){

        Integer reason = (Integer)(reasons.next());

        dps = (Set) distributionPoints.get(reason);
        Iterator dpsiter = dps.iterator();
        while(dpsiter.hasNext()){
          DistributionPointSource dp = (DistributionPointSource) (dpsiter.next());

          //retrieve crlsource from the store
          RevocationSource crlSource = null;
          try {
            crlSource = getRevocationSource(dp, concernedDate, cert, issuingCert, certIssuerToSourceTable, useSupplementalRevocationSourcesOnly, profile, transactionId);
          } catch (RevocationStoreException ex) {
            // Unlike the all-reasons branch, a store failure here aborts the whole check with code
            // :4.
            throw new StatusCheckingException("Can't get revocation info", ex, getClass().getName() + ":4");
          }

          if (crlSource == null) {
            log.warn(transactionId, "Cannot get CRL from " + dp, null);
            // A missing CRL still counts its reasons as covered, but the ServiceUnavailable status
            // stored here makes the final result unknown whenever all reasons are covered.
            coveredReasons = coveredReasons | reason.intValue();
            onHoldStatus = new UnknownRevocationStatus(concernedDate, "ServiceUnavailable");
          } else {
            if (!(crlSource instanceof CRLRevocationSource)) {
              log.error(transactionId, "Internal error, got wrong revocation source type", null);
              throw new StatusCheckingException("Internal error, got wrong revocation source type", null, getClass().getName() + ":5");
            }
            CRLRevocationSource crlRevSource = (CRLRevocationSource) crlSource;
            // Reasons count as covered as soon as a CRL source is obtained, before checkCrlSource
            // has judged the CRL.
            coveredReasons = coveredReasons | reason.intValue();
            RevocationOutcome status = checkCrlSource(crlRevSource, dp, cert, volatileCa, trustProfile, concernedDate, chainingMode, supplementals, transactionId);
            TrustResult trustResult = status.getTrustResult();
            // Trust infos are gathered from every CRL checked, trusted or not, and are attached to
            // whatever status is finally returned.
            if (trustResult != null && trustResult.getRevocationInfoList() != null) {
              allTrustInfos.addAll(trustResult.getRevocationInfoList());
            }
            if (status.isTrusted()) {
              allUsed.add(crlSource);
              AbstractRevocationStatus crlStatus = checkMemoryCrlEntry(cert, crlRevSource, concernedDate, transactionId);
              String statusString = crlStatus.getStatusCode();
              // A revoked entry on any trusted CRL is final and is returned at once, with the
              // trust infos and all CRLs used so far.
              if (statusString.equals("Invalid")) {
                crlStatus.addRevocationInfos(allTrustInfos);
                crlStatus.addRevocationInfo(RevocationFactory.getInstance(transactionId).createRevocationInfo(cert, allUsed));
                return crlStatus;
              }
              else if (statusString.equals("Unknown")) {
                String unknownReason = ((UnknownRevocationStatus) crlStatus).getUnknownReason();
                // A hold is remembered separately because it takes precedence over other unknown
                // results when the final status is chosen.
                if (unknownReason.equals("CertificateOnHold")) {
                  invalidButFirstStatus = crlStatus;
                  onHoldStatus = crlStatus;
                } else {
                  invalidButFirstStatus = crlStatus;
                }
              }
            } else {
              log.warn(transactionId, "CRL not trusted, thus ignoring", null);
            }
          }
        }
      }
      AbstractRevocationStatus finalStatus;
      // All reason bits must be covered. For example, points with flags 0x0F and 0x1F0 together
      // give 511 and qualify, while 0x0F alone leaves the status unknown with reason Unspecified.
      if(coveredReasons != ALL_REASONS_MASK){
        log.warn(transactionId, "Distribution points not for all revocation reasons configured", null);
        finalStatus = new UnknownRevocationStatus(concernedDate, "Unspecified");
      } else {
        // With full coverage the order of precedence is: a hold or unavailable CRL, then any other
        // unknown entry result, and otherwise good.
        if (onHoldStatus == null) { // not on hold
          if (invalidButFirstStatus == null) {
            invalidButFirstStatus = new GoodStatus(concernedDate);
          }
          finalStatus = invalidButFirstStatus;
        } else {
          finalStatus = onHoldStatus;
        }
      }
      finalStatus.addRevocationInfos(allTrustInfos);
      // The returned status records every trusted CRL that was used, plus the trust infos gathered
      // from all checked CRLs.
      finalStatus.addRevocationInfo(RevocationFactory.getInstance(transactionId).createRevocationInfo(cert, allUsed));
      return finalStatus;
    }

  }

}
