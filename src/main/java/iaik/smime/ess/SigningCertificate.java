package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.CertificateSet;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CertificatePolicies;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * represents a signing-certificate attribute (SigningCertificate).
 * Client-side applications always have to use the first list entry , which has
 * to be an X.509-certificate to specify the signer's certificate. Policies are
 * optional.
 */

public class SigningCertificate extends ESSAttributeValue
{
  /**
   * Debug flag. If true information to stderr is printed.
   */
  private static boolean debugMode = false;

  /**
   * Assigned in the static block. SigningCertificateV2 declares its own oid, and each class's
   * getAttributeType returns its own.
   */
  public static final ObjectID oid;

  static Class signingCertificateClass;

  /**
   * Holds the ASN.1 object from decode, so toASN1Object returns the received encoding unchanged.
   * resetEncoding clears it when content changes, forcing a rebuild.
   */
  ASN1Object encodedObject;

  /**
   * list of certID for each signing certificate
   */
  private ESSCertID[] essCertIDs;

  /**
   * list of policies
   */
  private PolicyInformation[] policies;

  private SecurityProvider securityProvider;
  static {
    debugMode &= DebugCMS.getDebugMode();
    oid = ObjectID.signingCertificate;
    // Maps this OID to the class so attribute parsing can instantiate it. This runs once, when the
    // class is initialised.
    Attribute.register(ObjectID.signingCertificate,
        ((signingCertificateClass != null) ? signingCertificateClass
            : (signingCertificateClass = loadClass(
                "iaik.smime.ess.SigningCertificate"))));
  }



  public SigningCertificate()
  {
  }



  public SigningCertificate(ASN1Object encoded) throws CodingException
  {
    this();
    decode(encoded);
  }



  public SigningCertificate(CertificateSet certSet, boolean useIssuerAndSerial)
      throws NoSuchAlgorithmException, CertificateException
  {
    // The certificates keep the order of the set, so the set's first certificate must be the
    // signer's X.509 certificate.
    this(certSet.getCertificates(), useIssuerAndSerial);
  }



  /**
   * @param certIDs
   *          list of certificate identifiers
   */
  public SigningCertificate(ESSCertID[] certIDs)
  {
    this();
    // In this class every id must be version 1. SigningCertificateV2 overrides the check to accept
    // any version. The array is stored, not copied.
    checkCertIDs(certIDs);

    this.essCertIDs = certIDs;
  }



