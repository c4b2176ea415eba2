package iaik.pki.utils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is a collection of convenience methods for certificates and general name
 * handling.
 * 
 */
public class CertUtil {

  /**
   * The logger.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /** The parameter NMAX from the ADLER 32 checksum algorithm. */
  private static final int ADLER_NMAX = 3854;

  /** The parameter BASE from the ADLER 32 checksum algorithm. */
  private static final int ADLER_MODULUS = 65521;

  /**
   * Prevent instantiation of this class.
   */
  private CertUtil() {
  }

  /**
   * Calculate the ADLER-32 checksum of a byte array.
   * 
   * @param buf
   *          The byte array.
   * @param offset
   *          The offset.
   * @param length
   *          The length.
   * @return The adler 32 checksum.
   */
  public static int adler32(byte[] buf, int offset, int length) {
    // The sums start at s1 = 1 and s2 = 0, so an empty range, or a length of zero or less, returns
    // 1.
    int s1 = 1;
    int s2 = 0;

    while (length > 0) {
      // Chunks are at most ADLER_NMAX (3854) bytes. Even if every byte is 0xFF, s2 stays below
      // about 2.147e9, which fits in a signed int, so the modulo can wait until the end of the
      // chunk. Longer chunks could overflow before the reduction.
      int k = (length < ADLER_NMAX) ? length : ADLER_NMAX;
      length -= k;

      for (int i = 0; i < k; i++) {
        // The mask makes each byte count as unsigned; without it, 0xFF would add -1.
        s1 += (buf[offset + i] & 0xFF);
        s2 += s1;
      }

      s1 %= ADLER_MODULUS;
      s2 %= ADLER_MODULUS;

      offset += k;
    }

    // s2 goes in the high 16 bits and s1 in the low 16; both are below 65521, so neither spills
    // over. Example: the single byte 0x61 gives s1 = s2 = 0x62, so the result is 0x00620062.
    return ((s2 << 16) | s1);
  }

  /**
   * See if, from the given argument <code>issuerCertificate</code>, the
   * certificate <code>subjectCertificate</code> could have been issued. This
   * methods performs the same checks as
   * {@link #checkIssuer(X509Certificate,X509Certificate,boolean,Date,TransactionId)}
   * . If the cert of <code>issuerCertificate</code> could be retrieved from
   * the <code>CertInfo</code> object and the check succeeds, a corresponding
   * <code>CertIssuer</code> object is created in the store, its status is
   * set and it is returned, otherwise <code>null</code> is returned.
   * 
   * @param issuerCertificate
   *          The certificate assumed to be the issuer of
   *          <code>subjectCertificate</code>.
   * @param subjectCertificate
   *          The certificate assumed to be signed by the issuer.
   * @param mustHaveSubjectKeyIdentifier
   *          If <code>true</code>, a subject certificate without
   *          AuthorityKeyIdentifier is accepted as self issued.
   * @param certInfoStore
   *          in which to store status.
   * @param when
   *          The date for which the certificate is checked for validity. May be
   *          <code>null</code>, in which case no validity check is
   *          performed.
   * @param id
   * 			The transaction id.
   * @return the matching issuer.
   */
  public static CertIssuer checkIssuer(CertInfo issuerCertificate,
      X509Certificate subjectCertificate, boolean mustHaveSubjectKeyIdentifier,
      CertInfoStore certInfoStore, Date when, TransactionId id) {
    // Stays null on a non-match and on any CertInfoStoreException, whether from loading the
    // certificate or from writing to the store. A store failure therefore looks the same as a
    // non-match.
    CertIssuer result = null;
    try {
      X509Certificate cert = issuerCertificate.getCertificate(id);
      if (checkIssuer(cert, subjectCertificate, mustHaveSubjectKeyIdentifier,
          when, id)) {
        // The store entry is created only after the check has passed, and its status is set after
        // it is created.
        result = certInfoStore.createCertIssuer(issuerCertificate,
            1, id);
        result.setStatus(2);
      }
    } catch (CertInfoStoreException ex) {
    }
    return result;
  }

