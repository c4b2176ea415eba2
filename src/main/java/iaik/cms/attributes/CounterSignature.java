package iaik.cms.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.InvalidContentHashException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class represents the Counter Signature Attribute Value as defined
 * in the S/MIME CMS specification:
 *
 *
 * <pre>
 * Countersignature ::= SignerInfo
 * </pre>
 */
public class CounterSignature extends AttributeValue {

  /**
   * Debug switch.
   */
  private static boolean debugMode = false;

  static {
    // debugMode starts as false, so this conjunction leaves it false whatever DebugCMS reports.
    debugMode = (DebugCMS.getDebugMode() && debugMode);
  }

  /**
   * The object identifier for this attribute.
   */
  public static final ObjectID oid;

  /**
   * Cached class object of this class, used for registration.
   */
  static Class cachedClass;

  // static initializer
  static {
    // Registering the class with Attribute lets attributes of this type decode into
    // CounterSignature. This runs once, when the class is loaded.
    oid = ObjectID.countersignature;
    // cachedClass is reused if already set. loadClass throws an Error rather than a checked
    // exception, because a static initializer cannot throw checked exceptions.
    Attribute.register(oid, (CounterSignature.cachedClass != null)
      ? CounterSignature.cachedClass
      : (CounterSignature.cachedClass = loadClass("iaik.cms.attributes.CounterSignature")));
  }

  /**
   * Flag that indicates whether the signature value was explicitly set.
   */
  private boolean signatureValueSet = false;

  /**
   * The signer-info.
   */
  private SignerInfo signerInfo;

  /**
   * {@link SecurityProvider} to use.
   */
  private SecurityProvider securityProvider;

  /**
   * The private key of the signer.
   */
  private PrivateKey privateKey;

  /**
   * The constructor.
   */
  public CounterSignature() {
  }

  /**
   * Creates a CounterSignature from its ASN.1 representation.
   *
   * @param asn1 the ASN.1 encoded signer info
   * @throws CodingException if the encoding is not valid
   */
  public CounterSignature(final ASN1Object asn1) throws CodingException {
    // decode replaces signerInfo completely. Nothing else is initialised by this path.
    this();
    decode(asn1);
  }

