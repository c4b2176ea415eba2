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
    this.o = -1;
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
    // The checks below run after this(), so o is already -1 when an argument is rejected.
    this();

    if (contentType == null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated "
          + "content type!");
    }
    if (mode != 1 && mode != 2) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected 1 "
          + "(implicit) or 2 (explicit)");
    }
    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }
    
    this.i = contentType;
    this.content = content;
    this.e = macAlgorithm;
    this.g = keyLength;
    this.f = parameter;
    this.h = hashAlgorithm;
    this.p = provider;
    this.a = mode;

    // generate mac key
    SecurityProvider securityProvider = this.p;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // A fresh key of length g is generated for algorithm e. Setting r makes the first encoding
    // encrypt this key for the recipients.
    n = securityProvider.generateKey(this.e, this.g);
    r = true;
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
    if (mode != 1 && mode != 2) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected 1 "
          + "(implicit) or 2 (explicit)");
    }
    
    this.i = contentType;
    this.content = content;
    this.e = macAlgorithm;
    this.l = macValue;
    this.h = hashAlgorithm;
    // A precomputed Mac value is used and no key is generated, so no key is encrypted for
    // recipients unless r is set later.
    this.r = false;
    this.a = mode;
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
    this.p = provider;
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
    // s is set before parsing starts. verifyMac uses it to choose how the authenticated attributes
    // are re-encoded.
    s = true;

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
    q = seq;

    // get version
    b = q.readInteger().intValue();

    // get originatorinfo [0] 
    if (q.nextIsContextSpecific()) {
      int tagNumber = q.readContextSpecific(16);
      // Only [0] is accepted at this position.
      if (tagNumber != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tagNumber + "(Expected 0)");
      }
      c = new OriginatorInfo(q);
    }

    // get recipientinfos
    RecipientInfo[] recipientInfos = RecipientInfo.parseRecipientInfos(q, p);
    d = Util.getVector(recipientInfos);
    // set the originator public key of KeyAgreeRecipientInfos from the originator certificates
    if (c != null && !c.isEmpty()) {
      for (int i = 0; i < recipientInfos.length; i++) {
        // type 1: KeyAgreeRecipientInfo
        if (recipientInfos[i].getRecipientInfoType() == 1) {
          KeyAgreeRecipientInfo keyAgreeRecipInfo = (KeyAgreeRecipientInfo) recipientInfos[i];
          KeyIdentifier originator = keyAgreeRecipInfo.getOriginator();
          // key id type 4 is not looked up in the originator certificates
          if (originator == null || originator.getKeyIdType() == 4) {
            continue;
          }
          // A failed certificate lookup is ignored and leaves that recipient's originator key
          // unset.
          try {
            X509Certificate originatorCert = c.getCertificate((CertificateIdentifier) originator);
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
    e = new AlgorithmID(q);

    // get message digest (optional)[1]
    if (q.nextIsContextSpecific()) {
      int tagNumber = q.readContextSpecific(16);
      // Only [1] is accepted at this position.
      if (tagNumber != 1) {
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + tagNumber + "(Expected 1)");
      }
      // The digestAlgorithm field is optional. When it is absent, h stays null, and verifyMac then
      // rejects any authenticated attributes.
      h = new AlgorithmID(q);
    }

    // get encapsulated content info
    j = new EncapsulatedContentInfo(q);

    // The content type is taken from the EncapsulatedContentInfo even when no content is present.
    i = j.getContentType();
    if (!j.hasContent()) {
      // An absent eContent forces explicit mode (2), and content stays null until it is set.
      a = 2;
    } else {
      content = ((EncapsulatedContentInfo) j).getContent();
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
    // Only the key is replaced. r is left unchanged, so this key is not encrypted for recipients
    // unless r is already set.
    n = macKey;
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
    SecurityProvider securityProvider = this.p;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    // Constructors set o to -1. Unless the caller passes a positive blockSize, it therefore stays
    // non-positive.
    if (blockSize <= 0) {
      // use preset output block size
      blockSize = o;
    }
    
    if (i == null) {
      throw new NullPointerException("Encapsulated content type not set.");
    }
    // At least one recipient is required, because the Mac key has to be encrypted for someone.
    if (d == null || d.size() == 0) {
      throw new NullPointerException("No recipients specified.");
    }
    if (e == null) {
      throw new NullPointerException("No Mac algorithm specified.");
    }

    // The Mac key is encrypted for every recipient only while r is true. r is then cleared, so
    // encoding the same object twice does not encrypt the key again. Recipients added after the
    // first encoding do not get the key.
    if (n != null && r) {
      // encrypt mac key for recipients
      Enumeration recipientInfos = d.elements();
      while (recipientInfos.hasMoreElements()) {
        ((RecipientInfo) recipientInfos.nextElement()).encryptKey(n);
      }
      r = false;
    }

    // A positive blockSize selects the other SEQUENCE form, and it is also handed to the
    // EncapsulatedContentInfo.
    ConstructedType authData = new SEQUENCE(blockSize > 0);
    // version
    authData.addComponent(new INTEGER(b));

    // originatorInfo [0] IMPLICIT OPTIONAL
    if (c != null && !c.isEmpty()) {
      authData.addComponent(new CON_SPEC(0, c.toASN1Object(), true));
    }

    // recipientInfos
    authData.addComponent(RecipientInfo.createRecipientInfos(d));

    // mac algorithm
    if (e.getParameter() == null) {
      // When the Mac algorithm has no parameters, they are left out of the encoding instead of
      // being written as NULL.
      e.encodeAbsentParametersAsNull(false);
    }
    authData.addComponent(e.toASN1Object());
    
    // digest algorithm [1] IMPLICIT OPTIONAL
    if (h != null) {
      authData.addComponent(new CON_SPEC(1, h.toASN1Object(), true));
    }

    // encapsulated content info (content only included in implicit mode)
    if (a == 1 && content != null) {
      j = new EncapsulatedContentInfo(content, i);
      j.setBlockSize(blockSize);
    } else {
      j = new EncapsulatedContentInfo(i);
    }
    authData.addComponent(j.toASN1Object());

    // authenticated attributes [2] IMPLICIT SET
    SET asn1AuthAttrs = null;
    if (k.size() > 0) {
      // Authenticated attributes need a digest algorithm, because the messageDigest attribute is
      // computed with it.
      if (h == null) {
        throw new NullPointerException("Digest algorithm not allowed to be null when auth "
          + "attributes are present!");
      }
      // check for messageDigest
      if (k.getAttribute(ObjectID.messageDigest) == null) {
        try {
          byte[] digest = securityProvider.getHash(h, content);
          k.addAttribute(new Attribute(new CMSMessageDigest(digest)));
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException("Cannot calculate MessageDigest attribute! Algorithm "
              + h.getAlgorithm().getName() + " not supported!");
        } catch (CodingException ex) {
          throw new CMSException("Cannot create MessageDigest attribute: " + ex.getMessage());
        }
      }
      
      try {
        asn1AuthAttrs = k.toAsn1SET(true);
      } catch (CodingException ex) {
        throw new CMSException("Cannot create ASN.1 set of authenticated attributes: " 
            + ex.getMessage());
      }
      authData.addComponent(new CON_SPEC(2, asn1AuthAttrs, true));
    }

    // mac value
    if (l == null) {
      try {
        // calculate mac value over SET OF AuthAttributes if present
        byte[] macedContent = (asn1AuthAttrs != null) ? DerCoder.encode(asn1AuthAttrs) : content;
        l = securityProvider.calculateMac(e, n, f, macedContent);
      } catch (Exception ex) {
        throw new CMSException("Mac calculation error: " + ex.toString());
      }
    }
    authData.addComponent(new OCTET_STRING(l));

    // unauthenticated attributes [3] (optional)
    if (m.size() > 0) {
      try {
        authData.addComponent(new CON_SPEC(3, m.toAsn1SET(), true));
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
    SecurityProvider securityProvider = this.p;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    if (e == null) {
      throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
    }
    if (n == null) {
      throw new NullPointerException("Cannot verify Mac. Mac key is null!");
    }
    // For a detached (explicit) message the content must first be supplied with setContent or
    // setInputStream.
    if (content == null) {
      throw new NullPointerException("Cannot verify Mac from null content!");
    }
    
    // The Mac parameters are derived again from the algorithm ID. If that fails, f keeps whatever
    // value it had before.
    try {
      f = securityProvider.getAlgorithmParameterSpec(e);
    } catch (Exception ex) {
      // assume no parameter
    }

    try {
      byte[] referenceDigest = null;
      // With authenticated attributes there are three checks in order. The optional content-type
      // attribute must equal i, the messageDigest attribute must equal the hash of the content,
      // and then the Mac is checked over the attribute set.
      if (k.size() > 0) {
        // get possible content type
        Attribute attr = k.getAttribute(CMSContentType.oid);
        if (attr != null) {
          AttributeValue attrValue = attr.getAttributeValue();
          if (attrValue != null) {
            CMSContentType cmsContentType = (attrValue instanceof CMSContentType) 
                ? (CMSContentType) attrValue : new CMSContentType(attrValue.toASN1Object()); 
            ObjectID type = cmsContentType.get();
            if (!type.equals(i)) {
              throw new InvalidContentTypeException();
            }
          }
        }
        
        // check for messageDigest inside authAttributes
        if (h == null) {
          throw new NullPointerException("Cannot verify Mac. Digest algorithm not allowed to be " 
            + "null when auth attributes are present!");
        }
        referenceDigest = securityProvider.getHash(h, content);
        byte[] authenticatedDigest = getAuthenticatedDigest();

        if (!CryptoUtils.equalsBlock(referenceDigest, authenticatedDigest)) {
          // digest over content not matching
          throw new InvalidContentHashException();
        }
        // The boolean passed here is the inverse of s. Objects built by a constructor get true,
        // the same value toASN1Object uses when it encodes the set and computes the Mac, so sender
        // and verifier Mac the same bytes. Parsed objects have s set to true by decode, so they
        // get false.
        byte[] macedContent = DerCoder.encode(k.toAsn1SET(!s));
        referenceDigest = securityProvider.calculateMac(e, n, f, macedContent);
      } else {
        referenceDigest = securityProvider.calculateMac(e, n, f, content);
      }
      // Content-type and digest mismatches, and the null digest algorithm check, are thrown inside
      // this try. The catch clauses below rethrow them as CMSMacException, so only a plain Mac
      // mismatch returns false.
      return  CryptoUtils.equalsBlock(l, referenceDigest);
    } catch (CodingException ex) {
      throw new CMSMacException("Error encoding authenticated attributes: " + ex.toString());
    } catch (Exception ex) {
      throw new CMSMacException(ex.toString());
    }
  }

}