  /**
   * See if, from the given argument <code>issuerCertificate</code>, the
   * certificate <code>subjectCertificate</code> could have been issued.
   * 
   * @param issuerCertificate
   *          The certificate assumed to be the issuer of
   *          <code>subjectCertificate</code>.
   * @param subjectCertificate
   *          The certificate assumed to be signed by the issuer.
   * @param mustHaveSubjectKeyIdentifier
   *          If <code>true</code>, a subject certificate without
   *          AuthorityKeyIdentifier is accepted as self issued.
   * @param when
   *          The date for which the certificate is checked for validity. May be
   *          <code>null</code>, in which case no validity check is
   *          performed.
   * @param id
   * 			The transaction id.
   * @return Whether the certificate <code>subjectCertificate</code>
   *         could have been issued by <code>issuerCertificate</code>.
   */
  public static boolean checkIssuer(X509Certificate issuerCertificate,
      X509Certificate subjectCertificate, boolean mustHaveSubjectKeyIdentifier,
      Date when, TransactionId id) {
    boolean result;

    // Guarded so the message string is built only when debug logging is on.
    if (log_.isDebugEnabled()) {
      String compare = (when == null) ? "" : "validity and";
      log_.debug(id, "Checking " + compare + " key id for issuer \""
          + issuerCertificate.getSubjectDN() + " (serial number: "
          + issuerCertificate.getSerialNumber() + ")\".", null);
    }

    // Only the issuer certificate's validity at 'when' is checked, not the subject's. Expired or
    // not yet valid means false, and no identifier is compared.
    if ((when != null) && (checkValidity(issuerCertificate, when, id) != 0)) {
      result = false;
    } else {
      try {
        byte[] certAKI = null;
        GeneralName[] certAKIAuthorityCertIssuer = null;
        BigInteger certAKISerialNumber = null;

        AuthorityKeyIdentifier authorityKeyIdentifier = (AuthorityKeyIdentifier) subjectCertificate
            .getExtension(AuthorityKeyIdentifier.oid);
        // Without an AuthorityKeyIdentifier, the flag alone decides the result; no name or key of
        // the pair is compared.
        if (authorityKeyIdentifier == null) {
          if (!mustHaveSubjectKeyIdentifier) {
            log_
                .debug(id,
                    "Cert chaining invalid, no AuthorityKeyidentifier included.",
                    null);
            result = false;
          } else {
            log_
                .debug(
                    id,
                    "No AuthorityKeyIdentifier included, but certificate is self issued.",
                    null);
            result = true;
          }
        } else {
          certAKI = authorityKeyIdentifier.getKeyIdentifier();
          // The key identifier takes precedence. Issuer name and serial number are used only when
          // it is absent.
          if (certAKI == null) {
            // try authority cert issuer and authority cert serial number
            // instead
            GeneralNames authorityCertIssuer = authorityKeyIdentifier
                .getAuthorityCertIssuer();
            // Only directoryName entries of the authorityCertIssuer are considered; other name
            // types are ignored.
            certAKIAuthorityCertIssuer = (authorityCertIssuer == null) ? null
                : authorityCertIssuer.getNames(GeneralName.directoryName);
            if (certAKIAuthorityCertIssuer == null) {
              log_
                  .debug(id,
                      "Neither a KeyIdentifier nor a AuthorityCertIssuer included in "
                          + "AuthorityKeyIdentifier extension.", null);
              result = false;
            } else if (certAKIAuthorityCertIssuer.length != 1) {
              log_
                  .debug(id,
                      "More than one Directory Name included in AuthorityCertIssuer of "
                          + "AuthorityKeyIdentifier extension.", null);
              result = false;
            } else {
              try {
                Name aci = (Name) certAKIAuthorityCertIssuer[0].getName();

                // Both DNs are normalized (lower case, collapsed blanks), so differences in case
                // or spacing do not cause a mismatch.
                String normalizedAci = NameUtils.getNormalizedName(aci);
                String normalizedSubjectDN = NameUtils
                    .getNormalizedName((Name) issuerCertificate.getSubjectDN());
                if (!normalizedAci.equals(normalizedSubjectDN)) {
                  log_
                      .debug(id,
                          "AuthorityCertIssuer in AuthorityKeyIdentifier of certificate does not "
                              + "match SubjectDN of issuer certificate.", null);
                  result = false;
                } else {
                  certAKISerialNumber = authorityKeyIdentifier
                      .getAuthorityCertSerialNumber();
                  // A matching name is not enough; the serial number must also be present and
                  // equal to the issuer's.
                  if (certAKISerialNumber == null) {
                    log_
                        .debug(id,
                            "AuthorityCertIssuer but no AuthorityCertSerialNumber included in "
                                + "AuthorityKeyIdentifier extension.", null);
                    result = false;
                  } else if (certAKISerialNumber.equals(issuerCertificate
                      .getSerialNumber())) {
                    log_
                        .debug(
                            id,
                            "AuthorityCertIssuer and AuthorityCertSerialNumber in "
                                + "AuthorityKeyIdentifier of certificate match SubjectDN and serial "
                                + "number of issuer certificate.", null);
                    result = true;
                  } else {
                    log_
                        .debug(id,
                            "AuthorityCertSerialNumber in AuthorityKeyIdentifier of certificate "
                                + "does not match serial number of issuer certificate.",
                            null);
                    result = false;
                  }
                }
              } catch (ClassCastException ex) {
                log_
                    .debug(id,
                        "AuthorityCertIssuer in AuthorityKeyIdentifier extension is not a "
                            + "Directory Name.", null);
                result = false;
              } catch (UtilsException ex) {
                log_
                    .debug(
                        id,
                        "Could not compare AuthorityCertIssuer in AuthorityKeyIdentifier "
                            + "extension of certificate with SubjectDN of issuer certificate.",
                        null);
                result = false;
              }
            }
          } else {
            // This path compares the subject's AKI key identifier with the issuer's
            // SubjectKeyIdentifier. An issuer certificate without that extension can never match
            // here.
            SubjectKeyIdentifier subjectKeyIdentifier = (SubjectKeyIdentifier) issuerCertificate
                .getExtension(SubjectKeyIdentifier.oid);
            if (subjectKeyIdentifier == null) {
              log_
                  .debug(id,
                      "Could not compare key identifiers. No SubjectKeyidentifier included in "
                          + "issuer certificate.", null);
              result = false;
            } else {
              byte[] keyId = subjectKeyIdentifier.get();
              // Arrays.equals requires the same length and the same bytes.
              if (Arrays.equals(certAKI, keyId)) {
                log_.debug(id, "Key Identifiers match.", null);
                result = true;
              } else {
                log_.debug(id, "Cert chaining invalid, key identifiers don't match.",
                    null);
                result = false;
              }
            }
          }
        }
      } catch (X509ExtensionInitException ex) {
        log_.info(id, "CertIssuer: exception parsing extensions", ex);
        result = false;
      }
    }
    return result;
  }