  /**
   * The constructor.
   *
   * @param signerIdentifier SignerIdentifier
   * @param digestAlgorithm digest algorithm
   * @param signatureAlgorithm signature algorithm
   * @param signerPrivKey the private key of the signer itself.
   */
  public CounterSignature(
    final CertificateIdentifier signerIdentifier,
    final AlgorithmID digestAlgorithm,
    final AlgorithmID signatureAlgorithm,
    final PrivateKey signerPrivKey
  ) {
    this();
    // The signature value starts as null. counterSign only computes a signature while it is still
    // null.
    this.signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm, signatureAlgorithm, null);
    this.privateKey = signerPrivKey;
  }

  /**
   * The constructor.
   *
   * @param signerIdentifier SignerIdentifier
   * @param digestAlgorithm digest algorithm
   * @param signerPrivKey the private key of the signer itself.
   */
  public CounterSignature(
    final CertificateIdentifier signerIdentifier,
    final AlgorithmID digestAlgorithm,
    final PrivateKey signerPrivKey
  ) {
    this();
    // The signature algorithm is left to SignerInfo here. This class only reads it back in
    // counterSign and verify.
    this.signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm, null);
    this.privateKey = signerPrivKey;
  }

  /**
   * Compute the content digest value.
   *
   * @param content content to be used for hash computation
   *
   * @return the digest value
   * @throws NoSuchAlgorithmException if the signer's digest algorithm could not be found
   */
  private byte[] computeHash(final byte[] content) throws NoSuchAlgorithmException {
    // The global provider is looked up on every call when none was set, so a later
    // setSecurityProvider takes effect for subsequent hashes.
    SecurityProvider sp = this.securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    return sp.getHash(this.signerInfo.getDigestAlgorithm(), content);
  }

  /**
   * Adds MessageDigest if not already set.
   *
   * @param content content to be used for hash computation
   * @throws CMSException if the computation of the hash value fails
   */
  private void addMessageDigestAttribute(final byte[] content) throws CMSException {
    // if not already set
    boolean msgDigestSet = false;
    // A messageDigest attribute is only appended when signed attributes already exist. With null
    // or empty attributes nothing is added, and counterSign then signs the bare hash.
    Attribute[] attributes = this.signerInfo.getSignedAttributes();
    int n = 0;
    if (attributes != null && (n = attributes.length) > 0) {
      for (int i = 0; i < n; i++) {
        // Any attribute of messageDigest type counts as present, so an existing one is never
        // duplicated or overwritten.
        if (attributes[i].getType().equals(ObjectID.messageDigest)) {
          msgDigestSet = true;
          break;
        }
      }
      if (!msgDigestSet) {
        try {
          // resize array by one and set attribute
          attributes = (Attribute[]) Util.resizeArray(attributes, n + 1);
          attributes[n] = new Attribute(new CMSMessageDigest(content));
        } catch (final Exception ex) {
          // Only the message of the failure is kept. The cause is not attached.
          throw new CMSException("Unable to calculate MessageDigest attribute: " + ex.getMessage());
        }
        // The resized array is stored back so the signer info carries the added attribute.
        this.signerInfo.setSignedAttributes(attributes);
      }
    }
  }

  /**
   * Helper method to load a class.
   *
   * @param name the name of the class to load
   *
   * @return the loaded class
   */
  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    } catch (final ClassNotFoundException e) {
      // This is an Error so it can escape the static initializers that call this method.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Add a signed attribute to this counter signature.
   * Such attribute must not be existing yet.
   *
   * @param attribute attribute to add to the signed set of attributes
   */
  public void addSignedAttribute(final Attribute attribute) {
    // Like every delegating method here, this requires signerInfo. The no-argument constructor
    // leaves it null until decode is called.
    this.signerInfo.addSignedAttribute(attribute);
  }

  /**
   * Add signed attributes to this signer info.
   *
   * @param attributes attributes to be added to the signed set of attributes
   */
  public void addSignedAttributes(final Attribute[] attributes) {
    this.signerInfo.addSignedAttributes(attributes);
  }

  /**
   * Add an unsigned attribute to this signer info.
   *
   * @param attribute attribute to be added to the set of unsigned attributes
   */
  public void addUnsignedAttribute(final Attribute attribute) {
    this.signerInfo.addUnSignedAttribute(attribute);
  }

  /**
   * Add unsigned attributes to this signer info.
   *
   * @param attributes attributes to be added to the set of unsigned attributes
   */
  public void addUnsignedAttributes(final Attribute[] attributes) {
    this.signerInfo.addUnsignedAttributes(attributes);
  }

  /**
   * Create counter-signature for given SignerInfo.
   *
   * @param signerInfo the SignerInfo signed by the signer to be counter signed
   *
   * @throws SignatureException  if the signature could not be calculated
   */
  public void counterSign(final SignerInfo signerInfo) throws SignatureException {
    // A counter-signature covers the signature value of the countersigned signer info, not its
    // content.
    counterSign(signerInfo.getSignatureValue());
  }

  /**
   * Create counter-signature for given counter signature.
   *
   * @param cs CounterSignature the counter signature signed by the signer to be counter signed
   *
   * @throws SignatureException  if the signature could not be calculated
   */
  public void counterSign(final CounterSignature cs) throws SignatureException {
    // The nested counter-signature must already hold a signature value, or null is hashed.
    counterSign(cs.getSignatureValue());
  }

  /**
   * Create counter-signature for given signature value.
   *
   * @param signedSigValue the signature value of the signer info to be counter signed
   *
   * @throws SignatureException  if the signature could not be calculated
   */
  public void counterSign(final byte[] signedSigValue) throws SignatureException {
    // The same provider fallback as in computeHash. The provider resolved here is the one used for
    // signing.
    SecurityProvider sp = this.securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    try {
      // Once a signature value exists, calling counterSign again does nothing. Clear it or build a
      // new instance to re-sign.
      if (this.signerInfo.getSignatureValue() == null) {
        final AlgorithmID digestAlgorithm = this.signerInfo.getDigestAlgorithm();
        final AlgorithmID signatureAlgorithm = this.signerInfo.getSignatureAlgorithm();

        // compute the hash value
        final byte[] hash = computeHash(signedSigValue);
        // The messageDigest attribute holds the hash of the countersigned value. It must be added
        // before the signed attributes are read below, or it would be missing from the signed
        // encoding.
        addMessageDigestAttribute(hash);

        final Attribute[] signedAttributes = this.signerInfo.getSignedAttributes();
        // The private key is only used in this method. It is not checked beforehand, so a null key
        // fails inside the provider.
        if (signedAttributes == null || signedAttributes.length == 0) {
          // no signed attributes...just sign the hash value
          this.signerInfo.setSignatureValue(
            sp.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, this.privateKey, hash));
        } else {
          // The encoding flag used here is true. setSignatureValue below sets signatureValueSet,
          // so verify on this same instance re-encodes with the same flag.
          final byte[] dsi = DerCoder.encode(ASN.createSetOf(signedAttributes, true));
          // This goes through this class's setSignatureValue so that signatureValueSet becomes
          // true. The bare-hash branch above does not set it.
          setSignatureValue(sp.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm,
              this.privateKey, dsi));
        }
      }
    } catch (final Exception ex) {
      // Every failure, including hashing, attribute or encoding errors, reaches the caller as a
      // SignatureException carrying only the text.
      throw new SignatureException("Unable to calculate signature: " + ex.toString());
    }
  }

  /**
   * Decode the BER-encoded CounterSignature value.
   *
   * @param asn1 BER-encoded signer info value
   *
   * @throws CodingException if encoding is not valid
   */
  @Override
  public void decode(final ASN1Object asn1) throws CodingException {
    // The private key and security provider are kept. A provider set earlier is not passed on to
    // the new signer info.
    this.signerInfo = new SignerInfo(asn1);
  }

  /**
   * Get the type of this attribute.
   *
   * @return this returns the object identifier for this attribute
   */
  @Override
  public ObjectID getAttributeType() {
    return CounterSignature.oid;
  }

  /**
   * Get the digest algorithm.
   *
   * @return the digest algorithm
   */
  public AlgorithmID getDigestAlgorithm() {
    return this.signerInfo.getDigestAlgorithm();
  }

  /**
   * Getter for set {@link SecurityProvider}, if any.
   *
   * @return the securityProvider
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }

  /**
   * Get the signature algorithm.
   *
   * @return the signature algorithm
   */
  public AlgorithmID getSignatureAlgorithm() {
    return this.signerInfo.getSignatureAlgorithm();
  }

  /**
   * Gets the signature value.
   *
   * @return the signature value
   */
  public byte[] getSignatureValue() {
    return this.signerInfo.getSignatureValue();
  }

  /**
   * Get the attribute with the specified {@link ObjectID} from the set of signed attributes.
   *
   * @param oid the ObjectID of the requested Attribute
   *
   * @return the requested attribute or {@code null} if no such attribute exists
   */
  public Attribute getSignedAttribute(final ObjectID oid) {
    return this.signerInfo.getSignedAttribute(oid);
  }

  /**
   * Get the value of a signed attribute.
   *
   * @param oid ObjectID the object identifier of the signed attribute to get
   *
   * @return the value of the attribute if it exists, otherwise null
   */
  public AttributeValue getSignedAttributeValue(final ObjectID oid) throws CMSException {
    return this.signerInfo.getSignedAttributeValue(oid);
  }

  /**
   * Get the set of signed attributes.
   *
   * @return the set of signed attributes. If no attributes are set, null is returned
   */
  public Attribute[] getSignedAttributes() {
    return this.signerInfo.getSignedAttributes();
  }

  /**
   * Get the signed attributes with the specified {@link ObjectID}.
   *
   * @param oid the ObjectID of the requested signed attributes
   *
   * @return the requested signed attributes or {@code null} if no such attributes
   *         exist in this {@link SignerInfo}
   */
  public Attribute[] getSignedAttributes(final ObjectID oid) {
    return this.signerInfo.getSignedAttributes(oid);
  }

  /**
   * Get the message-digest value if MessageDigest attribute is present.
   *
   * @return the digest value of the signature or null
   * @throws CMSException if an error occurs
   */
  public byte[] getSignedDigest() throws CMSException {
    return this.signerInfo.getSignedDigest();
  }

  /**
   * Gets the signer identifier.
   *
   * @return the signerIdentifier (a CertificateIdentifier)
   */
  public CertificateIdentifier getSignerIdentifier() {
    return this.signerInfo.getSignerIdentifier();
  }

  /**
   * Get the SigningCertificate attribute if it is available in the SignerInfo.
   *
   * @return the SigningCertificate attribute if it is available otherwise {@code null}
   * @throws CMSException if an error occurs while getting or parsing the attribute
   */
  public SigningCertificate getSigningCertificateAttribute() throws CMSException {
    return this.signerInfo.getSigningCertificateAttribute();
  }

  /**
   * Get the <em>SigningCertificateV2</em> attribute if it is available.
   *
   * @return the attribute or {@code null} if it is not available
   * @throws CMSException if an error occurs while getting or parsing the attribute
   */
  public SigningCertificateV2 getSigningCertificateV2Attribute() throws CMSException {
    return this.signerInfo.getSigningCertificateV2Attribute();
  }

  /**
   * Get the attribute with the specified {@link ObjectID} from the set of unsigned attributes.
   *
   * @param oid the ObjectID of the requested Attribute
   *
   * @return the requested attribute or {@code null} if no such attribute exists
   */
  public Attribute getUnsignedAttribute(final ObjectID oid) {
    return this.signerInfo.getUnsignedAttribute(oid);
  }

  /**
   * Get the value of a unsigned attribute.
   *
   * @param oid the object identifier of the unsigned attribute to get
   *
   * @return the value of the attribute if it exists, otherwise null
   * @throws CMSException if an error occurs while getting or parsing the attribute
   */
  public AttributeValue getUnsignedAttributeValue(final ObjectID oid) throws CMSException {
    return this.signerInfo.getUnsignedAttributeValue(oid);
  }

  /**
   * Get the set of unsigned attributes.
   *
   * @return the set of unsigned attributes or {@code null} if no attribute is set
   */
  public Attribute[] getUnsignedAttributes() {
    return this.signerInfo.getUnsignedAttributes();
  }

  /**
   * Get the unsigned attributes with the specified {@link ObjectID}.
   *
   * @param oid the ObjectID of the requested unsigned attributes
   *
   * @return the requested unsigned attributes or {@code null} if no such attributes
   *         exist in this {@link SignerInfo}
   */
  public Attribute[] getUnsignedAttributes(final ObjectID oid) {
    return this.signerInfo.getUnsignedAttributes(oid);
  }

  /**
   * Gets the signer info version.
   *
   * @return the version
   */
  public int getVersion() {
    return this.signerInfo.getVersion();
  }

  /**
   * Is the given certificate the one of the signer of the signerInfo.
   *
   * @param signerCert X509Certificate to be checked against the signer certificate identifier.
   *
   * @return true if the given certificate is the one used for signing by the sender of this SignerInfo
   * @throws CMSException if the decision cannot be made.
   */
  public boolean isSignerCertificate(final X509Certificate signerCert) throws CMSException {
    return this.signerInfo.isSignerCertificate(signerCert);
  }

  /**
   * Remove the attributes with the specified {@link ObjectID} from the set of signed attributes.
   *
   * @param oid ObjectID of the attribute which should be removed
   */
  public void removeSignedAttribute(final ObjectID oid) {
    this.signerInfo.removeSignedAttribute(oid);
  }

  /**
   * Remove the attributes with the specified {@link ObjectID} from the set of unsigned attributes.
   *
   * @param oid ObjectID of the attribute which should be removed
   */
  public void removeUnsignedAttribute(final ObjectID oid) {
    this.signerInfo.removeUnSignedAttribute(oid);
  }

  /**
   * Setter for optional {@link SecurityProvider}.
   *
   * @param securityProvider the securityProvider to set
   */
  public void setSecurityProvider(final SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    // A provider that the signer info already holds wins. When signerInfo is still null, nothing
    // is passed on, and a later decode does not pick it up either.
    if (this.signerInfo != null && this.signerInfo.getSecurityProvider() == null) {
      this.signerInfo.setSecurityProvider(this.securityProvider);
    }
  }

  /**
   * Sets the signature value.
   *
   * @param newValue the new signature value.
   */
  public void setSignatureValue(final byte[] newValue) {
    this.signerInfo.setSignatureValue(newValue);
    // This flag selects the encoding that verify uses when it rebuilds the signed attributes.
    // Decoded instances leave it false.
    this.signatureValueSet = true;
  }

  /**
   * Set the signed attributes.
   *
   * @param signedAttributes the attributes to be signed
   */
  public void setSignedAttributes(final Attribute[] signedAttributes) {
    this.signerInfo.setSignedAttributes(signedAttributes);
  }

  /**
   * Set the unsigned attributes.
   *
   * @param unsignedAttributes the attributes to be added to the signature
   */
  public void setUnsignedAttributes(final Attribute[] unsignedAttributes) {
    this.signerInfo.setUnsignedAttributes(unsignedAttributes);
  }

  /**
   * Create the corresponding ASN.1 DER-encoded structure.
   *
   * @return this structure as an ASN1Object
   */
  @Override
  public ASN1Object toASN1Object() throws CodingException {
    return this.signerInfo.toASN1Object();
  }

  /**
   * Get an informative string representation of this object. The ToString
   * method of the attributes is not called.
   *
   * @return an informative string representation
   * @see #toString(boolean)
   */
  @Override
  public String toString() {
    // Attribute toString methods are not invoked, which keeps this cheap.
    return this.signerInfo.toString(false);
  }

  /**
   * Get an informative string representation of this object.
   *
   * @param printAttrs if true, a ToString attempt is also made with all
   *                   signed and unsigned attributes,
   *                   otherwise no ToString is called.
   * @return an informative string representation
   */
  public String toString(final boolean printAttrs) {
    return this.signerInfo.toString(printAttrs);
  }

  /**
   * Verify the signature of the counter-signature using the supplied key.
   *
   * @param signatureVerificationKey  the verifier's public key
   * @param signerInfo SignerInfo counter-signed SignerInfo
   *
   * @return true if verification was successful
   * @throws SignatureException if the signature verification fails
   */
  public boolean verify(final PublicKey signatureVerificationKey, final SignerInfo signerInfo) throws SignatureException {
    // Verification always hashes the countersigned signature value, mirroring counterSign.
    return verify(signatureVerificationKey, signerInfo.getSignatureValue());
  }

  /**
   * Verify the counter-signature of the given CounterSignature.
   *
   * @param signatureVerificationKey  the verifier's public key
   * @param cs CounterSignature counter-signed CounterSignature
   *
   * @return true if verification was successful
   * @throws SignatureException if the signature verification fails
   */
  public boolean verify(final PublicKey signatureVerificationKey, final CounterSignature cs) throws SignatureException {
    return verify(signatureVerificationKey, cs.getSignatureValue());
  }

  /**
   * Verify the counter-signature of the given signature value.
   *
   * @param signatureVerificationKey  the verifier's public key
   * @param signedSigValue the signature value of the signer info counter-signed
   *
   * @return true if verification was successful
   * @throws SignatureException if the signature verification fails
   */
  public boolean verify(final PublicKey signatureVerificationKey, final byte[] signedSigValue) throws SignatureException {
    // verify resolves its provider in the same way as counterSign.
    SecurityProvider sp = this.securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }

    try {

      final AlgorithmID digestAlgorithm = this.signerInfo.getDigestAlgorithm();
      final AlgorithmID signatureAlgorithm = this.signerInfo.getSignatureAlgorithm();

      // compute the hash value
      final byte[] hash = computeHash(signedSigValue);

      final Attribute[] attributes = this.signerInfo.getSignedAttributes();

      // Without signed attributes, the signature must cover the hash of the countersigned value
      // directly.
      if (attributes == null || attributes.length <= 0) {
        // no signed attributes...just verify the hash value
        return sp.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, signatureVerificationKey, hash,
          this.signerInfo.getSignatureValue());
      }

      // With signed attributes, the messageDigest value must equal the freshly computed hash
      // before the signature itself is checked.
      if (CryptoUtils.equalsBlock(hash, getSignedDigest())) {
        // The SET OF is re-encoded with signatureValueSet, so it matches what counterSign signed
        // on this instance.
        return sp.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, signatureVerificationKey,
          DerCoder.encode(ASN.createSetOf(attributes, this.signatureValueSet)), this.signerInfo.getSignatureValue());
      }

      // This exception is caught below and rethrown as a SignatureException. A mismatch therefore
      // never returns false.
      throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!");

    } catch (final Exception ex) {
      // Only the provider's own result can yield false. Every other failure becomes a
      // SignatureException carrying only the text.
      throw new SignatureException(ex.toString());
    }
  }

}