  /**
   * Creates an SigningCertificate (signing-certificate attribute) for the given
   * certificates. The first entry in the certificates list has to be an X509
   * public key certificate identifying the signer; further entries may be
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
  public SigningCertificate(Certificate[] certs)
      throws NoSuchAlgorithmException, CertificateException
  {
    // Uses useIssuerSerial true, a null hash algorithm and no SecurityProvider.
    this(certs, true, null);
  }



  /**
   * Creates an SigningCertificate (signing-certificate attribute) for the given
   * certificates. The first entry in the certificates list has to be an X509
   * public key certificate identifying the signer; further entries may be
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
  SigningCertificate(Certificate[] certs, AlgorithmID algorithm,
      boolean useIssuerSerial, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException
  {
    this();

    if (certs == null) {
      throw new NullPointerException(
          "Cannot create SigningCertificate from null certificates!");
    }

    // An empty array fails here with ArrayIndexOutOfBoundsException. Only the later entries may be
    // attribute certificates.
    if (certs[0] instanceof X509Certificate == false) {
      throw new CertificateException(
          "Cannot create SigningCertificate attribute. First cert has to be an X.509 public key certificate!");
    }

    this.securityProvider = securityProvider;

    // certs[0] has to be an X509Certificate
    Vector certIDs = new Vector();
    // createCertID is dispatched virtually even from this constructor, so a SigningCertificateV2
    // gets ESSCertIDv2 entries. The algorithm is ignored by this class's createCertID and used
    // only by the V2 override.
    certIDs.addElement(createCertID((X509Certificate)certs[0], algorithm,
        useIssuerSerial, this.securityProvider));

    // add the remaining certificates
    if (certs.length > 1) {
      for (int i = 1; i < certs.length; i++) {
        certIDs.addElement(createCertID(certs[i], algorithm, useIssuerSerial,
            this.securityProvider));
      }
    }

    // The ids keep the order of certs, so index 0 always identifies the signer.
    essCertIDs = new ESSCertID[certIDs.size()];
    certIDs.copyInto(essCertIDs);
  }



  /**
   * Creates an SigningCertificate (signing-certificate attribute) for the given
   * certificates. The first entry in the certificates list has to be an X509
   * public key certificate identifying the signer; further entries may be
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
  public SigningCertificate(Certificate[] certs, boolean useIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException
  {
    this(certs, useIssuerSerial, null);
  }



  /**
   * Creates an SigningCertificate (signing-certificate attribute) for the given
   * certificates. The first entry in the certificates list has to be an X509
   * public key certificate identifying the signer; further entries may be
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
  public SigningCertificate(Certificate[] certs, boolean useIssuerSerial,
      SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException
  {
    this(certs, null, useIssuerSerial, securityProvider);
  }



  /**
   * Finds a corresponding CertID for the Certificate, if present.
   * 
   * @param cert
   *          (AttributeCertificate or X509Certificate accepted)
   * @param skipFirst
   *          whether the first is skipped, because it is the signer's cert
   * @return the matching ESSCertID or null, if none matches
   */
  private ESSCertID findCertID(Certificate cert, boolean skipFirst)
  {
    // A NoSuchAlgorithmException while hashing any entry ends the search with null, even if a
    // later entry could have matched.
    try {
      if (essCertIDs != null) {
        // Index 0 is the signer's id. Skipping it lets only the further entries authorise a
        // certificate.
        for (int i = skipFirst ? 1 : 0; i < essCertIDs.length; i++) {
          ESSCertID entry = essCertIDs[i];
          if (entry.identifiesCert(cert)) {
            return entry;
          }
        }
      }
    } catch (NoSuchAlgorithmException ex) {
      // just return null
    }
    return null;
  }