  /**
   * See if certificate <code>subjectCertificate</code> could have been issued
   * by any of the given issuers. The status of each matching issuer is set
   * accordingly.
   * 
   * @param issuers
   *          a <code>Set</code> of <code>CertIssuer</code> objects that
   *          need to be checked.
   * @param subjectCertificate
   *          The certificate assumed to be signed by the issuer.
   * @param mustHaveSubjectKeyIdentifier
   *          If <code>true</code>, a subject certificate without
   *          AuthorityKeyIdentifier is accepted as self issued.
   * @param when
   *          The date for which the certificate is checked for validity. May be
   *          <code>null</code>, in which case no validity check is
   *          performed.
   * @param id
   * 			The transaction id.
   * @return the matching issuers.
   */
  public static Set checkIssuers(Set issuers,
      X509Certificate subjectCertificate, boolean mustHaveSubjectKeyIdentifier,
      Date when, TransactionId id) {
    // Duplicates collapse according to CertIssuer equality, since the result is a HashSet.
    Set result = new HashSet();
    CertIssuer currentIssuer;
    X509Certificate currentCert;
    // An issuer whose certificate cannot be loaded is skipped silently and is not in the result.
    for (Iterator iter = issuers.iterator(); iter.hasNext();) {
      currentIssuer = (CertIssuer) iter.next();
      try {
        currentCert = currentIssuer.getCertificate(id);
        if (checkIssuer(currentCert, subjectCertificate,
            mustHaveSubjectKeyIdentifier, when, id)) {
          // Status is set only on matching issuers; the others are left unchanged.
          currentIssuer.setStatus(2);
          result.add(currentIssuer);
        }
      } catch (CertInfoStoreException ex) {
      }
    }
    return result;
  }

