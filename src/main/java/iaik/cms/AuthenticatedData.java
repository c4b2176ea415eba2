package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

public class AuthenticatedData extends AuthenticatedDataStream implements Content {

  private byte[] content;
  
  /**
   * Constructor for decoding an AuthenticatedData.
   */
  protected AuthenticatedData() {
    // -1 is the default that makes toASN1Object fall back to a non-positive block size.
    this.blockSize_ = -1;
  }

  /**
   * Construct an AuthenticatedData.
   *
   * @param contentType The type of the encapsulated content.
   * @param content The content to be authenticated.
   * @param macAlgorithm The desired Mac algorithm.
   * @param keyLength The wanted length of the Mac key.
   * @param parameter AlgorithmParameterSpec for mac calculation.
   * @param mode The mode of the AuthenticatedData: 1 (implicit) or 2 (explicit)
   * @throws NullPointerException If contentType or macAlgorithm is null.
   * @throws IllegalArgumentException If mode is neither implicit nor explicit.
   */
  public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, 
      int keyLength, AlgorithmParameterSpec parameter, int mode) {
    this(contentType, content, macAlgorithm, keyLength, parameter, null, mode, null);
  }

  /**
   * Construct an AuthenticatedData using the given SecurityProvider for cryptographic operations.
   *
   * @param contentType The type of the encapsulated content.
   * @param content The content to be authenticated.
   * @param macAlgorithm The desired Mac algorithm.
   * @param keyLength The wanted length of the Mac key.
   * @param parameter AlgorithmParameterSpec for mac calculation.
   * @param mode The mode of the AuthenticatedData: 1 (implicit) or 2 (explicit)
   * @param provider The SecurityProvider to be used for cryptographic operations. May be null.
   *
   * @throws NullPointerException If contentType or macAlgorithm is null.
   * @throws IllegalArgumentException If mode is neither implicit nor explicit.
   */
  public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, 
      int keyLength, AlgorithmParameterSpec parameter, int mode, SecurityProvider provider) {
    this(contentType, content, macAlgorithm, keyLength, parameter, null, mode, provider);
  }

  /**
   * Construct an AuthenticatedData.
   *
   * @param contentType The type of the encapsulated content.
   * @param content The content to be authenticated.
   * @param macAlgorithm The wanted Mac algorithm.
   * @param keyLength The wanted length of the Mac key.
   * @param parameter AlgorithmParameterSpec for mac calculation.
   * @param hashAlgorithm The desired digest algorithm.
   * @param mode The mode of the AuthenticatedData: 1 (implicit) or 2 (explicit)
   * @throws NullPointerException If contentType or macAlgorithm is null.
   * @throws IllegalArgumentException If mode is neither implicit nor explicit.
   */
  public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, 
      int keyLength, AlgorithmParameterSpec parameter, AlgorithmID hashAlgorithm, int mode) {
    this(contentType, content, macAlgorithm, keyLength, parameter, hashAlgorithm, mode, null);
  }

  /**
   * Construct an AuthenticatedData using the given SecurityProvider for cryptographic operations.
   *
   * @param contentType The type of the encapsulated content.
   * @param content The content to be authenticated.
   * @param macAlgorithm The wanted Mac algorithm.
   * @param keyLength The wanted length of the Mac key.
   * @param parameter AlgorithmParameterSpec for mac calculation.
   * @param hashAlgorithm The desired digest algorithm.
   * @param mode The mode of the AuthenticatedData: 1 (implicit) or 2 (explicit)
   * @param provider The SecurityProvider to be used. May be null
   *
   * @throws NullPointerException If contentType or macAlgorithm is null.
   * @throws IllegalArgumentException If mode is neither implicit nor explicit.
   */
  public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, 
      int keyLength, AlgorithmParameterSpec parameter, AlgorithmID hashAlgorithm, 
      int mode, SecurityProvider provider) {
    // The checks below run after this(), so blockSize_ is already -1 when an argument is rejected.
    this();

    if (contentType == null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated "
          + "content type!");
    }
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected 1 "
          + "(implicit) or 2 (explicit)");
    }
    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }
    
    this.contentType_ = contentType;
    this.content = content;
    this.macAlgorithm_ = macAlgorithm;
    this.keyLength_ = keyLength;
    this.macParameters_ = parameter;
    this.digestAlgorithm_ = hashAlgorithm;
    this.securityProvider_ = provider;
    this.mode_ = mode;

    // generate mac key
    SecurityProvider securityProvider = this.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // A fresh key of length keyLength_ is generated for macAlgorithm_. Setting keyChanged_ makes the
    // first encoding encrypt this key for the recipients.
    macKey_ = securityProvider.generateKey(this.macAlgorithm_, this.keyLength_);
    keyChanged_ = true;
  }

  /**
   * Construct an AuthenticatedData with existing Mac value.
   *
   * @param contentType The type of the encapsulated content.
   * @param content The content to be authenticated.
   * @param macAlgorithm The wanted Mac algorithm.
   * @param macValue The mac value.
   * @param hashAlgorithm The desired digest algorithm.
   * @param mode The mode of the AuthenticatedData: 1 (implicit) or 2 (explicit)
   * @throws NullPointerException If contentType or macAlgorithm is null.
   * @throws IllegalArgumentException If mode is neither implicit nor explicit.
   */
  public AuthenticatedData(ObjectID contentType, byte[] content, AlgorithmID macAlgorithm, 
      byte[] macValue, AlgorithmID hashAlgorithm, int mode) {
    this();

    if (contentType == null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated "
          + "content type!");
    }
    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected 1 "
          + "(implicit) or 2 (explicit)");
    }
    
    this.contentType_ = contentType;
    this.content = content;
    this.macAlgorithm_ = macAlgorithm;
    this.mac_ = macValue;
    this.digestAlgorithm_ = hashAlgorithm;
    // A precomputed Mac value is used and no key is generated, so no key is encrypted for
    // recipients unless keyChanged_ is set later.
    this.keyChanged_ = false;
    this.mode_ = mode;
  }

  /**
   * Create an authenticated data from the input stream.
   *
   * @param in the input stream.
   * @throws CMSParsingException If the encoded AuthenticatedData does not comply to CMS.
   * @throws IOException if an I/O error occurs.
   */
  public AuthenticatedData(InputStream in) throws CMSParsingException, IOException {
    this(in, null);
  }

  /**
   * Parse an AuthenticatedData from the given input stream and use the specified provider
   * for cryptographic operations.
   *
   * @param in the input stream.
   * @param provider a SecurityProvider to be used for cryptographic operations. May be null
   * 
   * @throws CMSParsingException If the encoded AuthenticatedData does not comply to CMS.
   * @throws IOException if an I/O error occurs.
   */
  public AuthenticatedData(InputStream in, SecurityProvider provider) 
      throws CMSParsingException, IOException {
    this();
    this.securityProvider_ = provider;
    decode(in);
  }

  /**
   * Initialize the AuthenticatedData from the decoded representation.
   *
   * @param asn1Object the decoded representation.
   * @throws CMSParsingException If the encoded AuthenticatedData does not comply to CMS.
   */
  @Override
  public void decode(ASN1Object asn1Object) throws CMSParsingException {
    try {
      // The object is re-encoded as DER and parsed through the stream decoder, so both decode
      // paths share one parser.
      decode(new ByteArrayInputStream(DerCoder.encode(asn1Object)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Initialize the AuthenticatedData from the BER-encoded input stream.
   *
   * @param stream the input stream.
   * @throws CMSParsingException If the encoded AuthenticatedData does not comply to CMS.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public void decode(InputStream stream) throws CMSParsingException, IOException {
    // parsed_ is set before parsing starts. verifyMac uses it to choose how the authenticated attributes
    // are re-encoded.
    parsed_ = true;

    DerInputStream seq = ((stream instanceof DerInputStream)
        ? (DerInputStream) stream : new DerInputStream(stream)).readSequence();

    // tag 6: OBJECT IDENTIFIER (ContentInfo wrapper present)
    if (seq.nextTag() == 6) {
      if (!seq.readObjectID().equals(ObjectID.cms_authData)) {
        throw new CMSParsingException("Content type not AutheticatedData!");
      }
      // The [0] field of the ContentInfo holds the AuthenticatedData SEQUENCE that the rest of
      // this method reads.
      seq = seq.readContextSpecific().readSequence();
    }
    thisObject_ = seq;

    // get version
    version_ = thisObject_.readInteger().intValue();

    // get originatorinfo [0] 
    if (thisObject_.nextIsContextSpecific()) {
      int tagNumber = thisObject_.readContextSpecific(16);
      // Only [0] is accepted at this position.
      if (tagNumber != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tagNumber + "(Expected 0)");
      }
      originatorInfo_ = new OriginatorInfo(thisObject_);
    }

    // get recipientinfos
    RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(thisObject_, securityProvider_);
    recipientInfos_ = Util.getVector(recipientInfos);
    // set the originator public key of KeyAgreeRecipientInfos from the originator certificates
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      for (int i = 0; i < recipientInfos.length; i++) {
        if (recipientInfos[i].getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO) {
          KeyAgreeRecipientInfo keyAgreeRecipInfo = (KeyAgreeRecipientInfo) recipientInfos[i];
          KeyIdentifier originator = keyAgreeRecipInfo.getOriginator();
          // key id type 4 is not looked up in the originator certificates
          if (originator == null || originator.getKeyIdType() == 4) {
            continue;
          }
          // A failed certificate lookup is ignored and leaves that recipient's originator key
          // unset.
          try {
            X509Certificate originatorCert = originatorInfo_.getCertificate((CertificateIdentifier) originator);
            if (originatorCert != null) {
              // set the originator's public key
              keyAgreeRecipInfo.setOriginatorPublicKey(originatorCert.getPublicKey(), null);
            }
          } catch (Exception ex) {
            // ignore: originator certificate not available
          }
        }
      }
    }

    // get message authentication algorithm
    macAlgorithm_ = new AlgorithmID(thisObject_);

    // get message digest (optional)[1]
    if (thisObject_.nextIsContextSpecific()) {
      int tagNumber = thisObject_.readContextSpecific(16);
      // Only [1] is accepted at this position.
      if (tagNumber != 1) {
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + tagNumber + "(Expected 1)");
      }
      // The digestAlgorithm field is optional. When it is absent, digestAlgorithm_ stays null, and
      // verifyMac then rejects any authenticated attributes.
      digestAlgorithm_ = new AlgorithmID(thisObject_);
    }

    // get encapsulated content info
    encapContentInfo_ = new EncapsulatedContentInfo(thisObject_);

    // The content type is taken from the EncapsulatedContentInfo even when no content is present.
    contentType_ = encapContentInfo_.getContentType();
    if (!encapContentInfo_.hasContent()) {
      // An absent eContent forces explicit mode (2), and content stays null until it is set.
      mode_ = EXPLICIT;
    } else {
      content = ((EncapsulatedContentInfo) encapContentInfo_).getContent();
    }

    notifyEOF();
  }

  /**
   * Returns the encapsulated content of this AuthenticatedData. This will be <code>null</code>
   * if no internal content is present.
   *
   * @return The content to be authenticated.
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * Return the DER-encoded representation of this AuthenticatedData.
   *
   * @return The DER-encoded representation.
   * @throws CMSException If encoding fails.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), outStream);
      return outStream.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Return the content of this AuthenticatedData.
   * Note, this may return <code>null</code> if no internal content is set.
   *
   * @return an InputStream from which the content can be read.
   */
  @Override
  public InputStream getInputStream() {
    // Each call returns a new stream over the same array.
    return content == null ? null : new ByteArrayInputStream(content);
  }
  
  /**
   * Set the content of this AuthenticatedData.
   *
   * @param content The content to be authenticated.
   */
  public void setContent(byte[] content) {
    this.content = content;
  }

  /**
   * Set the content of this AuthenticatedData from the input stream.
   *
   * @param in The input stream.
   */
  @Override
  public void setInputStream(InputStream in) {
    if (in != null) {
      try {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The whole stream is buffered in memory. A null stream leaves the current content
        // unchanged.
        Utils.copyStream(in, buffer, null);
        this.content = buffer.toByteArray();
      } catch (Exception ex) {
        throw new CMSRuntimeException("Error reading from stream!", ex);
      }
    }
  }

  /**
   * Setup the Mac of this AuthenticatedData directly.
   *
   * @param macKey The key to be used.
   */
  @Override
  public void setupMac(SecretKey macKey) {
    // Only the key is replaced. keyChanged_ is left unchanged, so this key is not encrypted for recipients
    // unless keyChanged_ is already set.
    macKey_ = macKey;
  }

  /**
   * Return the ASN.1 object for this AuthenticatedData.
   * <pre>
   * AuthenticatedData ::= SEQUENCE {
   * version CMSVersion,
   * originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
   * recipientInfos RecipientInfos,
   * macAlgorithm MessageAuthenticationCodeAlgorithm,
   * digestAlgorithm [1] DigestAlgorithmIdentifier OPTIONAL,
   * encapContentInfo EncapsulatedContentInfo,
   * authAttrs [2] IMPLICIT AuthAttributes OPTIONAL,
   * mac MessageAuthenticationCode,
   * unauthAttrs [3] IMPLICIT UnauthAttributes OPTIONAL }
   * </pre>
   *
   * @return The ASN.1 object representing this AuthenticatedData.
   * @throws CMSException If encoding fails.
   */
  @Override
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    SecurityProvider securityProvider = this.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    // Constructors set blockSize_ to -1. Unless the caller passes a positive blockSize, it therefore stays
    // non-positive.
    if (blockSize <= 0) {
      // use preset output block size
      blockSize = blockSize_;
    }
    
    if (contentType_ == null) {
      throw new NullPointerException("Encapsulated content type not set.");
    }
    // At least one recipient is required, because the Mac key has to be encrypted for someone.
    if (recipientInfos_ == null || recipientInfos_.size() == 0) {
      throw new NullPointerException("No recipients specified.");
    }
    if (macAlgorithm_ == null) {
      throw new NullPointerException("No Mac algorithm specified.");
    }

    // The Mac key is encrypted for every recipient only while keyChanged_ is true. keyChanged_ is then
    // cleared, so encoding the same object twice does not encrypt the key again. Recipients added
    // after the first encoding do not get the key.
    if (macKey_ != null && keyChanged_) {
      // encrypt mac key for recipients
      Enumeration recipientInfos = recipientInfos_.elements();
      while (recipientInfos.hasMoreElements()) {
        ((RecipientInfo) recipientInfos.nextElement()).encryptKey(macKey_);
      }
      keyChanged_ = false;
    }

    // A positive blockSize selects the other SEQUENCE form, and it is also handed to the
    // EncapsulatedContentInfo.
    ConstructedType authData = new SEQUENCE(blockSize > 0);
    // version
    authData.addComponent(new INTEGER(version_));

    // originatorInfo [0] IMPLICIT OPTIONAL
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      authData.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
    }

    // recipientInfos
    authData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));

    // mac algorithm
    if (macAlgorithm_.getParameter() == null) {
      // When the Mac algorithm has no parameters, they are left out of the encoding instead of
      // being written as NULL.
      macAlgorithm_.encodeAbsentParametersAsNull(false);
    }
    authData.addComponent(macAlgorithm_.toASN1Object());
    
    // digest algorithm [1] IMPLICIT OPTIONAL
    if (digestAlgorithm_ != null) {
      authData.addComponent(new CON_SPEC(1, digestAlgorithm_.toASN1Object(), true));
    }

    // encapsulated content info (content only included in implicit mode)
    if (mode_ == IMPLICIT && content != null) {
      encapContentInfo_ = new EncapsulatedContentInfo(content, contentType_);
      encapContentInfo_.setBlockSize(blockSize);
    } else {
      encapContentInfo_ = new EncapsulatedContentInfo(contentType_);
    }
    authData.addComponent(encapContentInfo_.toASN1Object());

    // authenticated attributes [2] IMPLICIT SET
    SET asn1AuthAttrs = null;
    if (authenticatedAttributes_.size() > 0) {
      // Authenticated attributes need a digest algorithm, because the messageDigest attribute is
      // computed with it.
      if (digestAlgorithm_ == null) {
        throw new NullPointerException("Digest algorithm not allowed to be null when auth "
          + "attributes are present!");
      }
      // check for messageDigest
      if (authenticatedAttributes_.getAttribute(ObjectID.messageDigest) == null) {
        try {
          byte[] digest = securityProvider.getHash(digestAlgorithm_, content);
          authenticatedAttributes_.addAttribute(new Attribute(new CMSMessageDigest(digest)));
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException("Cannot calculate MessageDigest attribute! Algorithm "
              + digestAlgorithm_.getAlgorithm().getName() + " not supported!");
        } catch (CodingException ex) {
          throw new CMSException("Cannot create MessageDigest attribute: " + ex.getMessage());
        }
      }
      
      try {
        asn1AuthAttrs = authenticatedAttributes_.toAsn1SET(true);
      } catch (CodingException ex) {
        throw new CMSException("Cannot create ASN.1 set of authenticated attributes: " 
            + ex.getMessage());
      }
      authData.addComponent(new CON_SPEC(2, asn1AuthAttrs, true));
    }

    // mac value
    if (mac_ == null) {
      try {
        // calculate mac value over SET OF AuthAttributes if present
        byte[] macedContent = (asn1AuthAttrs != null) ? DerCoder.encode(asn1AuthAttrs) : content;
        mac_ = securityProvider.calculateMac(macAlgorithm_, macKey_, macParameters_, macedContent);
      } catch (Exception ex) {
        throw new CMSException("Mac calculation error: " + ex.toString());
      }
    }
    authData.addComponent(new OCTET_STRING(mac_));

    // unauthenticated attributes [3] (optional)
    if (unauthenticatedAttributes_.size() > 0) {
      try {
        authData.addComponent(new CON_SPEC(3, unauthenticatedAttributes_.toAsn1SET(), true));
      } catch (CodingException ex) {
        throw new CMSException("Cannot create ASN.1 set of unauthenticated attributes: " 
            + ex.getMessage());
      }
    }
    
    return authData;
  }

  /**
   * Verify the Mac. Returns <tt>true</tt> if the Mac value calculated with the Mac key
   * matches the Mac value of this authenticated data. 
   * If auth attributes are present, the digest attribute is checked over the eContent
   * using the digest algorithm of this authenticated data.
   *
   * @return true if the Mac values match, false otherwise.
   * @throws CMSMacException If the Mac cannot be checked, e.g. the calculation fails.
   */
  @Override
  public boolean verifyMac() throws CMSMacException {
    SecurityProvider securityProvider = this.securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    if (macAlgorithm_ == null) {
      throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
    }
    if (macKey_ == null) {
      throw new NullPointerException("Cannot verify Mac. Mac key is null!");
    }
    // For a detached (explicit) message the content must first be supplied with setContent or
    // setInputStream.
    if (content == null) {
      throw new NullPointerException("Cannot verify Mac from null content!");
    }
    
    // The Mac parameters are derived again from the algorithm ID. If that fails, macParameters_
    // keeps whatever value it had before.
    try {
      macParameters_ = securityProvider.getAlgorithmParameterSpec(macAlgorithm_);
    } catch (Exception ex) {
      // assume no parameter
    }

    try {
      byte[] referenceDigest = null;
      // With authenticated attributes there are three checks in order. The optional content-type
      // attribute must equal contentType_, the messageDigest attribute must equal the hash of the content,
      // and then the Mac is checked over the attribute set.
      if (authenticatedAttributes_.size() > 0) {
        // get possible content type
        Attribute attr = authenticatedAttributes_.getAttribute(CMSContentType.oid);
        if (attr != null) {
          AttributeValue attrValue = attr.getAttributeValue();
          if (attrValue != null) {
            CMSContentType cmsContentType = (attrValue instanceof CMSContentType) 
                ? (CMSContentType) attrValue : new CMSContentType(attrValue.toASN1Object()); 
            ObjectID type = cmsContentType.get();
            if (!type.equals(contentType_)) {
              throw new InvalidContentTypeException();
            }
          }
        }
        
        // check for messageDigest inside authAttributes
        if (digestAlgorithm_ == null) {
          throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be " 
            + "null when auth attributes are present!");
        }
        referenceDigest = securityProvider.getHash(digestAlgorithm_, content);
        byte[] authenticatedDigest = getAuthenticatedDigest();

        if (!CryptoUtils.equalsBlock(referenceDigest, authenticatedDigest)) {
          // digest over content not matching
          throw new InvalidContentHashException();
        }
        // The boolean passed here is the inverse of parsed_. Objects built by a constructor get true,
        // the same value toASN1Object uses when it encodes the set and computes the Mac, so sender
        // and verifier Mac the same bytes. Parsed objects have parsed_ set to true by decode, so they
        // get false.
        byte[] macedContent = DerCoder.encode(authenticatedAttributes_.toAsn1SET(!parsed_));
        referenceDigest = securityProvider.calculateMac(macAlgorithm_, macKey_, macParameters_, macedContent);
      } else {
        referenceDigest = securityProvider.calculateMac(macAlgorithm_, macKey_, macParameters_, content);
      }
      // Content-type and digest mismatches, and the null digest algorithm check, are thrown inside
      // this try. The catch clauses below rethrow them as CMSMacException, so only a plain Mac
      // mismatch returns false.
      return  CryptoUtils.equalsBlock(mac_, referenceDigest);
    } catch (CodingException ex) {
      throw new CMSMacException("Error encoding authenticated attributes: " + ex.toString());
    } catch (Exception ex) {
      throw new CMSMacException(ex.toString());
    }
  }

}