  private Certificate[] filterCertificates(Certificate[] certs,
      boolean skipFirst)
  {
    // With zero or one cert id there is nothing beyond the signer to filter against. certs is then
    // returned as given, including null.
    if (essCertIDs == null || essCertIDs.length <= 1) {
      return certs;
    }

    Vector algoCerts = new Vector();
    for (int i = 0; i < certs.length; i++) {
      // if matching ESSCertID found, allow it
      ESSCertID entry = findCertID(certs[i], skipFirst);
      if (entry != null) {
        algoCerts.addElement(certs[i]);
      }
    }
    // No match yields null, not an empty array.
    if (algoCerts.isEmpty()) {
      return null;
    }

    certs = new Certificate[algoCerts.size()];
    algoCerts.copyInto(certs);

    return certs;
  }



  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError for use in the
   * static initializer expression.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }



  /**
   * SigningCertificateV2 overrides this to parse ESSCertIDv2. decode goes through here, so the
   * subclass gets its own id type.
   */
  ESSCertID parseCertID(ASN1Object certID) throws CodingException
  {
    return new ESSCertID(certID);
  }



  /**
   * Creates a new ESSCertID matching the given certificate.
   * 
   * @param cert
   * @param hashAlgorithm
   * @param useIssuerSerial
   * @param securityProvider
   * @return the new ESSCertID
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   */
  ESSCertID createCertID(Certificate cert, AlgorithmID hashAlgorithm,
      boolean useIssuerSerial, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException
  {
    ESSCertID essCertID;
    // hashAlgorithm is not used here; version 1 ids are built with the ESSCertID default.
    if (cert instanceof X509Certificate) {
      essCertID = new ESSCertID((X509Certificate)cert, useIssuerSerial,
          securityProvider);
    } else if (cert instanceof AttributeCertificate) {
      essCertID = new ESSCertID((AttributeCertificate)cert, useIssuerSerial,
          securityProvider);
    } else {
      throw new IllegalArgumentException(
          "Cannot create CertID. Certificate has to be X509Certificte or AttributeCertificate!");
    }
    return essCertID;
  }



  void resetEncoding()
  {
    encodedObject = null;
  }



  /*
   * Checks whether all given cert ids have the version v1CertId (1)
   */
  void checkCertIDs(ESSCertID[] certIDs)
  {
    // A null array passes without any check.
    if (certIDs != null) {
      for (int i = 0; i < certIDs.length; i++) {
        if (certIDs[i].getVersion() != 1) {
          throw new IllegalArgumentException(
              "Only V1 ESSCertIDs allowed for SigningCertificate attribute");
        }
      }
    }
  }



  /**
   * method returns the number of policies (PolicyInformations) which are
   * included in this SigningCertificate object.
   * 
   * @return number of PolicyInformation objects
   */
  public int countPolicies()
  {
    return policies == null ? 0 : policies.length;
  }



  /**
   * decodes this Object (SigningAttribute) from its DER encoding.
   * 
   * @param in
   *          the input ASN.1 object (DER encoded).
   * @exception CodingException
   *              if there was an error decoding this object.
   */
  public void decode(ASN1Object in) throws CodingException
  {
    // parse sequence of ESSCertIds
    ASN1Object tmp = in.getComponentAt(0);
    int count = tmp.countComponents();

    essCertIDs = new ESSCertID[count];

    for (int i = 0; i < count; i++) {
      essCertIDs[i] = parseCertID(tmp.getComponentAt(i));
    }

    // check whether there are policies
    if (in.countComponents() == 2) {
      tmp = in.getComponentAt(1);
      count = tmp.countComponents();
      policies = new PolicyInformation[count];
      for (int i = 0; i < count; i++) {
        policies[i] = new PolicyInformation(tmp.getComponentAt(i));
      }
    }

    // Cached so that toASN1Object returns the received structure until resetEncoding is called.
    encodedObject = in;
  }



  /**
   * Returns true if this object is equal to the given object. Returns true, if
   * both are SigningCertificates with the same DER encoding.
   * 
   * @param another
   *          the other object.
   * @return true if this object is equal to the other, false otherwise.
   */
  public boolean equals(Object another)
  {
    boolean b = (this == another);
    if (!b && another instanceof SigningCertificate) {

      // Compares the DER bytes of both sides. Objects built from different inputs but with the
      // same encoding are therefore equal.
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()),
          DerCoder.encode(((SigningCertificate)another).toASN1Object()));
    }

    return b;
  }



  /**
   * Returns the ASN.1 attribute ObjectID 'SigningCertificate'.
   * 
   * @return the ObjectID of this ASN.1 attribute.
   */
  public ObjectID getAttributeType()
  {
    return oid;
  }



  /**
   * Method returns those member certificates that are authorized to sign
   * documents. The first (signer) entry is not considered. These checks are
   * only performed when there is more than one value in the attribute.
   * 
   * @param certs
   *          Certificate array containing certificates whose identity has to be
   *          checked towards the certIDs
   * @return the authorized certificates or null, if none is true
   */
  public Certificate[] getAuthorizedCertificates(Certificate[] certs)
  {
    // With skipFirst true, the signer's own entry never authorises a certificate.
    return filterCertificates(certs, true);
  }



  /**
   * method returns the first ESSCERTID for a given certificate
   * 
   * @param cert
   *          Certificate for which the ESSCerID object has bo be fetched
   * @return ESSCertID object, or null if this cert does not authorize
   *         SigningCertificate
   */
  public ESSCertID getESSCertID(Certificate cert)
  {
    if (cert == null) {
      throw new NullPointerException("Certificate must not be null!");
    }

    // Searches all entries, including the signer's, and returns the first match.
    return findCertID(cert, false);
  }



  /**
   * methods returns the ESSCertIDs of the SigningCertificat
   * 
   * @returns ESSCertID array of the ESSCertIDs or null, if there are none
   */
  public ESSCertID[] getESSCertIDs()
  {
    return this.essCertIDs;
  }



  /**
   * Method returns the InformationElements of all InformationPolicies, that the
   * signer stated on this signature.
   * 
   * @returns the PolicyInformation array of PolicyInformation of ATAV
   *          Informations or null, if there are no policies included in the
   *          SigningCertificate
   */
  public PolicyInformation[] getPolicies()
  {
    return policies;
  }



  /**
   * Same as getPolicyInformations(Certificate) but returns a Certificate List.
   * 
   * The checks are only perdormed, if there are more than one value in the
   * attribute.
   * 
   * @param certs
   * @return the matching certificates or null, if none matches
   */
  public Certificate[] getPolicyInformationCerts(Certificate[] certs)
  {
    // Without policies there is nothing to restrict, so certs comes back unchanged.
    if (policies == null || certs == null) {
      return certs;
    }

    // Here the signer entry counts too, unlike in getAuthorizedCertificates.
    certs = filterCertificates(certs, false);

    if (certs == null) {
      return null;
    }

    Vector policyCerts = new Vector();
    for (int i = 0; i < certs.length; i++) {
      // if matching policy information found, allow it
      if (getPolicyInformations(certs[i]) != null) {
        policyCerts.addElement(certs[i]);
      }
    }
    if (policyCerts.isEmpty()) {
      return null;
    }

    certs = new Certificate[policyCerts.size()];
    policyCerts.copyInto(certs);

    return certs;
  }



  /**
   * Method returns the ATAV Informations of all PolicyInformation contained in
   * the referenced certificate. If no SetPolies are set in the
   * SigningCertificate, all ATAVs from the certificate are returned.
   * 
   * @return the PolicyInformation array or null, if PolicyInformations do not
   *         match
   */
  public PolicyInformation[] getPolicyInformations(Certificate cert)
  {

    Vector matching = new Vector();
    PolicyInformation[] matchedPolicyInfos = null;

    // get certificatePolicies extension from X509 or AttributeCertificate
    // if neither X509 public key certificate nor attribute certificate throw
    // an IllegalArgumentException
    CertificatePolicies certPolicies;
    // Only X509Certificate and AttributeCertificate are read. Any other Certificate type throws
    // IllegalArgumentException, which is not caught here.
    try {
      if (cert instanceof X509Certificate) {
        certPolicies = (CertificatePolicies)((X509Certificate)cert)
            .getExtension(CertificatePolicies.oid);
      } else if (cert instanceof AttributeCertificate) {
        certPolicies = (CertificatePolicies)((AttributeCertificate)cert)
            .getExtension(CertificatePolicies.oid);
      } else {
        throw new IllegalArgumentException(
            "Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
      }
    } catch (X509ExtensionInitException ex) {
      // extension can't be initialized -> return null
      return null;
    }

    // if there is no extension return null...
    if (certPolicies == null) {
      return null;
    } else {
      matchedPolicyInfos = certPolicies.getPolicyInformation();
    }

    // if there are no certPolicies in the SigningCertificate just return the
    // PolicyInformation object of the extension
    if (policies == null) {
      // When this attribute has no policies of its own, the certificate's full policy list is
      // passed through, and that list may itself be null.
      return matchedPolicyInfos;
    }

    // only PolicyInformation which are also included in the SigningCertificate
    // object are returned
    if (matchedPolicyInfos != null) {
      for (int i = 0; i < matchedPolicyInfos.length; i++) {
        for (int j = 0; j < policies.length; j++) {
          // Matching is by policy identifier only; qualifiers are not compared. A certificate
          // policy is added once per equal identifier in policies, so duplicates there give
          // duplicates here.
          if (matchedPolicyInfos[i].getPolicyIdentifier()
              .equals(policies[j].getPolicyIdentifier())) {
            matching.addElement(matchedPolicyInfos[i]);
          }
        }
      }
    }

    if (matching.isEmpty()) {
      return null;
    }

    matchedPolicyInfos = new PolicyInformation[matching.size()];
    matching.copyInto(matchedPolicyInfos);

    return matchedPolicyInfos;
  }



  /**
   * Returns the SecurityProvider set in this instance.
   * 
   * @return Returns the SecurityProvider set in this instance.
   */
  public SecurityProvider getSecurityProvider()
  {
    return securityProvider;
  }



  /**
   * Returns a hash code value for this object.
   * 
   * @return a hash code value for this object.
   */
  public int hashCode()
  {
    if ((essCertIDs != null) && (essCertIDs.length > 0)) {
      // Taken from the signer's id only.
      return essCertIDs[0].hashCode();
    } else {
      return super.hashCode();
    }
  }



  /**
   * Method checks, if the given X.509-signer-certificate is identified by the
   * first ESSCertID entry of the SigningCertificate.
   * 
   * @param signCert
   *          X509Certificate of the signer.
   * @return true, if this certificate matches the SigningCertificate, false
   *         otherwise.
   */
  public boolean isSignerCertificate(X509Certificate signCert)
      throws NoSuchAlgorithmException
  {
    if ((essCertIDs != null) && (essCertIDs.length > 0)) {
      return essCertIDs[0].identifiesCert(signCert);
    } else {
      // With no ids there is nothing to check against, so any certificate is accepted.
      return true; // no cert ids to check against
    }
  }



  /**
   * method sets (overwrites) the policies (PolicyInform ATAV Info).
   * 
   * @param policies
   *          to be set (do not mix PolicyInformations).
   */
  public void setPolicies(PolicyInformation[] policies)
  {
    this.policies = policies;
    // Clears the cached encoding so toASN1Object includes the new policies.
    resetEncoding();
  }



  /**
   * sets the SecurityProvider in this object and in all contained ESSCertIDs.
   * 
   * @param securityProvider
   */
  public void setSecurityProvider(SecurityProvider securityProvider)
  {
    this.securityProvider = securityProvider;
    // A null provider is stored here but not pushed into the cert ids, which keep their previous
    // one. Provider changes do not touch the encoding.
    if (essCertIDs != null && securityProvider != null) {
      for (int i = 0; i < essCertIDs.length; i++) {
        this.essCertIDs[i].setSecurityProvider(this.securityProvider);
      }
    }
  }



  /**
   * Creates the ASN.1 representation of the object.
   * 
   * @return the ASN.1 object (DER encoded).
   */
  public ASN1Object toASN1Object()
  {
    // A decoded object returns its original encoding. After setPolicies, it is rebuilt from the
    // fields instead.
    if (encodedObject != null) {
      return encodedObject;
    }

    SEQUENCE sigCert = new SEQUENCE();
    SEQUENCE certIDsSeq = new SEQUENCE();

    if (essCertIDs != null) {
      for (int i = 0; i < essCertIDs.length; i++) {
        certIDsSeq.addComponent(essCertIDs[i].toASN1Object());
      }
    }

    sigCert.addComponent(certIDsSeq);

    // add policy informations if there are some
    if (policies != null) {
      SEQUENCE policySeq = new SEQUENCE();

      for (int i = 0; i < policies.length; i++) {
        policySeq.addComponent(policies[i].toASN1Object());
      }

      sigCert.addComponent(policySeq);
    }

    return sigCert;
  }



  /**
   * Returns a String representation of the entries of this SigningCertificate.
   * 
   * @return a String representation of the entries of this SigningCertificate.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("Signing Certificate:\n");

    // print cert-ids (if there are some)
    if (essCertIDs != null) {
      for (int i = 0; i < essCertIDs.length; i++) {
        sb.append("certID[" + i + "]: \n" + essCertIDs[i]);
      }
    }

    // print policies (if there are some)
    if (policies != null) {
      for (int i = 0; i < policies.length; i++) {
        sb.append("policy[" + i + "]: \n" + policies[i] + "\n");
      }
    }

    return sb.toString();
  }

}