  /**
   * See if certificate <code>subjectCertificate</code> could have been issued
   * by any of the given issuer certificates.
   * 
   * @param issuerCertificates
   *          An array of <code>CertInfo</code> objects which are assumed to
   *          be potential candidates for the issuer of
   *          <code>subjectCertificate</code>.
   * @param subjectCertificate
   *          The certificate assumed to be signed by the issuer.
   * @param mustHaveSubjectKeyIdentifier
   *          If <code>true</code>, a subject certificate without
   *          AuthorityKeyIdentifier is accepted as self issued.
   * @param certInfoStore
   *          in which to store status.
   * @param when
   *          The date for which the certificate is checked for validity. May be
   *          <code>null</code>, in which case no validity check is
   *          performed.
   * @param id
   * 			The transaction id.
   * @return the matching issuers.
   */
  public static Set checkIssuers(CertInfo[] issuerCertificates,
      X509Certificate subjectCertificate, boolean mustHaveSubjectKeyIdentifier,
      CertInfoStore certInfoStore, Date when, TransactionId id) {
    Set result = new HashSet();
    CertIssuer currentIssuer;
    // Every match creates a new CertIssuer in the store. A candidate whose load or store fails is
    // dropped.
    for (int i = 0; i < issuerCertificates.length; i++) {
      currentIssuer = checkIssuer(issuerCertificates[i], subjectCertificate,
          mustHaveSubjectKeyIdentifier, certInfoStore, when, id);
      if (currentIssuer != null) {
        result.add(currentIssuer);
      }
    }
    return result;
  }

  /**
   * Checks if the subject DN of the first argument and the issuer DN of the
   * second argument match in a PKIX chain. The normalized DNs are compared.
   * 
   * @param subjectCertificate
   *          the subject certificate
   * @param issuerCertificate
   *          the issuer certificate
   * @return <code>true</code>, if the names match, <code>false</code>
   *         otherwise.
   * @throws UtilsException
   *           if error occurs comparing the names.
   */
  public static boolean checkPKIXChainNaming(
      X509Certificate subjectCertificate, X509Certificate issuerCertificate)
      throws UtilsException {
    boolean result;
    // Compares the issuer DN of issuerCertificate with the subject DN of subjectCertificate, after
    // normalization. Two empty DNs both normalize to "" and so match.
    Name issuerName = (Name) issuerCertificate.getIssuerDN();
    Name subjectName = (Name) subjectCertificate.getSubjectDN();

    String normalizedIssuer = NameUtils.getNormalizedName(issuerName);
    String normalizedSubject = NameUtils.getNormalizedName(subjectName);
    result = normalizedSubject.equals(normalizedIssuer);
    return result;
  }

