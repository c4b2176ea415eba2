package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The ESSCertID class provides the basic data structures to hold certificate identifiers. They are
 * used for signing certificate attributes.<p>
 * 
 * <pre>
 * ESSCertID ::=  SEQUENCE {
 *   certHash         OCTET STRING,
 *   issuerSerial  ESSIssuerSerial OPTIONAL
 * }
 * </pre>
 * 
 * @see SigningCertificate 
 */
public class ESSCertID implements ASN1Type {
  /**
   * Package-private so ESSCertIDv2 can read and replace these fields when it encodes, decodes and
   * checks certificates.
   */
  AlgorithmID hashAlgorithm;
  SecurityProvider securityProvider;
  byte certHash[];
  ESSIssuerSerial issuerSerial;

  private static boolean debugMode = DebugCMS.getDebugMode() && false;
  /**
   * A private clone of AlgorithmID.sha1, so the shared SHA-1 identifier is not the object stored
   * in any instance.
   */
  private static final AlgorithmID defaultHashAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
  
  /**
   * Creates an ESSCertID object.
   */
  public ESSCertID() {
    // Each instance gets its own clone, so changing one instance's hashAlgorithm cannot affect the
    // default or other instances.
    this((AlgorithmID)defaultHashAlgorithm.clone());
  }

  /**
   * Creates an ESSCertID from its encoding.
   * 
   * @param asn1 The ASN.1 encoded ESSCertID.
   * @exception CodingException If the ASN.1 encoded ESSCertID cannot be parsed.
   */
  public ESSCertID(ASN1Object asn1) throws CodingException {
    // Fails here rather than later inside decode.
    if (asn1 == null) {
      throw new NullPointerException("ASN.1 object must mot be null!");
    }
    decode(asn1);
  }

  /**
   * Creates an ESSCertID object.
   * 
   * @param hashAlgorithm The hash algorithm id.
   */
  ESSCertID(AlgorithmID hashAlgorithm) {
    // After construction hashAlgorithm is never null; equals and the hash calculation depend on
    // that.
    if (hashAlgorithm == null) {
      throw new NullPointerException("Hash algorithm must not be null!");
    }
    this.hashAlgorithm = hashAlgorithm;
  }

  /**
   * Creates an ESSCertID from the given certificate and hash algorithm. 
   * 
   * @param hashAlgorithm the hash algorithm.
   * @param certificate The certificate to compute the hash for.
   * @param useIssuerSerial Determines whether to include the certificate issuer and serial
   * number (if true) or not.
   * @param securityProvider The security provider to use for calculating the cert hash, 
   * or null to use the default security provider. 
   * 
   * @exception NoSuchAlgorithmException If the message digest algorithm is not supported.
   * @exception CertificateException if the certificate's data retrieval failed.
   */
  ESSCertID(AlgorithmID hashAlgorithm, Certificate certificate, boolean useIssuerSerial, SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
    this(hashAlgorithm);
    
    // Must be set before calculateCertHash, which reads this field to choose the provider.
    this.securityProvider = securityProvider;

    if (certificate == null) {
      throw new NullPointerException("Certificate must mot be null!");
    }
    // The hash covers the certificate's full encoding, using this instance's hash algorithm.
    calculateCertHash(certificate.getEncoded());
    
    if (useIssuerSerial) {
      issuerSerial = new ESSIssuerSerial(certificate);
    }
  }

  /**
   * Creates an ESSCertID from the given certificate. The certificate hash algorithm 
   * is set to its default value (SHA-1).
   * 
   * @param certificate The certificate to compute the hash for.
   * @param useIssuerSerial Determines whether to include the certificate issuer and 
   * serial number (if true) or not.
   * @exception NoSuchAlgorithmException If the message digest algorithm is not supported.
   * @exception CertificateException if the certificate's data retrieval failed.
   */
  public ESSCertID(Certificate certificate, boolean useIssuerSerial) throws NoSuchAlgorithmException, CertificateException {
    this(certificate, useIssuerSerial, null);

  }  
  
