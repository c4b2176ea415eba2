package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents CMS SignedData type:
 * <pre>
 *    SignedData ::= SEQUENCE {
 *      version CMSVersion,
 *      digestAlgorithms DigestAlgorithmIdentifiers,
 *      encapContentInfo EncapsulatedContentInfo,
 *      certificates [0] IMPLICIT CertificateSet OPTIONAL,
 *      crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
 *      signerInfos SignerInfos
 *    }
 *
 *    DigestAlgorithmIdentifiers ::= SET OF AlgorithmIdentifier
 *
 *    SignerInfos ::= SET OF SignerInfo
 *
 *</pre>
 */
public class SignedDataStream
  implements EncodeListener, ContentStream, DigestContentStream, EOFListener {
  
  /**
   * Implicit mode: the content is included.
   */
  public static final int IMPLICIT = 1;
  /**
   * Explicit mode: the content is not included.
   */
  public static final int EXPLICIT = 2;

  private static boolean debugMode;

  /**
   * Filled on first use by decode and notifyEOF through classForName, then reused.
   */
  static Class algorithmIdClass;

  static Class signerInfoClass;

  static {
    debugMode = false;
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }


  /**
   * Holds the encapsulated content. This may be a regular ASN.1 DER encoded
   * stream or a raw data stream (not encoded)
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;
  
  private SDSEncodeListener encodeListener;
  /** version syntax version number */
  protected int version_ = 1;
  /** Holds the message digests */
  DigestVector digests = new DigestVector();
  
  /** The set of certificates */
  protected CertificateSet certSet_;
  /** list of CRLs (RevocationInfoChoices) */
  protected RevocationInfoChoices crls_;
  /** The signer data of this SignedData structure */
  protected Vector signerInfos_ = new Vector();
  // to hold specified encoding type
  /**
   * The encoding mode of this object. This can be: IMPLICIT (the content is
   * included in the encoding) or EXPLICIT (the content is not included)
   */
  protected int mode_ = IMPLICIT;
  /**
   * Holds the content data stream
   */
  protected InputStream inputStream_;
  /** Holds the security provider */
  protected SecurityProvider securityProvider_;
  /** Holds the block size for encoding. */
  protected int blockSize_ = 2048;
  /**
   * Holds the DerInputStream of the whole Object or null if it is not
   * parsed yet
   */
  protected DerInputStream thisObject_;
  /** The type of the encapsulated content */
  protected ObjectID contentType_;
 

  /** Default ctor. */
  protected SignedDataStream() {
    certSet_ = new CertificateSet();
    crls_ = new RevocationInfoChoices();
  }
  
  /**
   * The constructor for this SignedDataStream class.
   *
   * @param contentType the content type of this SignedData instance.
   */
  public SignedDataStream(final ObjectID contentType) {
    this();
    // No content stream is given, so nothing is encoded or hashed here. Digest values have to come
    // through setInputStream or setMessageDigest.
    this.mode_ = EXPLICIT;
    this.contentType_ = contentType;
    // Any encapsulated type other than cms_data needs at least version 3. updateVersion applies
    // the same rule.
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Parses a DER encoded SignedData object from the given stream.
   *
   * @param inputStream The InputStream to read data from
   */
  public SignedDataStream(final InputStream inputStream) 
      throws CMSParsingException {
    this(inputStream, (SecurityProvider) null);
  }

  /**
   * The constructor for this SignedDataStream class.
   *
   * @param inputStream the data to be signed.
   * @param mode the encoding mode, specifying how the
   * {@link InputStream} inputStream must be encoded. This can be
   * IMPLICIT or EXPLICIT.
   */
  public SignedDataStream(final InputStream inputStream, final int mode) {
    this();
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: "
        + mode + "! Expected 1 (implicit) or 2 (explicit)");
    }
    this.contentType_ = ObjectID.cms_data;
    this.inputStream_ = inputStream;
    this.mode_ = mode;
  }

  /**
   * The constructor for this SignedDataStream class.
   *
   * @param inputStream the data to be signed.
   * @param contentType the content type of this SignedData instance.
   * @param mode the encoding mode, specifying how the
   * {@link InputStream} inputStream must be encoded. This can be
   * IMPLICIT or EXPLICIT.
   */
  public SignedDataStream(final InputStream inputStream, final ObjectID contentType,
      final int mode) {
    this();
    if ((mode != IMPLICIT) && (mode != EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: "
        + mode + "! Expected 1 (implicit) or 2 (explicit)");
    }
    this.contentType_ = contentType;
    this.inputStream_ = inputStream;
    this.mode_ = mode;
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }

  /**
   * Constructor to parse a DER encoded SignedData object to get a
   * instance of this class. Note: the specified security provider
   * instance is used when needed later on.
   *
   * @param inputStream the DER encoded SignedData object.
   * @param securityProvider the security provider instance to be used.
   */
  public SignedDataStream(final InputStream inputStream,
      final SecurityProvider securityProvider) throws CMSParsingException {
    this();
    securityProvider_ = securityProvider;
    decode(inputStream);
  }

  /**
   * Constructs a SignedData object, calculating the message digest using the
   * specified algorithms. When then signing the data, the already calculated
   * digest values are used.
   *
   * @param inputStream the data (or its message digest) to be signed.
   * @param digestAlgorithms the set of allowed digest algorithms.
   */
  public SignedDataStream(final InputStream inputStream,
      final AlgorithmID[] digestAlgorithms) {
    this(inputStream, digestAlgorithms, (SecurityProvider) null);
  }

  /**
   * The constructor for this SignedDataStream class with explicit security provider instance.
   * The input data is hashed with the given <code>digests</code>.
   *
   * @param inputStream the data (or its message digest) to be hashed and/or signed.
   * @param digests the set of allowed digest algorithms.
   * @param securityProvider the security provider, or null to use the default provider
   */
  public SignedDataStream(final InputStream inputStream,
      final AlgorithmID[] digests, final SecurityProvider securityProvider) {
    this();
    securityProvider_ = securityProvider;
    inputStream_ = inputStream;
    mode_ = EXPLICIT;
    contentType_ = ObjectID.cms_data;
    // the data is not encoded -> but digest values have to be calculated!
    this.digests = new DigestVector(digests);
    try {
      // set the InputSream with hash engines; but do not actually create the hash
      inputStream_ = this.digests.wrapStream(inputStream_, true);
    } catch (NoSuchAlgorithmException ex) {
      // The constructor does not declare IOException, so it is thrown undeclared.
      throw sneakyThrow(new IOException("No implementation for hash algorithm: "
          + ex.getMessage()));
    }
  }

  /**
   * Removes the SignerInfo for the specified signer.
   */
  private SignerInfo removeSignerInfoFor(CertificateIdentifier signerIdentifier)
  {
    if (signerIdentifier != null) {
      SignerInfo si;
      AlgorithmID digestAlgorithm;
      SignerInfo removedSignerInfo = null;
      for (Enumeration enm = signerInfos_.elements(); enm.hasMoreElements(); )
      {
        si = (SignerInfo) enm.nextElement();
        // Digests and version are updated only when removeElement reports that the entry was
        // actually removed.
        if (si.getSignerIdentifier().equals(signerIdentifier) &&
            signerInfos_.removeElement(si)) 
        {
          digestAlgorithm = si.getDigestAlgorithm();
          // The digest algorithm stays listed while any remaining SignerInfo still uses it. It is
          // dropped only together with its last user.
          for (Enumeration remaining = signerInfos_.elements(); remaining.hasMoreElements();)
          {
            if(((SignerInfo)remaining.nextElement()).getDigestAlgorithm().equals(digestAlgorithm))
            {
              digestAlgorithm = null;
            }
          }
          if(digestAlgorithm != null)
            removeMessageDigest(digestAlgorithm);
          updateVersion();
          removedSignerInfo = si;
        }
      }
      return removedSignerInfo;
    }
    return null;
  }

  /**
   * Sets the correct version of this SignedData instance after a change like
   * remove/addCRLs(), remove/addCertificates(), remove/addSignerInfo().
   */
  private void updateVersion() {
    // The version is recomputed from scratch each time, so removing items can lower it again.
    // Other certificate or revocation formats give 5. Otherwise the attribute certificate type
    // code 1 gives 3 and code 2 gives 4. The version is also at least 3 when any SignerInfo is
    // version 3 or the content type is not cms_data. Example: cms_data content, plain X.509
    // certificates and version-1 signers give 1.
    version_ = 1;
  
    // other certificate or revocation info formats require version 5
    if (certSet_.containsOtherCertificates()
        || crls_.containsOtherRevocationInfos()) {
      version_ = 5;
    } else {
      int type = certSet_.getAttributeCertificateType();
      if (type == 1) {
        version_ = 3;
      } else if (type == 2) {
        version_ = 4;
      }
  
      // A 4 taken from the attribute certificates is kept here; only a lower value is raised to 3.
      if (version_ < 3) {
        for (final Enumeration e = signerInfos_.elements(); 
             e.hasMoreElements(); ) {
          final SignerInfo si = (SignerInfo) e.nextElement();
          if (si.getVersion() == 3) {
            version_ = 3;
            break;
          }
        }
      }
      if (version_ < 3 && !contentType_.equals(ObjectID.cms_data)) {
        version_ = 3;
      }
    }
  }

  /**
   * Loads the <code>Class</code> object for the named class.
   *
   * @param className the name of the class.
   * @return the needed class.
   */
  static Class classForName(final String className) {
    Class clazz;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // The checked exception becomes an Error, so the callers that use this inside expressions
      // need no try block.
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return clazz;
  }

  /**
   * Adds the specified CRLs to the existing ones. Nothing is done if the
   * array is null or empty. This method adjusts the version number
   * automatically.
   *
   * @param crls an array with the CRLs to be added.
   * @see RevocationInfoChoices
   */
  public void addCRLs(final X509CRL[] crls) {
    if ((crls != null) && (crls.length > 0)) {
      crls_.addRevocationInfos(crls);
      updateVersion();
    }
  }

  /**
   * Adds the certificates to this SignedData without changing the previously
   * specified certificates. This method adjusts the version number
   * automatically.
   *
   * @param certs The certificate array to be added.
   * @see #getCertificateSet()
   */
  public void addCertificates(final Certificate[] certs) {
    if ((certs != null) && (certs.length > 0)) {
      certSet_.addCertificates(certs);
      updateVersion();
    }
  }

  /**
   * Adds the specified SignerInfo to this SignedData object.
   *
   * @param signerInfo the SignerInfo to be added.
   */
  public void addSignerInfo(final SignerInfo signerInfo) {
    signerInfo.setContent(this);
    // A provider already set on the SignerInfo wins over this object's provider.
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(securityProvider_);
    }
    final AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    // set the flag, if digest value has to be hashed in the future
    boolean hashFlag = signerInfo.getSignatureValue() == null;
    // The stream is wrapped only when the algorithm is new or newly marked for hashing. In
    // IMPLICIT mode wrapping waits for toASN1Object, which wraps before the content is read.
    if (digests.addAlgorithmWithFlag(digestAlgorithm, hashFlag) && hashFlag) {
      // set the InputStream with hash engine; but do not actually create the hash
      if (mode_ == EXPLICIT) {
        // ensure the stream is also in a hash engine
        try {
          // wrapAll false adds engines only for entries that have none, so digests that already
          // have an engine keep it.
          inputStream_ = digests.wrapStream(inputStream_, false);
        } catch (NoSuchAlgorithmException ex) {
          throw sneakyThrow(ex);
        }
      }
    }
    signerInfos_.addElement(signerInfo);
    // This only raises the version. Removals go through updateVersion instead.
    if ((version_ < 3) && (signerInfo.getVersion() == 3)) {
      version_ = 3;
    }
  }

  /**
   * Removes the SignatureValue elements of the SignerInfos.
   *
   * @param resetMessageDigest if false, SignerInfos for which
   * isSignatureValueSet() returns true are left unchanged.
   * @param removeMessageDigestAttribute Indicates whether the message digest attribute
   * shall be removed
   */
  public void clearSignatures(boolean resetMessageDigest,
      boolean removeMessageDigestAttribute) {
    for (final Enumeration e = signerInfos_.elements(); e.hasMoreElements(); ) {
      final SignerInfo si = (SignerInfo) e.nextElement();
      if (!resetMessageDigest && si.isSignatureValueSet()) {
        continue;
      }
      // clear calculated SignatureValue
      si.setSignatureValue(null);
      if (removeMessageDigestAttribute) {
        si.removeSignedAttribute(ObjectID.messageDigest);
      }
    }
  }

  /**
   * Decodes the object from the specified InputStream. If the stream does not
   * contain DER encoded SignedData object, an exception will be thrown. Note:
   * the specified security provider instance is used when needed hereafter.
   *
   * @param inputStream the DerInputStream to read data from
   * @exception CMSParsingException if the stream does not contain DER encoded
   * SignedData.
   */
  public void decode(InputStream inputStream) throws CMSParsingException {
    try {
      // wrap plain streams into a DerInputStream
      if (!(inputStream instanceof DerInputStream)) {
        inputStream = new DerInputStream(inputStream);
      }
      DerInputStream thisObject = ((DerInputStream) inputStream).readSequence();
      // 6: OBJECT IDENTIFIER tag
      if (thisObject.nextTag() == 6) {
        // SignedData wrapped in a ContentInfo
        if (thisObject.readObjectID().equals(ObjectID.cms_signedData)) {
          // that's the signedData
          thisObject_ = thisObject.readContextSpecific().readSequence();
        } else {
          throw new CMSParsingException("Content type not SignedData!");
        }
      } else {
        // must be a sequence of signed data
        thisObject_ = thisObject;
      }
      
      // get the version
      this.version_ = thisObject_.readInteger().intValue();
  
      try {
        // The digestAlgorithms SET is parsed fully here. The Class object is looked up once and
        // cached in the static field.
        this.digests.addAllAlgorithms(
          (AlgorithmID[]) ASN.parseSequenceOf(DerCoder.decode(thisObject_),
            algorithmIdClass == null
              ? algorithmIdClass = classForName("iaik.asn1.structures.AlgorithmID")
              : algorithmIdClass));
      } catch (CodingException ex) {
        throw new IOException("Error parsing digest algorithms: " + ex.toString());
      }
      this.encapContentInfo_ = new EncapsulatedContentInfoStream(thisObject_);
      this.contentType_ = encapContentInfo_.getContentType();
      boolean hasContent = this.encapContentInfo_.hasContent();
  
      // The parsing constructors leave mode_ at IMPLICIT, so included content takes this branch.
      // The certificates, CRLs and SignerInfos after the content are not read yet. notifyEOF reads
      // them only once the caller has read the content stream to its end, so signers and digest
      // values are complete only after that.
      if (hasContent && (this.mode_ != EXPLICIT)) {
        inputStream_ = encapContentInfo_.getContentInputStream();
        // set the InputStream with hash engine; but do not actually create the hash
        // because the hash will be created when the stream is actually read.
        try {
          // wrapAll is true, so every digested algorithm from the parsed digestAlgorithms field
          // gets an engine on the content stream. The EOF notifier wraps the hash engines, so
          // every digest has seen all bytes before notifyEOF runs.
          inputStream_ = digests.wrapStream(inputStream_, true);
        } catch (NoSuchAlgorithmException ex) {
          throw new IOException("No implementation for hash algorithm: "
              + ex.getMessage());
        }
        NotifyEOFInputStream notifyEOFInputStream = new NotifyEOFInputStream(inputStream_);
        inputStream_ = notifyEOFInputStream;
        notifyEOFInputStream.addEOFListener(this);
      } else {
        // explicit mode or no content: read the remaining fields now
        if (hasContent) {
          // Content is present but the mode is EXPLICIT, so no hash engines are added. One byte is
          // read ahead and pushed back, so the stream still yields the content from its first
          // byte. At end of data nothing is pushed back.
          inputStream_ = encapContentInfo_.getContentInputStream();
          inputStream_ = new PushbackInputStream(inputStream_);
          // peek the first byte of the content and push it back
          int byteRead = inputStream_.read();
          if (byteRead != -1) {
            ((PushbackInputStream) inputStream_).unread(byteRead);
          }
        }
        // No content stream will report EOF on this path, so the remaining fields are read right
        // away.
        this.mode_ = EXPLICIT;
        notifyEOF();
      }      
    } catch (Throwable ex) {
      // Any failure, including CMSParsingException itself, is rethrown as is, without wrapping.
      throw sneakyThrow(ex);
    }
  }

  /**
   * Method called at the end of the encoding process, when it is possible to
   * determine the lengths of the encoded parts. So encoding and digest
   * computation of associated MessageDigest is now finished. Hereafter, the
   * signature is calculated and everything is completed.
   *
   * @param owner the SEQUENCE to which the remaining components are added.
   * @param position the position constant, referring to the currently encoded part
   * of the calling object (not needed for that case).
   * @exception CodingException if an error occurs during signature computation
   * (now we definitely know all the encoded attributes and thus their
   * message digest value)!
   */
  public void encodeCalled(final ASN1Object owner, final int position) throws CodingException {
    try {
      if (this.encodeListener != null) {
        // The before hook runs ahead of every signature computation and the after hook follows all
        // of them, so the listener sees the state before and after signing.
        this.encodeListener.beforeComputeSignature(this);
      }
      // encode done -> digest values are finished and we now can calculate signatures
      for (Enumeration e = this.signerInfos_.elements(); e.hasMoreElements(); ) {
        ((SignerInfo) e.nextElement()).calculateSignature();
      }
      if (this.encodeListener != null) {
        this.encodeListener.afterComputeSignature(this);
      }
  
      // now set the certificates and crls if any
      
      if ((this.certSet_ != null) && !this.certSet_.isEmpty()) {
        // The order follows the SignedData syntax: [0] certificates, then [1] CRLs, then the
        // SignerInfos SET. Empty sets are omitted since both fields are OPTIONAL. The implicit tag
        // replaces the SET tag.
        owner.addComponent(new CON_SPEC(
            0,
            this.certSet_.toASN1Object(),
            true)); //implicit
      }
      if ((this.crls_ != null) && !this.crls_.isEmpty()) {          
        owner.addComponent(new CON_SPEC(
            1,
            this.crls_.toASN1Object(),
            true)); //implicit
      }
      
      // Signatures were computed above, so the SignerInfos encoded here carry their signature
      // values.
      owner.addComponent(ASN.createSetOf(this.signerInfos_));
    } catch (CMSException ex) {
      throw new CodingException("Error encoding SignedData: " + ex.getMessage());
    }
  }

  /**
   * Returns the set of attribute certificates, in the choice form.
   *
   * @return The attribute certificates, null if there are no attribute
   *   certificates.
   * @see #getCertificateSet()
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_.getAttributeCertificates();
  }

  /**
   * Returns the block size, which must be used to block the signed data.
   *
   * @return the block size, zero if the stream should not be blocked.
   */
  public int getBlockSize() {
    return blockSize_;
  }

  /**
   * To get the CRLs from this SignedData object.
   *
   * @return the CRLs from this object or null if no CRLs are set or a CRL is
   * not an instance of X509CRL.
   * @see RevocationInfoChoices
   */
  public X509CRL[] getCRLs() {
    return crls_.getX509CRLs();
  }

  /**
   * Return the certificate with specified identifier.
   *
   * @param certId specifies the searched certificate.
   * @return the certificate having specified certId.
   * @exception NullPointerException if the specified certId is null.
   * @exception CMSException if the set of certificates not contains the
   * specified Certificate.
   * @see CertificateIdentifier
   */
  public X509Certificate getCertificate(final CertificateIdentifier certId) {
    try {
      // All three failures are thrown undeclared through sneakyThrow. CMSException is checked,
      // although this method declares nothing.
      if (certSet_ == null) {
        throw new CMSException("Certificate not found!");
      }
      if (certId == null) {
        throw new NullPointerException("Cannot search certificate for null signerIdentifier!");
      }
      final X509Certificate cert = certSet_.getX509Certificate(certId);
      if (cert == null) {
        throw new CMSException("Certificate not found!");
      }
      return cert;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * To get the certificates from this SignedData object.
   * Note: this method returns all certificates, including special
   * Other and Attribute Certificates.
   *
   * @return the certificates or or null if no certificates are set.
   * @see Certificate
   * @see #getCertificateSet()
   */
  public Certificate[] getCertificates() {
    return certSet_.getCertificates();
  }

  /**
   * Returns the CertificateSet of this SignedData. The returned object may be
   * used for a thorough inspection and manipulation of the certificates
   * contained.
   *
   * @return the CertificateSet of this SignedData instance.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }

  /**
   * This method builds a certificate chain, starting with the certificate
   * identified by the given identifier, from the certificates contained in
   * this SignedData. If the chain cannot be built, only the signing
   * certificate is returned.
   *
   * @param certId identifies the signing certificate.
   * @return an array containing the certificate chain.
   * @see X509Certificate
   * @see #getCertificate(CertificateIdentifier)
   */
  public X509Certificate[] getCertificates(final CertificateIdentifier certId)
  {
    final X509Certificate signerCert = getCertificate(certId);
    X509Certificate[] certArray;
    try {
      certArray = Utils.buildCertificateChain(signerCert, 
        this.certSet_.getX509Certificates());
    } catch (CertificateException ex) {
      // A failed chain build is not reported. The result then holds only the signer certificate.
      certArray = new X509Certificate[1];
      certArray[0] = signerCert;
    }
    return certArray;
  }

  /**
   * To get the type of the CMS object.
   *
   * @return the CMS object ID of this structure
   * @see ObjectID
   */
  public ObjectID getContentType() {
    // This is always the SignedData type. The inner content type comes from
    // getEncapsulatedContentType.
    return ObjectID.cms_signedData;
  }

  /**
   * Returns the set of DigestAlgorithms found in this SignedData.
   *
   * @return the set of DigestAlgorithms found in this SignedData.
   * @see AlgorithmID
   */
  public AlgorithmID[] getDigestAlgorithms() {
    return digests.getAlgorithms();
  }

  /**
   * Returns the type of the encapsulated content.
   *
   * @return the type of the encapsulated content, null, if the encapsulated
   * content is not present.
   * @see ObjectID
   */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }

  /**
   * Returns a InputStream for reading the data. The InputStream ist the
   * InputStream specified in the
   * {@link SignedDataStream#SignedDataStream(InputStream, AlgorithmID[], SecurityProvider) constructor}
   * or, the InputStream obtained by decoding a SignedData object
   * from a InputStream.
   *
   * @return the InputStream needed for encoding the object, i.e. the data to
   *   be signed.
   */
  public InputStream getInputStream() {
    return inputStream_;
  }

  /**
   * Gets The message digest for the specified Digest Algorithm. This method
   * does <strong>not</strong> calculate the digest value! After the signing
   * operation this method returns the calculated value.
   *
   * @param algorithm Specification of the Digest Algorithm to be returned.
   * @return the message digest for the specified digest algorithm.
   * @exception NoSuchAlgorithmException if no computed digest is found
   *   according to the specified algorithm.
   */
  public byte[] getMessageDigest(final AlgorithmID algorithm)
      throws NoSuchAlgorithmException {
    return digests.getHash(algorithm);
  }

  /**
   * To get the mode of this object. This can be: IMPLICIT (the content is
   * included in the encoding) or EXPLICIT (the content is not included)
   *
   * @return the mode of this object: 1 for IMPLICIT, 2 for EXPLICIT.
   */
  public int getMode() {
    return mode_;
  }

  /**
   * Returns the set of revocation info choices, which may contain CRLs, OCSP responses
   * or other revocation information.
   *
   * @return the revocation info choices found in this SignedData.
   * @see RevocationInfoChoices
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return crls_;
  }

  /**
   * Returns the security provider used for this SignedData.
   *
   * @return the security provider used for this SignedData
   * @see SecurityProvider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * To get the signed digest from the SignerInfo specified by signerInfoIndex.
   *
   * @param signerInfoIndex the index of signer info whose signature value
   * shall be returned.
   * @return the signed message digest.
   * @exception CMSException if an error occurs while retrieving the message
   *   digest.
   */
  public byte[] getSignedDigest(final int signerInfoIndex) throws CMSException {
    final SignerInfo signerInfo = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    // elementAt already throws ArrayIndexOutOfBoundsException for a bad index. This check only
    // covers a null element.
    if (signerInfo == null) {
      throw new ArrayIndexOutOfBoundsException("Wrong signerInfoIndex: "
          + signerInfoIndex);
    }
    return signerInfo.getSignedDigest();
  }

  /**
   * Returns the SignerInfo of the signer specified by the CertificateIdentifier.
   *
   * @param signerIdentifier the CertificateIdentifier identifying the signer.
   * @return the SignerInfo of the requested signer.
   * @see CertificateIdentifier
   */
  public SignerInfo getSignerInfo(final CertificateIdentifier signerIdentifier) {
    SignerInfo si;
    for (final Enumeration e = signerInfos_.elements(); e.hasMoreElements(); ) {
      si = (SignerInfo) e.nextElement();
      // A null identifier ends the loop at once, so the result is null. An empty list also gives
      // null.
      if (signerIdentifier != null) {
        if (si.getSignerIdentifier().equals(signerIdentifier)) {
          return si;
        }
      } else {
        break;
      }
    }
    return null;
  }

  /**
   * Returns the SignerInfo, whose signature must be verified by the specified
   * certificate. Verification will be done in
   * {@link #verify(X509Certificate) verify}.
   *
   * @param signerCert the certificate, which must verify the signature.
   * @return the SignerInfo of the requested signer, null if no corresponding
   * SignerInfo is found.
   */
  public SignerInfo getSignerInfo(final X509Certificate signerCert) {
    SignerInfo si;
    for (final Enumeration e = signerInfos_.elements(); e.hasMoreElements(); ) {
      si = (SignerInfo) e.nextElement();
      // A null certificate ends the loop at once, so the result is null.
      if (signerCert != null) {
        if (si.getSignerIdentifier().identifiesCert(signerCert)) {
          return si;
        }
      } else {
        break;
      }
    }
    return null;
  }

  /**
   * Returns the index of SignerInfo, whose signature must be verified by the specified
   * certificate. Verification will be done in
   * {@link #verify(X509Certificate) verify}.
   *
   * @param signerCert the certificate, which must verify the signature.
   * @return the SignerInfo of the requested signer, -1 if no corresponding
   * SignerInfo is found.
   */
  public int getSignerInfoIndex(final X509Certificate signerCert) {
    int index = 0;
    for (final Enumeration e = signerInfos_.elements(); e.hasMoreElements(); ) {
      final SignerInfo si = (SignerInfo) e.nextElement();
      // The index is the position in signerInfos_, which is what verify(PublicKey, int) expects.
      if (si.getSignerIdentifier().identifiesCert(signerCert)) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * To get the array of SignerInfo.
   *
   * @return an array with the SignerInfo objects.
   * @see SignerInfo
   */
  public SignerInfo[] getSignerInfos() {
    // The caller gets a new array, but the SignerInfo objects in it are shared with this object.
    final SignerInfo[] signerInfos = new SignerInfo[signerInfos_.size()];
    signerInfos_.copyInto(signerInfos);
    return signerInfos;
  }

  /**
   * This method returns the version number of the CMS object.
   *
   * @return the version number of the CMS object, that is of ASN.1 type
   * INTEGER, of this instance.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Get the (Iaik) X.509 certificates from this SignedData object.
   *
   * @return the certificates or null if no certificates are set or as X.509
   * certificate is not an instance of X509Certificate.
   * @see X509Certificate
   * @see #getCertificateSet()
   */
  public X509Certificate[] getX509Certificates() {
    return certSet_.getX509Certificates();
  }

  /**
   * Method called at the end of the content stream. Reads the remaining
   * certificates, CRLs and SignerInfos of the SignedData.
   */
  public void notifyEOF() throws IOException {    
    try {
      while (thisObject_.nextIsContextSpecific()) {
        // 17 is the universal SET tag. The implicit [0] and [1] tags replace it, so the field
        // content is read as a SET.
        int tag = thisObject_.readContextSpecific(17);
        switch (tag) {
        case 0:
          // Each occurrence replaces the set held before, including the empty one from the default
          // constructor.
          this.certSet_ = new CertificateSet(this.thisObject_);
          break;
        case 1:
          this.crls_ = new RevocationInfoChoices(this.thisObject_);
          break;
        default:
          throw new CMSParsingException("Invalid implicit tag "
                                      + tag + "!");
        }
      }
      //Now read the signers
      ASN1Object signersSetObj = DerCoder.decode(this.thisObject_);
      // The parsed SignerInfos replace the list entirely.
      this.signerInfos_ = Util.getVector(
        ASN.parseSequenceOf(signersSetObj, 
          signerInfoClass == null ? 
            signerInfoClass = classForName("iaik.cms.SignerInfo") : 
            signerInfoClass ));
      Object[] array = Util.toArray(this.signerInfos_);
      SignerInfo si;
      for (int i=0; i< array.length; ++i) {
        si = (SignerInfo) array[i];
        si.setContent(this);
        // The object's provider is set here even when it is null, replacing any provider on the
        // SignerInfo.
        si.setSecurityProvider(this.securityProvider_);
      }
      if (Utils.getIaikProviderVersion() >= 3.16) {
        thisObject_.readEOC();
      }
    } catch (CodingException ex) {
      // notifyEOF may only throw IOException, so parse errors are converted.
      throw new IOException("Error parsing Object! " + ex.getMessage());
    } catch (CMSParsingException ex) {
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }

  /**
   * Removes the specified message digest from this SignedData.
   *
   * @param algorithm Specification of the Digest Algorithm to be removed.
   * @return true if the digest was removed, false if no such digest was found.
   */
  public boolean removeMessageDigest(final AlgorithmID algorithm) {
    return digests.removeAlgorithm(algorithm);
  }

  /**
   * Removes all SignerInfos and the corresponding digest algorithms matching to the given SignerIdentifier.
   * 
   * @param signerIdentifier the CertificateIdentifier identifying one or
   *    more signers.
   * @return true if the SignerInfo was removed.
   * @see CertificateIdentifier
   */
  public boolean removeSignerInfo(CertificateIdentifier signerIdentifier) {
    boolean success = removeSignerInfoFor(signerIdentifier) != null;
    while(removeSignerInfoFor(signerIdentifier) != null);
    return success;
  }

  /**
   * Sets the block size used to block the signed data.
   *
   * @param blockSize the block size, zero if the stream should not be blocked.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize_ = blockSize;
  }

  /**
   * Replaces all existing CRLs with the newly specified CRLs.
   *
   * @param crls an array with the CRLs. If this array is null the crls are removed.
   * @see RevocationInfoChoices
   */
  public void setCRLs(final X509CRL[] crls) {
    if ((crls == null) || (crls.length == 0)) {
      crls_.removeAllRevocationInfos();
    } else {
      crls_.setRevocationInfos(crls);
    }
    updateVersion();
  }

  /**
   * Sets the CertificateSet object.
   *
   * @param certificates the new CertificateSet object.
   * @see CertificateSet
   */
  public void setCertificateSet(final CertificateSet certificates) {
    // Null clears the current set instead of storing null, so certSet_ stays non-null for the
    // getters.
    if (certificates == null) {
      certSet_.removeAllCertificates();
    } else {
      certSet_ = certificates;
    }
    updateVersion();
  }

  /**
   * Replaces the existing certificates with the newly specified ones (if
   * certs is null or empty, all existing certificates are removed). This
   * method adjusts the version number automatically.
   *
   * @param certs an array of certificates. If this array is null, all certificates
   * are removed!
   * @see #getCertificateSet()
   */
  public void setCertificates(final Certificate[] certs) {
    if ((certs == null) || (certs.length == 0))
    {
      certSet_.removeAllCertificates();
    } else {
      certSet_.setCertificates(certs);
    }
    updateVersion();
  }

  /**
   * Set the InputStream if this object is not generated by decoding a DER
   * encoded SignedData sequence.
   *
   * @param inputStream the data to be signed
   */
  public void setInputStream(final InputStream inputStream) {
    try {
      // wrapAll true gives every digested algorithm a fresh engine on the new stream. If wrapping
      // fails, the raw stream is kept and the error is thrown.
      inputStream_ = digests.wrapStream(inputStream, true);
    } catch (Exception ex) {
      //  just take the InputStream
      inputStream_ = inputStream;
      throw sneakyThrow(ex);
    }
  }

  /**
   * Sets the digest value for the specified hash. This must be set before
   * initializing the signing operation.
   *
   * @param algorithm Specification of the Digest Algorithm of the specified message
   *   digest.
   * @param messageDigest the message digest value.
   * @exception NoSuchAlgorithmException if no digest for the specified
   *   algorithm is present.
   */
  public void setMessageDigest(AlgorithmID algorithm, byte[] messageDigest)
      throws NoSuchAlgorithmException {
    digests.setHash(algorithm, messageDigest);
  }

  /**
   * Sets the set of revocation info choices, e.g. with certificate revocation lists (CRLs)
   * or OCSP responses.
   * 
   * @param revocationInfoChoices the set of revocation info choices
   * @see RevocationInfoChoices
   */
  public void setRevocationInfoChoices(RevocationInfoChoices revocationInfoChoices) {
    // Null clears the current choices instead of storing null, so crls_ stays non-null for the
    // getters.
    if (revocationInfoChoices == null) {
      crls_.removeAllRevocationInfos();
    } else {
      crls_ = revocationInfoChoices;
    }
    updateVersion();
  }

  /**
   * Sets the listener, which will encode the SignedData structure.
   * See {@link iaik.cms.SDSEncodeListener} for more details.
   *
   * @param listener the class calculating external signatures.
   * @see iaik.cms.SDSEncodeListener
   */
  public void setSDSEncodeListener(SDSEncodeListener listener) {
    this.encodeListener = listener;
    if (this.encodeListener != null) {
      AlgorithmID[] algorithms = this.encodeListener.getDigestAlgorithms();
      if (algorithms != null) {
        // firstCall means at least one algorithm was new or newly marked for hashing. Only then is
        // the stream wrapped again.
        boolean firstCall = false;
        for (int i = 0; i < algorithms.length; i++) {
          if (digests.addAlgorithm(algorithms[i])) {
            firstCall = true;
          }
        }
        if (firstCall) {
          // now set the message digest listeners
          try {
            inputStream_ = digests.wrapStream(inputStream_, false);
          } catch (NoSuchAlgorithmException ex) {
            throw sneakyThrow(ex);
          }
        }
      }
      OutputStream outputStream = this.encodeListener.getOutputStream();
      if (outputStream != null){
        // The tee reads from the hash-wrapped stream, so the bytes copied to the listener's output
        // are the same bytes that go into the digests.
        inputStream_ = new TeeInputStream(inputStream_, outputStream);
      }
    }
  }

  /**
   * Sets the security provider for this SignedData.
   *
   * @param securityProvider The security provider used for this SignedData.
   * @see SecurityProvider
   */
  public void setSecurityProvider(final SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
    
    // now handle signerInfos_
    if (signerInfos_ != null) {
      Object[] array = Util.toArray(signerInfos_);
      SignerInfo si;
      for (int i=0; i< array.length; ++i) {
        si = (SignerInfo) array[i];
        // keep a security provider already set on the SignerInfo
        if (si.getSecurityProvider() == null) {
          si.setSecurityProvider(securityProvider_);
        }
      }  
    }
  }

  /**
   * To set the set of SignerInfos. Any existing SignerInfos are removed.
   *
   * @param si an array containing the SignerInfo objects. If si is null all
   * present SignerInfo objects are removed and version number is reset.
   * @see SignerInfo
   */
  public void setSignerInfos(final SignerInfo[] si) {
    // Each SignerInfo goes through addSignerInfo, so its digest algorithm is registered and the
    // stream wrapped as for single additions. Null entries are skipped. updateVersion then
    // recomputes the version, also for an empty list.
    signerInfos_.removeAllElements();
    if (si != null) {
      for (int i = 0; i < si.length; i++) {
        if (si[i] != null) {
          addSignerInfo(si[i]);
        }
      }
    }
    updateVersion();
  }

  /**
   * Encodes the object and returns the encoded one as an ASN1Object object.
   * This enables the use of this class inside a more complex ASN1
   * structure. Note that the specified security provider is used for signing
   * this SignedData instance, if necessary.
   *
   * @return An ASN1Object representing this object.
   * @exception CMSException if an error occurs during encoding.
   * @see ASN1Object
   */
  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(blockSize_);
  }

  /**
   * Encodes the object using the block size. Note that the specified security provider is used for
   * signing this SignedData instance, if necessary.
   *
   * @param blockSize a positive number for blocked encoding with that block size, zero for
   *    reading the whole content at once, or a negative number to use the block size of
   *    this object.
   *
   * @return An ASN1Object representing this object.
   * @exception CMSException if an error occurs during encoding.
   * @see ASN1Object
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // Example: -1 with blockSize_ 2048 encodes in 2048-byte blocks, while 0 reads the whole
    // content at once.
    if (blockSize < 0) {
      blockSize = blockSize_;
    }
    if (mode_ == IMPLICIT) {
      try {
        // Engines are added only for digested algorithms still without one, and this happens
        // before the content is read below.
        inputStream_ = digests.wrapStream(inputStream_, false);
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException("No implementation for hash algorithm: "
            + ex.getMessage());
      }
    }
    boolean isBlocked = blockSize > 0;
    if ((mode_ == IMPLICIT) && (inputStream_ != null)) // encode it...
    {
      if (isBlocked) {
        encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_, contentType_);
      } else {
        try {
          // The whole content is read into memory here, so all digests are final and encodeCalled
          // can sign at once below.
          byte[] content = Util.readStream(inputStream_);
          encapContentInfo_ = new EncapsulatedContentInfo(content, contentType_);
        } catch (IOException ex) {
          throw new CMSException("Error encoding content data: "
              + ex.toString());
        }
      }
    } else { // data is not encoded or already calculated
      // In EXPLICIT mode or without a stream the eContent is left out. The signatures then use
      // digests that were already computed or set.
      encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
    }
    encapContentInfo_.setBlockSize(blockSize);
    ConstructedType signedDataSequence = new SEQUENCE(isBlocked);
    try {
      signedDataSequence.addComponent(new INTEGER(version_));
      signedDataSequence.addComponent(ASN.createSetOf(digests.getAlgorithms()));
      signedDataSequence.addComponent(encapContentInfo_.toASN1Object());    
      // the rest is  encoded after computing the digest value of the eContent
      if (isBlocked){
        // With blocked encoding the content is streamed later, during DER output. The listener
        // then calls encodeCalled after that part is written, when the digests over the content
        // are complete.
        signedDataSequence.addEncodeListener(this, 1, 2);
      } else {
        encodeCalled(signedDataSequence, 1);
      }
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return signedDataSequence;
  }

  /**
   * toString.
   *
   * @return as String representation of this class.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * To get a string representation of this object including all containing SignerInfo objects.
   *
   * @param decode If true all signer info objects are decoded and included to the string.
   * @return a string representation of this object.
   */
  public String toString(final boolean decode) {
    final StringBuffer s = new StringBuffer();
    s.append("Version: " + this.version_ + "\n");
    AlgorithmID[] algorithms = digests.getAlgorithms();
    if (algorithms.length > 0)
    {
      s.append("DigestAlgorithms: ");
      for (int i = 0; i < algorithms.length; i++) {
        s.append(algorithms[i].getName() + ",");
      }
      // This drops the trailing comma: "A,B," becomes "A,B". The length check above keeps it from
      // cutting text when there are no algorithms.
      s.setLength(s.length() - 1);
      s.append("\n");
    }
    s.append("EncapsulatedContentInfo: {\n");
    if (this.encapContentInfo_ != null) {
      Utils.printIndented(this.encapContentInfo_.toString(decode), true, s);  
    }
    s.append("\n}\n");

    if ((this.certSet_ != null) && !this.certSet_.isEmpty()) {
      s.append(this.certSet_);
    }
    if ((this.crls_ != null) && !this.crls_.isEmpty()) {
      s.append(this.crls_);
    }

    s.append("SignerInfos: " + this.signerInfos_.size() + "\n");
    if (decode) {
      final Enumeration e = this.signerInfos_.elements();
      int i = 1;
      while (e.hasMoreElements()) {
        SignerInfo si = (SignerInfo) e.nextElement();
        s.append("SignerInfo " + i + ": {\n");
        Utils.printIndented(si.toString(true), true, s);
        s.append("\n}\n");
        i++;
      }
    }    
    
    return s.toString();
  }

  /**
   * Verifies the signature of a SignerInfo, whose corresponding certificate is
   * given. The first SignerInfo matching the given certificate is verified.
   *
   * @param signerCert the certificate for which the appropriate signer info
   *   will be selected for verification.
   * @return the SignerInfo verified.
   * @exception CMSSignatureException if no SignerInfo matches the certificate
   *   or the signature cannot be verified.
   * @see #getSignerInfo(X509Certificate)
   */
  public SignerInfo verify(final X509Certificate signerCert)
      throws CMSSignatureException {
    final int i = getSignerInfoIndex(signerCert);
    if (i == -1) {
      throw new CMSSignatureException("Cannot do verification. No signer for this certificate!");
    }
    // Only the first SignerInfo matching the certificate is verified. Later ones for the same
    // certificate are not checked.
    verify(signerCert.getPublicKey(), i);
    return (SignerInfo) signerInfos_.elementAt(i);
  }

  /**
   * Verifies the signature of the SignerInfo, whose corresponding certificate
   * is contained in the given CMS data. The signature is verified using the
   * public key found in the given certificate.
   *
   * @param signerInfoIndex the index of signer info whose signature must be verified.
   * @return the certificate (included in the SignedData sequence) used for the
   *   verification.
   * @exception CMSSignatureException if the index is wrong or the signature
   *   is wrong.
   * @exception CertificateNotFoundException is thrown, if the corresponding
   *   certificate is not contained in the SignedData sequence.
   */
  public X509Certificate verify(final int signerInfoIndex)
      throws CMSSignatureException {
    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }    
    final SignerInfo si = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    final CertificateIdentifier signerId = si.getSignerIdentifier();
    X509Certificate signerCert;
    try {
      signerCert = getCertificate(signerId);
    } catch (Exception ex) {
      // Any failure finding the certificate, including a missing certificate set, becomes
      // CertificateNotFoundException.
      throw new CertificateNotFoundException(
         "Certificate for verifying the signature not found!", signerId);
    }
    verify(signerCert.getPublicKey(), signerInfoIndex);
    return signerCert;
  }

  /**
   * Verifies the signature of the SignerInfo with given signerInfoIndex. The
   * signature is verified using the given public key.
   *
   * @param publicKey the key to verify the signature with.
   * @param signerInfoIndex the index of signer info whose signature must be verified.
   * @exception CMSSignatureException if the index is wrong or the signature
   *   cannot be verified.
   * @exception InvalidSignatureValueException is thrown, if the signature is wrong.
   */
  public void verify(final PublicKey publicKey, final int signerInfoIndex) throws CMSSignatureException {
    if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos_.size())) {
      throw new CMSSignatureException("SignerInfo does not exist. Wrong index.");
    }
    final SignerInfo si = (SignerInfo) signerInfos_.elementAt(signerInfoIndex);
    if (!si.verifySignature(publicKey)) {
      throw new InvalidSignatureValueException(
        "Signature verification error: wrong signature value!",
        si.getSignerIdentifier());
    }
  }

  /**
   * To DER encode this object and write it to the given output stream.
   *
   * @param out the OutputStream to write to.
   * @exception IOException if an error occurs while writing to the output
   *   stream.
   */
  public void writeTo(final OutputStream out) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Encodes the object using the block size. Note that the specified security provider is used for
   * signing this SignedData instance, if necessary.
   *
   * @param out the OutputStream to write to.
   * @param blockSize a positive number for blocked encoding with that block size, zero for
   *    reading the whole content at once, or a negative number to use the block size of
   *    this object.
   *
   * @exception IOException if an error occurs while writing to the output
   *   stream.
   */
  public void writeTo(final OutputStream out, final int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Throws the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The generic cast is erased, so any Throwable, checked or not, leaves here unchanged and
    // needs no throws clause. The method never returns. The RuntimeException return type only lets
    // callers write "throw sneakyThrow(x)", so the compiler treats that branch as ending.
    throw (T) thrown;
  }

  /**
   * A Vector of DigestEntry elements, one per digest algorithm.
   */
  class DigestVector extends Vector {
    /**
     * The outer object is read at hashing time, so a provider set later with setSecurityProvider
     * is still used.
     */
    private final SignedDataStream owner;

    DigestVector() {
      owner = SignedDataStream.this;
    }

    DigestVector(AlgorithmID[] digestAlgorithms) {
      owner = SignedDataStream.this;
      this.addAllAlgorithms(digestAlgorithms);
    }

    /**
     * Matching goes through DigestEntry.equals, by implementation name. A missing algorithm throws
     * instead of returning null.
     */
    private DigestEntry getEntry(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
      DigestEntry entry;
      for (int i = 0; i < elementCount; i++) {
        entry = (DigestEntry) elementData[i];
        if (entry.equals(digestAlgorithm)) {
          return entry;
        }
      }
      throw new NoSuchAlgorithmException("No such MessageDigest: " + digestAlgorithm.getName());
    }

    /**
     * Finds the index of the given digestAlgorithm. 
     */
    private int findIndex(AlgorithmID digestAlgorithm) {
      for (int i = 0; i < elementCount; i++) {
        if (((DigestEntry)elementData[i]).equals(digestAlgorithm)) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Wraps the given input stream into hash engines. All MessageDigest objects in this
     * DigestVector are updated with the data read from that input stream. 
     * 
     * @param inputStream the InputStream to be wrapped.
     * @param wrapAll if true, all digested entries are wrapped; otherwise only entries
     *    that have no hash engine yet.
     * @return the next InputStream for reading, containing hash engines for all calculations.
     */
    InputStream wrapStream(InputStream inputStream, boolean wrapAll) throws NoSuchAlgorithmException {
      if (inputStream != null){
        SecurityProvider securityProvider = owner.securityProvider_;
        // When the owner has no provider, the default SecurityProvider is used.
        if (securityProvider == null) {
          securityProvider = SecurityProvider.getSecurityProvider();
        }
        DigestEntry entry;
        for (int i = 0; i < elementCount; i++) {
          entry = (DigestEntry) elementData[i];
          if (entry.isDigested() && (wrapAll || (entry.hashEngine == null))) {
            try {
              // Each engine wraps the stream returned by the previous one, so reading the
              // outermost stream drives every engine in the chain. With wrapAll true, an existing
              // engine is replaced by a fresh one.
              entry.hashEngine = securityProvider.getInputStreamHashEngine(entry.algorithm, inputStream);
              inputStream = entry.hashEngine.getInputStream();
            } catch (Exception ex) {
              throw new NoSuchAlgorithmException(ex.toString());
            }
          }
        }
        return inputStream;
      }
      return inputStream;
    }

    /**
     * The new entry carries a fixed hash and is not digested. For a known algorithm it is inserted
     * in front of the old entry, so lookups, which return the first match, see the new hash.
     */
    void putHash(AlgorithmID digestAlgorithm, byte[] hash) {
      DigestEntry entry = owner.new DigestEntry(digestAlgorithm, hash);
      int index = findIndex(digestAlgorithm);
      if (index == -1) {
        this.addElement(entry);
      } else {
        insertElementAt(entry, index);
      }
    }

    /**
     * 
     * Computes the hahes for the given data. 
     *
     * @param inputData the data where the hashes must be computed from
     * @param computeAll if true, all digested entries are computed; otherwise only entries
     *    that have no hash engine.
     * @throws NoSuchAlgorithmException if the hash algorithm cannot be created
     */
    void computeHashes(byte[] inputData, boolean computeAll) throws NoSuchAlgorithmException {
      if (inputData == null) {
        return;
      }
      SecurityProvider securityProvider = owner.securityProvider_;
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }
      DigestEntry entry;
      for (int i = 0; i < elementCount; i++) {
        entry = (DigestEntry) elementData[i];
        // Entries not marked digested keep their hash untouched. computeAll false limits this to
        // entries without an engine.
        if (entry.isDigested() && (computeAll || (entry.hashEngine == null))) {
          try {
            entry.hash = securityProvider.getHash(entry.algorithm, inputData);
          } catch (Exception ex) {
            throw new NoSuchAlgorithmException("No MessageDigest implementation for "
                    + entry.algorithm.getAlgorithm().getName());
          }
        }
      }
      return;
    }

    void addAllAlgorithms(AlgorithmID[] digestAlgorithms) {
      for (int i = 0; i < digestAlgorithms.length; i++) {
        addAlgorithm(digestAlgorithms[i]);
      }
    }

    /**
     * Adds a new MessageDigest to this DigestVector. It will be wrapped later to the InputStream.
     * 
     * @param digestAlgorithm the AlgorithmID specifying the new MessageDigest.
     */
    boolean addAlgorithm(AlgorithmID digestAlgorithm) {
      return addAlgorithmWithFlag(digestAlgorithm, true);
    }

    /**
     * Adds a new MessageDigest to this DigestVector. The flag indicates, if it has to be wrapped
     * later to the InputStream.
     * 
     * @param digestAlgorithm the AlgorithmID specifying the new MessageDigest.
     * @param digestFlag the flag, specifying if the AlgorithmID has to be wrapped later.
     */
    boolean addAlgorithmWithFlag(AlgorithmID digestAlgorithm, boolean digestFlag) {
      // Returns true when a wrap is needed: for a new algorithm, or for an existing one switched
      // to digested. A duplicate (same implementation name) otherwise returns false. A true
      // digested flag is never cleared here.
      if (!containsAlgorithm(digestAlgorithm)) {
        // a new digest algorithm has to be added
        DigestEntry entry = owner.new DigestEntry(digestAlgorithm);
        entry.setDigested(digestFlag);
        this.addElement(entry);
        return true;
      } else {
        try {
          DigestEntry entry = getEntry(digestAlgorithm);
          if (digestFlag && !entry.isDigested()) {
            entry.setDigested(digestFlag);
            // the hash engine will be added later
            return true;
          }
        } catch (NoSuchAlgorithmException ignore) {
        }
        return false;
      }
    }

    AlgorithmID[] getAlgorithms() {
      AlgorithmID[] digestAlgorithms = new AlgorithmID[elementCount];
      DigestEntry entry;
      for (int i = 0; i < elementCount; i++) {
        entry = (DigestEntry) elementData[i];
        digestAlgorithms[i] = entry.algorithm;
      }
      return digestAlgorithms;
    }

    void setHash(AlgorithmID digestAlgorithm, byte[] hash) throws NoSuchAlgorithmException {
      DigestEntry entry = getEntry(digestAlgorithm);
      entry.setHash(hash);
    }

    boolean containsAlgorithm(AlgorithmID digestAlgorithm) {
      try {
        getEntry(digestAlgorithm);
        return true;
      } catch (Exception ex) {
        return false;
      }
    }

    /**
     * Returns the hash for the given hash algorithm.
     */
    byte[] getHash(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
      return getEntry(digestAlgorithm).getHash();
    }

    /**
     * removeElement also matches by implementation name through DigestEntry.equals.
     */
    boolean removeAlgorithm(AlgorithmID digestAlgorithm) {
      try {
        DigestEntry entry = getEntry(digestAlgorithm);
        if (entry != null) {
          return this.removeElement(entry);
        }
      } catch (NoSuchAlgorithmException ignore) {
      }
      return false;
    }

  }

  /**
   * This is an entry in the DigestVector.
   */
  class DigestEntry {

    private final SignedDataStream owner;
    InputStreamHashEngine hashEngine;
    boolean digested = true;
    AlgorithmID algorithm;
    byte[] hash;

    DigestEntry() {
      this.owner = SignedDataStream.this;
    }

    DigestEntry(AlgorithmID digestAlgorithm) {
      this();
      algorithm = digestAlgorithm;
    }

    DigestEntry(AlgorithmID digestAlgorithm, byte[] hashValue) {
      this();
      algorithm = digestAlgorithm;
      hash = hashValue;
      // A preset hash is never wrapped into the stream and never recomputed.
      digested = false;
    }

    void setDigested(boolean flag) {
      this.digested = flag;
    }

    void setHash(byte[] hash) {
      this.hash = hash;
    }

    boolean isDigested() {
      return this.digested;
    }

    byte[] getHash() {
      // The hash is taken from the engine on the first call and cached. Later calls return that
      // value even if more data passes through the engine.
      if (hash == null) {
        if (this.hashEngine == null) {
          throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
        }
        if (hashEngine.getInputStream() == null) {
          throw new CMSRuntimeException("Cannot calculate message digest value. InputStream not set yet!");
        }
        hash = hashEngine.getHash();
      }
      return hash;
    }

    public boolean equals(Object digest) {
      try {
        if (digest instanceof DigestEntry) {
          // Equality is by implementation name, against another entry or an AlgorithmID. Any
          // exception, such as one from a null algorithm, gives false.
          return (this.algorithm.getImplementationName().equals(((DigestEntry)digest).algorithm.getImplementationName()));
        } else if (digest instanceof AlgorithmID) {
          return this.algorithm.getImplementationName().equals(((AlgorithmID)digest).getImplementationName());
        } else {
          return false;
        }
      } catch (Exception ex) {
      }
      return false;
    }

    public int hashCode() {
      return this.algorithm.getAlgorithm().hashCode();
    }
  }
}