  /**
   * Check the cert for validity at the given date. The return value is:
   * <ul>
   * <li><code>-1</code>: The certificate expired before the given date.</li>
   * <li><code>0</code>: The certificate was valid at the given date.</li>
   * <li><code>+1</code>: The certificate is not yet valid at the given date.</li>
   * </ul>
   * 
   * @param cert
   *          the certificate to be validated.
   * @param when
   *          a date object.
   * @param id
   * 		The transaction id.
   * @return -1 if too old, 0 if still valid, and +1 if too new.
   */
  public static int checkValidity(java.security.cert.X509Certificate cert,
      Date when, TransactionId id) {
    // Only the not-yet-valid and expired exceptions are caught; they map to +1 and -1, and a
    // successful check maps to 0.
    int result;
    try {
      cert.checkValidity(when);
      log_.debug(id, "Certificate valid at " + when + ".", null);
      result = 0;
    } catch (CertificateNotYetValidException ex) {
      log_.debug(id, "Certificate not yet valid.", null);
      result = +1;
    } catch (CertificateExpiredException ex) {
      log_.debug(id, "Certificate expired.", null);
      result = -1;
    }
    return result;
  }

  /**
   * Get a SHA fingerprint of an X509CRL.
   * 
   * @param crl
   *          A CRL.
   * @return A SHA fingerprint.
   */
  public static byte[] getCRLId(X509CRL crl) {
    // A foreign CRL is re-parsed from its encoding first; if parsing fails, a RuntimeException is
    // thrown.
    return makeIaikCRL(crl).getFingerprintSHA();
  }

  /**
   * Get a SHA fingerprint of an X509Certificate.
   * 
   * @param cert
   *          A certificate.
   * @return A SHA fingerprint.
   */
  public static byte[] getCertId(java.security.cert.X509Certificate cert) {
    // A foreign certificate is re-parsed first; if parsing fails, a RuntimeException is thrown.
    return makeIaikCertificate(cert).getFingerprintSHA();
  }

  /**
   * Return the email addresses of this <code>X509Certificate</code>.
   * The email addresses are extracted from the <code>emailAddress</code>
   * attribute of the Subject name of this cert, as well as from its
   * subjectAltName extension.
   * Since the return value is a set of (Strings), no double occurrences are allowed.
   * Before being added to the set, each address is converted to lower case and
   * trimmed from leading and trailing whitespaces.
   * 
   * @param        cert  the certificate from which to get the email addresses.
   *
   * @return         A {@link Collection} of {@link String}s.
   */
  public static Collection getEmailAddresses(java.security.cert.X509Certificate cert) {
    X509Certificate myCert = makeIaikCertificate(cert);
    Collection result = new HashSet();
    // Addresses from the subject DN come first. The null check covers a DN without emailAddress
    // attributes.
    String[] nameEmails = ((Name) myCert.getSubjectDN())
        .getRDNs(ObjectID.emailAddress);
    if (nameEmails != null) {
      for (int i = 0; i < nameEmails.length; i++) {
        // Lower-casing and trimming before the add make "A@x " and "a@x" count once.
        result.add(nameEmails[i].toLowerCase().trim());
      }
    }
    try {
      SubjectAltName subjectAltName = (SubjectAltName) myCert
          .getExtension(SubjectAltName.oid);
      GeneralNames generalNames = subjectAltName.getGeneralNames();
      if (generalNames == null) {
        // do nothing
      } else {
        for (Enumeration it = generalNames.getNames(); it.hasMoreElements();) {
          GeneralName gn = (GeneralName) it.nextElement();
          // Only rfc822Name entries count; other alternative name types are ignored.
          if (gn.getType() == GeneralName.rfc822Name) {
            result.add(((String) gn.getName()).toLowerCase().trim());
          }
        }
      }
    } catch (Exception ex) {
      // missing or unparsable extension: keep the addresses found so far
    }
    return result;
  }