  /**
   * Creates an ESSCertID from the given certificate. The certificate hash algorithm 
   * is set to its default value (SHA-1).
   * 
   * @param certificate The certificate to compute the hash for.
   * @param useIssuerSerial Determines whether to include the certificate issuer and 
   * serial number (if true) or not.
   * @param securityProvider The security provider to use for calculating the cert hash, 
   * or null to use the default security provider. 
   * 
   * @exception NoSuchAlgorithmException If the message digest algorithm is not supported.
   * @exception CertificateException if the certificate's data retrieval failed.
   */
  public ESSCertID(Certificate certificate, boolean useIssuerSerial, SecurityProvider securityProvider) throws NoSuchAlgorithmException, CertificateException {
    this((AlgorithmID)defaultHashAlgorithm.clone(), certificate, useIssuerSerial, securityProvider);
  }  

  /**
   * Returns the ESSCertID version number.
   * 
   * @return The version number of this ESSCertID.
   */
  int getVersion() {
    return 1;
  }

  /**
   * Encodes the given hash algorithm.
   *
   * @return The encoded structure.
   */
  ASN1Object encodeHashAlgorithm(ASN1Object encoding) {
    // Version 1 has no hash algorithm field, so the encoding is returned unchanged. ESSCertIDv2
    // overrides this to add the field.
    return encoding;
  }

  /**
   * Allows to decode the hash OID prior to the cert hash. For version 1, we expect 
   * no hash OID here and just ignore it.
   * 
   * @param asn1 the ASN1Object containing the encoding of the hash algorithm.
   * @return The number of components which have already been decoded. For version 1, 
   * we return 0.
   * @exception CodingException If an error occurred while parsing the hash OID.
   */
  int decodeHashAlgorithm(ASN1Object asn1) throws CodingException {
    // Version 1 encodings carry no algorithm, so SHA-1 is always assumed and no component is
    // consumed.
    hashAlgorithm = (AlgorithmID)defaultHashAlgorithm.clone();
    return 0;
  }

  /**
   * Uses the given ESSCertID version specific hash algorithm and given 
   * security provider, if any, to calculate the cert hash for the given 
   * certificate's DER encoding.
   * 
   * @param encodedCert The encoded cert to create the hash for. 
   * @exception NoSuchAlgorithmException If the algorithm is not supported 
   * by the security provider.
   */
  public void calculateCertHash(byte encodedCert[]) throws NoSuchAlgorithmException {
    // A null provider means the default SecurityProvider.
    SecurityProvider sp = (securityProvider == null) ? SecurityProvider.getSecurityProvider() : securityProvider;
    certHash = sp.getHash(hashAlgorithm, encodedCert);
  }

  /**
   * Sets the attribute object from the given ASN.1 structure.
   *
   * @param asn1 The ASN.1 structure representing the content of this object.
   * @exception CodingException If the given structures does not contain a syntactically 
   * correct ESSCertID.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // The algorithm decoder returns how many leading components it consumed. For example, a v2
    // sequence of algorithm, hash and issuerSerial gives nComp 3 and i 1, so the hash is read at 1
    // and issuerSerial at 2. A v1 sequence holding only the hash gives nComp 1 and i 0.
    int nComp = asn1.countComponents();
    if (nComp > 0) {
      int i = decodeHashAlgorithm(asn1);
      certHash = (byte[])asn1.getComponentAt(i++).getValue();
      if (certHash == null) {
        throw new CodingException("Invalid ESSCertID encoding: Missing cert hash!");
      }
      // At most one component may follow the cert hash; any other count is rejected.
      if (nComp == i + 1) {
        issuerSerial = new ESSIssuerSerial(asn1.getComponentAt(i));
      } else if (nComp != i) {
        throw new CodingException("Invalid number (" + nComp + ") of components in ESSCertID!");
      }
    } else {
      throw new CodingException("Invalid number (" + nComp + ") of components in ESSCertID!");
    }
  }

  public boolean equals(Object o) {
    boolean result;

    if (this == o) {
      result = true;
    } else if (o instanceof ESSCertID) {
      ESSCertID ci = (ESSCertID) o;

      // The security provider is ignored. Because of instanceof, an ESSCertID and an ESSCertIDv2
      // with the same algorithm, hash and issuerSerial compare equal.
      result = hashAlgorithm.equals(ci.hashAlgorithm) &&
        ((certHash == null && ci.certHash == null) ||
        (certHash != null && ci.certHash != null && CryptoUtils.equalsBlock(certHash, ci.certHash)));

      if (result) {
        if (issuerSerial != null && ci.issuerSerial != null) {
          result = issuerSerial.equals(ci.issuerSerial);
        } else {
          result = issuerSerial == null && ci.issuerSerial == null;
        }
      }
    } else {
      result = false;
    }

    return result;
  }
  
  
  
    /**
     * Returns the cert hash to identify a certificate.
     * 
     * @return The cert hash, or null if not set.
     */
    public byte[] getCertHash() {
      return certHash;
    }

