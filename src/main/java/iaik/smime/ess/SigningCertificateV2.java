package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateSet;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * represents a signing-certificate attribute (SigningCertificateV2).
 * 
 * Client-side applications always have to use the first list entry , which has
 * to be an X.509-certificate to specify the signer's certificate. Policies are
 * optional.
 */

public class SigningCertificateV2 extends SigningCertificate
{
  /**
   * Declares its own OID and registration, independent of the superclass's. The superclass static
   * block still runs first when this class is initialised.
   */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.47",
      "signingCertificateV2");

  private static boolean debugMode3 = false;

  static Class signingCertificateV2Class;

  static {
    debugMode3 &= DebugCMS.getDebugMode();
    // Maps this OID to this class, so attribute parsing creates a SigningCertificateV2.
    Attribute.register(oid,
        (signingCertificateV2Class != null) ? signingCertificateV2Class
            : (signingCertificateV2Class = loadClass(
                "iaik.smime.ess.SigningCertificateV2")));
  }



  public SigningCertificateV2()
  {
  }



  public SigningCertificateV2(ASN1Object encoded) throws CodingException
  {
    // Decoding runs through parseCertID, which this class overrides, so the entries come back as
    // ESSCertIDv2.
    super(encoded);
  }



  public SigningCertificateV2(CertificateSet certs, AlgorithmID algorithm,
      boolean useIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException
  {
    // The algorithm passed here reaches createCertID; null selects the ESSCertIDv2 default.
    this(certs.getCertificates(), algorithm, useIssuerSerial, null);
  }



  public SigningCertificateV2(CertificateSet certs, boolean useIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException
  {
    // Goes through the superclass chain with a null algorithm. createCertID is still this class's
    // override, so the ids are ESSCertIDv2 with their default hash.
    super(certs, useIssuerSerial);
  }



  /**
   * @param certIDs
   *          list of certificate identifiers
   */
  public SigningCertificateV2(ESSCertIDv2[] certIDs)
  {
    // checkCertIDs is overridden to accept any version, so these ids pass the superclass
    // constructor.
    super(certIDs);
  }



  /**
   * Creates an SigningCertificateV2 (signing-certificate attribute) for the
   * given certificates. The first entry in the certificates list has to be an
   * X509 public key certificate identifying the signer; further entries may be
   * X.509 or attribute certificates. The cert ids are created with
   * useIssuerSerial set to true.
   * 
   * @param certs
   *          The certificate array containing at least one X.509-certificate,
   *          that has to be used to generate the digest for the first entry.
   * @exception NoSuchAlgorithmException
   *              if the generation of the hashes failed.
   * @exception CertificateException
   *              if there was an error generating the IssuerSerial out of the
   *              certificate or if the first certificate is an
   *              AttributeCertificate object.
   */
  public SigningCertificateV2(Certificate[] certs)
      throws NoSuchAlgorithmException, CertificateException
  {
    // Uses useIssuerSerial true, a null algorithm and no provider.
    super(certs);
  }



  /**
   * Creates an SigningCertificateV2 (signing-certificate attribute) for the
   * given certificates. The first entry in the certificates list has to be an
   * X509 public key certificate identifying the signer; further entries may be
   * X.509 or attribute certificates.
   * 
   * @param certs
   *          The certificate array containing at least one X.509-certificate,
   *          that has to be used to generate the digest for the first entry.
   * @param algorithm
   *          the hash AlgorithmID for the cert ids, may be null
   * @param useIssuerSerial
   *          whether the IssuerSerial structure is used in the cert ids
   * @exception NoSuchAlgorithmException
   *              if the generation of the hashes failed.
   * @exception CertificateException
   *              if there was an error generating the IssuerSerial out of the
   *              certificate or if the first certificate is an
   *              AttributeCertificate object.
   */
  public SigningCertificateV2(Certificate[] certs, AlgorithmID algorithm,
      boolean useIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException
  {
    this(certs, algorithm, useIssuerSerial, null);
  }



  /**
   * Creates an SigningCertificateV2 (signing-certificate attribute) for the
   * given certificates. The first entry in the certificates list has to be an
   * X509 public key certificate identifying the signer; further entries may be
   * X.509 or attribute certificates.
   * 
   * @param certs
   *          The certificate array containing at least one X.509-certificate,
   *          that has to be used to generate the digest for the first entry.
   * @param algorithm
   *          the hash AlgorithmID for the cert ids, may be null
   * @param useIssuerSerial
   *          whether the IssuerSerial structure is used in the cert ids
   * @param securityProvider
   *          the security provider, to be set in the cert-Ids
   * @exception NoSuchAlgorithmException
   *              if the generation of the hashes failed.
   * @exception CertificateException
   *              if there was an error generating the IssuerSerial out of the
   *              certificate or if the first certificate is an
   *              AttributeCertificate object.
   */
  public SigningCertificateV2(Certificate[] certs, AlgorithmID algorithm,
      boolean useIssuerSerial, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException
  {
    super(certs, algorithm, useIssuerSerial, securityProvider);
  }



  /**
   * Creates an SigningCertificateV2 (signing-certificate attribute) for the
   * given certificates. The first entry in the certificates list has to be an
   * X509 public key certificate identifying the signer; further entries may be
   * X.509 or attribute certificates.
   * 
   * @param certs
   *          The certificate array containing at least one X.509-certificate,
   *          that has to be used to generate the digest for the first entry.
   * @param useIssuerSerial
   *          whether the IssuerSerial structure is used in the cert ids
   * @exception NoSuchAlgorithmException
   *              if the generation of the hashes failed.
   * @exception CertificateException
   *              if there was an error generating the IssuerSerial out of the
   *              certificate or if the first certificate is an
   *              AttributeCertificate object.
   */
  public SigningCertificateV2(Certificate[] certs, boolean useIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException
  {
    super(certs, useIssuerSerial);
  }



  /**
   * Creates an SigningCertificateV2 (signing-certificate attribute) for the
   * given certificates. The first entry in the certificates list has to be an
   * X509 public key certificate identifying the signer; further entries may be
   * X.509 or attribute certificates.
   * 
   * @param certs
   *          The certificate array containing at least one X.509-certificate,
   *          that has to be used to generate the digest for the first entry.
   * @param useIssuerSerial
   *          whether the IssuerSerial structure is used in the cert ids
   * @param securityProvider
   *          the security provider, to be set in the cert-Ids
   * @exception NoSuchAlgorithmException
   *              if the generation of the hashes failed.
   * @exception CertificateException
   *              if there was an error generating the IssuerSerial out of the
   *              certificate or if the first certificate is an
   *              AttributeCertificate object.
   */
  public SigningCertificateV2(Certificate[] certs, boolean useIssuerSerial,
      SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException
  {
    super(certs, useIssuerSerial, securityProvider);
  }



  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }



  ESSCertID parseCertID(ASN1Object certID) throws CodingException
  {
    // Called once per entry from the inherited decode.
    return new ESSCertIDv2(certID);
  }



  ESSCertID createCertID(Certificate cert, AlgorithmID hashAlgorithm,
      boolean useIssuerSerial, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException
  {
    ESSCertIDv2 essCertID;
    if (cert instanceof X509Certificate) {
      // null keeps the ESSCertIDv2 default hash. Otherwise the given AlgorithmID is used to hash
      // the certificate.
      if (hashAlgorithm == null) {
        essCertID = new ESSCertIDv2((X509Certificate)cert, useIssuerSerial,
            securityProvider);
      } else {
        essCertID = new ESSCertIDv2(hashAlgorithm, (X509Certificate)cert,
            useIssuerSerial, securityProvider);
      }
    } else if (cert instanceof AttributeCertificate) {
      if (hashAlgorithm == null) {
        essCertID = new ESSCertIDv2((AttributeCertificate)cert, useIssuerSerial,
            securityProvider);
      } else {
        essCertID = new ESSCertIDv2(hashAlgorithm, (AttributeCertificate)cert,
            useIssuerSerial, securityProvider);
      }
    } else {
      throw new IllegalArgumentException(
          "Cannot create CertID. Certificate has to be X509Certificte or AttributeCertificate!");
    }
    return essCertID;
  }



  /**
   * No version restriction. Overriding the version 1 check lets the superclass constructor store
   * ESSCertIDv2 entries.
   */
  void checkCertIDs(ESSCertID[] certIDs)
  {
  }



  /**
   * Returns the ASN.1 attribute ObjectID 'signingCertificateV2'.
   * 
   * @return the object identifier of this ASN.1 attribute.
   */
  public ObjectID getAttributeType()
  {
    // Returns this class's OID, so the attribute is typed as signingCertificateV2, not as the
    // version 1 attribute.
    return oid;
  }

}