  /**
   * Get a certificate extension. In contrast to
   * <code>X509Certificate.getExtension(ObjectID)</code>, any exception thrown
   * by that method is <u>not</u> propagated, but simply <code>null</code> is
   * returned instead.
   * 
   * @param cert
   *          The certificate.
   * @param oid
   *          The extension's OID.
   * @return The extension, or <code>null</code> if the extension is not
   *         included.
   */
  public static V3Extension getExtension(X509Certificate cert, ObjectID oid) {
    V3Extension ext = null;
    try {
      // A parse failure returns null, the same as an absent extension, so callers cannot tell the
      // two apart.
      ext = cert.getExtension(oid);
    } catch (X509ExtensionInitException ex) {
    }
    return ext;
  }

  /**
   * Get a SHA fingerprint of an X509Certificate in string form with no
   * separation between the single bytes of the fingerprint.
   * 
   * @param cert
   *          A certificate.
   * @return A SHA fingerprint.
   */
  public static String getFingerPrintSHA(X509Certificate cert) {
    byte[] fingerPrint = cert.getFingerprintSHA();
    // The empty separator joins the byte strings with nothing between them.
    return Util.toString(fingerPrint, 0, fingerPrint.length, "");
  }

  /**
   * Gets the issuer DNs of a CRL.
   * 
   * @param crl
   *          The crl.
   * @return The issuer DNs of the CRL.
   */
  public static Enumeration getIssuerDNs(X509CRL crl) {
    return makeIaikCRL(crl).getIssuerDNs();
  }

  /**
   * Extract and return the first directory name found in a GeneralNames object.
   * All other elements of the GeneralNames are ignored.
   * 
   * @param generalNames
   *          the <code>GeneralNames</code> object.
   * @return the first encountered Name of the GeneralNames or
   *         <code>null</code> if no directory Name is included.
   */
  public static Name getName(GeneralNames generalNames) {
    if (generalNames == null) {
      return null;
    }

    // Only the first directoryName is returned, so the order inside the GeneralNames decides which
    // one.
    Enumeration gns = generalNames.getNames();
    while (gns.hasMoreElements()) {
      GeneralName gn = (GeneralName) gns.nextElement();
      if (gn.getType() == GeneralName.directoryName) {
        return (Name) gn.getName();
      }
    }
    return null;
  }

  /**
   * Return the SubjectDN of the given certificate as
   * {@link iaik.asn1.structures.Name}. The certificate is converted to an
   * {@link iaik.x509.X509Certificate} if necessary.
   * @param cert the certificate.
   * @return The SubjectDN of the certificate.
   */
  public static Name getSubjectDN(java.security.cert.X509Certificate cert) {
    return (Name) makeIaikCertificate(cert).getSubjectDN();
  }

  /**
   * Extract and return the first URI found in a GeneralNames object. All other
   * elements of the GeneralNames are ignored.
   * 
   * @param generalNames
   *          the <code>GeneralNames</code> object.
   * @return the first encountered URL of the generalNames or <code>null</code>
   *         if no URL is included.
   */
  public static String getURL(GeneralNames generalNames) {
    if (generalNames == null) {
      return null;
    }
    Enumeration gns = generalNames.getNames();
    GeneralName gn;
    // Stops at the first URI. If none is found, including for an empty GeneralNames, the result is
    // null.
    do {
      if (!gns.hasMoreElements()) {
        return null;
      }
      gn = (GeneralName) gns.nextElement();
    } while (gn.getType() != GeneralName.uniformResourceIdentifier);
    return (String) gn.getName();
  }