    /**
     * Returns the hash algorithm to use. Defaults to SHA-1 object identifier.
     * 
     * @return The object identifier of the hash algorithm. 
     */
    public AlgorithmID getHashAlgorithm() {
      return hashAlgorithm;
    }

    /**
     * Returns the issuer and serial of this ESSCertID.
     * 
     * @return The issuer and serial, or null if not set.
     */
    public ESSIssuerSerial getIssuerSerial() {
      return issuerSerial;
    }

    /**
     * Returns the security provider used for cert hash calculation. If this is used,
     * it has been set by the constructor or by calling setSecurityProvider().
     * 
     * @return The security provider used for cert hash calculation. 
     */
    public SecurityProvider getSecurityProvider() {
      return securityProvider;
    }

    /**
     * Returns a hash code value for this ESSCertID.
     * 
     * @return Returns a hash code value for this ESSCertID.
     */
    public int hashCode() {
      // Derived from certHash alone, which equal objects always share.
      return Util.calculateHashCode(certHash);
    }

    /**
     * Returns whether the given certificate is identified by this ESSCertID.
     * 
     * @param certificate the certificate to check the identity for.     
     * @return Returns true if this ESSCertID identifies the given certificate.
     */
    public boolean identifiesCert(Certificate certificate) throws NoSuchAlgorithmException {
      boolean identifies = true;
      
      try {
        // The temporary ID includes issuer and serial only when this one does, so equals compares
        // the same fields. A v1 ID is always recomputed with SHA-1. A CertificateException yields
        // false, while NoSuchAlgorithmException is passed on.
        ESSCertID temp = new ESSCertID(certificate, issuerSerial != null, 
            securityProvider);
        identifies = equals(temp);
      } catch (CertificateException e) {
        identifies = false;
      }
      
      return identifies;
    }

    /**
     * Sets the cert hash to identify a certificate.
     * 
     * @param certHash The new cert hash to identify a certificate.
     */
    public void setCertHash(byte[] certHash) {
      // toASN1Object requires a cert hash, so null is rejected here.
      if (certHash != null) {
        this.certHash = certHash;
      } else {
        // we are not allowed to set this to null!
        throw new IllegalArgumentException("Cert hash is not allowed to be null!");
      }
    }

    /**
     * Sets the issuerSerial to identify a certificate.
     * 
     * @param issuerSerial The issuerSerial to identify a certificate.
     */
    public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
      this.issuerSerial = issuerSerial;
    }
    
    /**
     * Sets a new security provider to use.  
     * 
     * @param securityProvider The security provider to use for calculating the cert hash, 
     * or null to use the default security provider. 
     */
    public void setSecurityProvider(SecurityProvider securityProvider) {
      this.securityProvider = securityProvider;
    }
    
    /**
     * Returns the ASN.1 representation of this cert ID.
     * 
     * @return The ASN.1 representation of this object.
     */
    public ASN1Object toASN1Object() {
      // A default-constructed ID has no hash until setCertHash, calculateCertHash or decode
      // supplies one.
      if (certHash == null) {
        throw new RuntimeException("Cannot encode this ESSCertID: Missing cert hash!");
      }

      SEQUENCE ret = new SEQUENCE();
      // Any algorithm component must come before the cert hash, because decode consumes it first.
      encodeHashAlgorithm((ASN1Object)ret);
      ret.addComponent(new OCTET_STRING(certHash));
      if (issuerSerial != null) {
        ret.addComponent(issuerSerial.toASN1Object());
      }
      return ret;
    }

    /**
     * Returns a string representing this object.
     * 
     * @return A string representing this object.
     */
    public String toString() {
      StringBuffer result = new StringBuffer();
      
      result.append("Hash algorithm: " + hashAlgorithm);
      result.append("\nCertHash: " + Util.toString(certHash) + "\n");
      
      if (issuerSerial != null) {
        result.append("IssuerSerial: " + issuerSerial);
      }
      
      return result.toString();
    }
  }