  /**
   * Extract and return all URIs found in a GeneralNames object. Only general
   * names of type {@link GeneralName#uniformResourceIdentifier}are considered.
   * If a general name is encountered whose value is equal to a previously
   * encountered value, this value is ignored.
   * 
   * @param generalNames
   *          the <code>GeneralNames</code> object.
   * @return a list of all uniform resource identifiers of the given
   *         <code>GeneralNames</code> object. The list may be empty, but
   *         never <code>null</code>.
   */
  public static List getURLs(GeneralNames generalNames) {
    List result = new ArrayList();
    if (generalNames == null) {
      return result;
    }
    for (Enumeration gns = generalNames.getNames(); gns.hasMoreElements();) {
      GeneralName gn = (GeneralName) gns.nextElement();
      if (gn.getType() == GeneralName.uniformResourceIdentifier) {
        String url = (String) gn.getName();
        // Duplicates are found by string equality and the first-seen order is kept. Since contains
        // is linear, the cost grows quadratically with the number of URIs.
        if (!result.contains(url)) {
          result.add(url);
        }
      }
    }
    return result;
  }

  /**
   * Calculate the hash code to be used for byte arrays of key identifiers or
   * other short binary identifiers. The hash algorithm uses the first 48 bytes
   * of the array.
   * 
   * @param data
   *          The byte array to calculate the hash code of.
   * @return The hash code.
   */
  public static int hashCode(byte[] data) {
    // Seeding with the length makes arrays that share their first 48 bytes but differ in length
    // hash differently. Bytes after index 47 never affect the result.
    int result = data.length;
    int end = data.length < 48 ? data.length : 48;
    for (int i = 0; i < end; ++i) {
      // Rotates left by 7 bits, then XORs in the unsigned byte. Example: {0x01} gives 1, then 128,
      // then 129. An empty array gives 0.
      result = (result >>> 25 | result << 7) ^ (data[i] & 0xFF);
    }
    return result;
  }

  /**
   * Convert an existing or foreign <code>X509CRL</code> to a
   * <code>iaik.x509.X509CRL</code> if necessary.
   * 
   * @param crl
   *          A crl.
   * @return The converted crl.
   */
  public static iaik.x509.X509CRL makeIaikCRL(X509CRL crl) {
    // An IAIK CRL is returned as is. Any other is re-parsed from its encoding.
    if (crl instanceof iaik.x509.X509CRL) {
      return (iaik.x509.X509CRL) crl;
    } else {
      try {
        return new iaik.x509.X509CRL(crl.getEncoded());
      } catch (CRLException ex) {
        throw new RuntimeException("Could not parse certificate" + ex.getMessage());
      }
    }
  }

  /**
   * Convert an existing or foreign <code>X509Certificate</code> to a
   * <code>iaik.x509.X509Certificate</code> if necessary.
   * 
   * @param cert
   *          A certificate.
   * @return The converted certificate.
   */
  public static X509Certificate makeIaikCertificate(
      java.security.cert.X509Certificate cert) {
    // An IAIK certificate is returned as is. Any other is re-parsed from its encoding.
    if (cert instanceof X509Certificate) {
      return (X509Certificate) cert;
    } else {
      try {
        return new X509Certificate(cert.getEncoded());
      } catch (CertificateException ex) {
        throw new RuntimeException("Could not parse certificate: " + ex.getMessage());
      }
    }
  }

  /**
   * Read bytes from the given InputStream until EOF.
   * 
   * @param stream
   *          the input stream to read.
   * @return a byte array containing all bytes read from the stream.
   * @throws IOException
   *           if the stream cannot be read.
   */
  public static byte[] readStream(InputStream stream) throws IOException {
    return Util.readStream(stream);
  }

  /**
   * Get the String representation of an int value.
   * 
   * @param value
   *          an int value.
   * @return A String representation of an int value.
   */
  public static String toString(int value) {
    return Util.toString(value);
  }

  /**
   * Convert a <code>String</code> to a UTF8 encoded byte array.
   * 
   * @param s
   *          The string to convert.
   * @return The UTF8 encoded bytes of <code>s</code>.
   */
  public static byte[] toUTF8(String s) {
    try {
      // Every Java platform must support UTF-8, so this catch is not expected to run.
      return s.getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF8 encoding not found" + e.getMessage());
    }
  }

}
