package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The CMS AuthenticatedData type for streaming: the content is protected by a Mac whose key is
 * encrypted for each recipient.
 * <pre>
 * AuthenticatedData ::= SEQUENCE {
 *   version CMSVersion,
 *   originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *   recipientInfos RecipientInfos,
 *   macAlgorithm MessageAuthenticationCodeAlgorithm,
 *   digestAlgorithm [1] DigestAlgorithmIdentifier OPTIONAL,
 *   encapContentInfo EncapsulatedContentInfo,
 *   authAttrs [2] IMPLICIT AuthAttributes OPTIONAL,
 *   mac MessageAuthenticationCode,
 *   unauthAttrs [3] IMPLICIT UnauthAttributes OPTIONAL }
 * </pre>
 * When parsing from a stream, the fields after the content are read once the content has been
 * read to its end (notifyEOF). The Mac is checked with verifyMac after the Mac key has been set
 * (setupMac) and the content has been read. The fields keep the short names AuthenticatedData
 * uses for them.
 */
public class AuthenticatedDataStream implements ContentStream, EOFListener, EncodeListener {

  /** Implicit mode: the content is included. */
  public static final int IMPLICIT = 1;
  /** Explicit mode: the content is not included. */
  public static final int EXPLICIT = 2;

  /** The mode: 1 implicit (content included), 2 explicit. */
  protected int a = IMPLICIT;
  /** The version. */
  protected int b;
  /** The optional originator info. */
  protected OriginatorInfo c;
  /** The recipient infos. */
  protected Vector d = new Vector();
  /** The Mac algorithm. */
  protected AlgorithmID e;
  /** The parameters of the Mac algorithm, or null. */
  protected AlgorithmParameterSpec f;
  /** The length of the Mac key to generate. */
  protected int g = -1;
  /** The digest algorithm (needed with authenticated attributes). */
  protected AlgorithmID h;
  /** The type of the encapsulated content. */
  protected ObjectID i;
  /** The encapsulated content info. */
  protected EncapsulatedContentInfoStream j;
  /** The authenticated attributes. */
  protected AttributeSet k = new AttributeSet();
  /** The Mac value. */
  protected byte[] l;
  /** The unauthenticated attributes. */
  protected AttributeSet m = new AttributeSet();
  /** The Mac key. */
  protected SecretKey n;
  /** The block size for indefinite length encoding. */
  protected int o = 2048;
  /** The security provider, or null for the default one. */
  protected SecurityProvider p;
  /** The parsed stream, positioned after the content once it has been read. */
  protected DerInputStream q;
  /** Whether the Mac key still has to be encrypted for the recipients. */
  protected boolean r;
  /** Whether this object was parsed. */
  protected boolean s;

  /** The content stream of a parsed object (after setupMac wrapped in a hash or Mac engine). */
  private InputStream contentStream;
  /** Computes the content digest while the content is read (with authenticated attributes). */
  private InputStreamHashEngine hashEngine;
  /** Computes the Mac while the content is read (without authenticated attributes). */
  private InputStreamMacEngine macEngine;

  /**
   * Default constructor, for parsing (e.g. by the ContentInfoStream factory).
   */
  public AuthenticatedDataStream() {
  }

  /**
   * Parses an AuthenticatedData (or a ContentInfo holding one) from the given stream.
   * @param in the stream supplying the DER encoded AuthenticatedData
   * @exception CMSParsingException if the structure cannot be parsed
   * @exception IOException if reading fails
   */
  public AuthenticatedDataStream(InputStream in) throws CMSParsingException, IOException {
    this();
    decode(in);
  }

  private SecurityProvider provider() {
    return (p == null) ? SecurityProvider.getSecurityProvider() : p;
  }

  public void decode(InputStream in) throws CMSParsingException, IOException {
    s = true;
    DerInputStream seq = ((in instanceof DerInputStream) ? (DerInputStream) in : new DerInputStream(in)).readSequence();
    if (seq.nextTag() == 6) {
      if (!seq.readObjectID().equals(ObjectID.cms_authData)) {
        throw new CMSParsingException("Content type not AuthenticatedData!");
      }
      seq = seq.readContextSpecific().readSequence();
    }
    q = seq;
    b = q.readInteger().intValue();
    if (q.nextIsContextSpecific()) {
      int tag = q.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag + "(Expected 0)");
      }
      c = new OriginatorInfo(q);
    }
    d = Util.getVector(RecipientInfo.parseRecipientInfos(q, p));
    e = new AlgorithmID(q);
    if (q.nextIsContextSpecific()) {
      int tag = q.readContextSpecific(16);
      if (tag != 1) {
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag + "(Expected 1)");
      }
      h = new AlgorithmID(q);
    }
    j = new EncapsulatedContentInfoStream(q);
    i = j.getContentType();
    if (!j.hasContent()) {
      a = EXPLICIT;
      notifyEOF();
    } else {
      contentStream = new NotifyEOFInputStream(j.getContentInputStream());
      ((NotifyEOFInputStream) contentStream).addEOFListener(this);
    }
  }

  /**
   * Reads the authenticated attributes, the Mac and the unauthenticated attributes, which
   * follow the content.
   * @exception IOException if they cannot be parsed
   */
  public void notifyEOF() throws IOException {
    try {
      if (q.nextIsContextSpecific()) {
        int tag = q.readContextSpecific(17);
        if (tag != 2) {
          throw new IOException("Invalid tag of authenticated attributes: " + tag + "(Expected 2)");
        }
        k = new AttributeSet(q);
      }
      l = q.readOctetStringByteArray();
      if (q.nextIsContextSpecific()) {
        int tag = q.readContextSpecific(17);
        if (tag != 3) {
          throw new IOException("Invalid tag of unauthenticated attributes: " + tag + "(Expected 3)");
        }
        m = new AttributeSet(q);
      }
    } catch (CodingException ex) {
      throw new IOException("Error parsing attributes: " + ex.getMessage());
    }
    if (Utils.getIaikProviderVersion() >= 3.16) {
      q.readEOC();
    }
  }

  /**
   * Gets the content type: AuthenticatedData.
   * @return ObjectID.cms_authData
   */
  public ObjectID getContentType() {
    return ObjectID.cms_authData;
  }

  public int getBlockSize() {
    return o;
  }

  public void setBlockSize(int blockSize) {
    o = blockSize;
  }

  /**
   * Adds a recipient. It gets this object's security provider if it has none.
   * @param recipientInfo the recipient
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(p);
    }
    d.addElement(recipientInfo);
  }

  /**
   * Gets the recipients.
   * @return the recipient infos
   */
  public RecipientInfo[] getRecipientInfos() {
    RecipientInfo[] result = new RecipientInfo[d.size()];
    d.copyInto(result);
    return result;
  }

  /**
   * Sets the authenticated attributes (a MessageDigest attribute is added when encoding).
   * @param attributes the authenticated attributes
   */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    k = new AttributeSet(attributes);
  }

  /**
   * Gets the value of the MessageDigest attribute of the authenticated attributes.
   * @return the authenticated content digest
   * @exception CMSException if there is no MessageDigest attribute
   */
  public byte[] getAuthenticatedDigest() throws CMSException {
    try {
      Attribute attr = k.getAttribute(CMSMessageDigest.oid);
      AttributeValue value = (attr == null) ? null : attr.getAttributeValue();
      if (value == null) {
        throw new CMSException("No MessageDigest attribute included!");
      }
      return (value instanceof CMSMessageDigest) ? ((CMSMessageDigest) value).getDigest()
          : new CMSMessageDigest(value.toASN1Object()).getDigest();
    } catch (CodingException ex) {
      throw new CMSException("Error parsing MessageDigest attribute: " + ex.getMessage());
    }
  }

  /**
   * Gets the Mac value.
   * @return the Mac value (of a parsed object only after the content has been read)
   */
  public byte[] getMac() {
    return l;
  }

  /**
   * Gets the stream from which to read the content of a parsed object. After setupMac it
   * computes what verifyMac needs while it is read.
   * @return the content stream, or null if the content is not included
   */
  public InputStream getInputStream() {
    return contentStream;
  }

  /**
   * Sets the content of a parsed explicit (detached) object.
   * @param in the stream supplying the content
   */
  public void setInputStream(InputStream in) {
    contentStream = in;
  }

  /**
   * Sets the Mac key of a parsed object and prepares the content stream to compute the content
   * digest (with a digest algorithm) or the Mac (without) while it is read.
   * @param macKey the Mac key
   */
  public void setupMac(SecretKey macKey) {
    n = macKey;
    if (contentStream == null) {
      return;
    }
    try {
      if (h != null) {
        hashEngine = provider().getInputStreamHashEngine(h, contentStream);
        contentStream = hashEngine.getInputStream();
      } else {
        macEngine = provider().getInputStreamMacEngine(e, n, provider().getAlgorithmParameterSpec(e), contentStream);
        contentStream = macEngine.getInputStream();
      }
    } catch (Exception ex) {
      throw new CMSRuntimeException("Cannot setup Mac calculation: " + ex.toString(), ex);
    }
  }

  /**
   * Decrypts the Mac key with the recipient info for the given certificate and sets it up.
   * @param recipientKey the key of the recipient (e.g. its private key)
   * @param recipientCertificate the certificate of the recipient
   * @return the Mac key
   * @exception CMSException if there is no such recipient or the key cannot be decrypted
   * @exception InvalidKeyException if the recipient key is invalid
   */
  public SecretKey setupMac(Key recipientKey, X509Certificate recipientCertificate)
      throws CMSException, InvalidKeyException {
    for (Enumeration en = d.elements(); en.hasMoreElements();) {
      RecipientInfo ri = (RecipientInfo) en.nextElement();
      CertificateIdentifier certId = ri.isRecipientInfoFor(recipientCertificate);
      if (certId != null) {
        SecretKey macKey = ri.decryptKey(recipientKey, certId, e.getRawImplementationName());
        setupMac(macKey);
        return macKey;
      }
    }
    throw new CMSException("No recipient for the given certificate included!");
  }

  /**
   * Verifies the Mac of a parsed object, after setupMac and after the content has been read.
   * @return true if the Mac is correct
   * @exception CMSMacException if the Mac cannot be verified
   */
  public boolean verifyMac() throws CMSMacException {
    if (n == null) {
      throw new CMSMacException("Cannot verify Mac. Mac key is not set!");
    }
    if (l == null) {
      throw new CMSMacException("Cannot verify Mac. Content has not been read yet!");
    }
    try {
      byte[] mac;
      if (k.size() > 0) {
        if (hashEngine == null) {
          throw new CMSMacException("Cannot verify Mac. Content digest not computed!");
        }
        if (!CryptoUtils.equalsBlock(hashEngine.getHash(), getAuthenticatedDigest())) {
          throw new InvalidContentHashException();
        }
        mac = provider().calculateMac(e, n, provider().getAlgorithmParameterSpec(e),
            DerCoder.encode(k.toAsn1SET(false)));
      } else {
        if (macEngine == null) {
          throw new CMSMacException("Cannot verify Mac. Mac over content not computed!");
        }
        mac = macEngine.getMac();
      }
      return CryptoUtils.equalsBlock(l, mac);
    } catch (CMSMacException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new CMSMacException(ex.toString());
    }
  }

  public ASN1Object toASN1Object() throws CMSException {
    return toASN1Object(-1);
  }

  /**
   * Re-encodes a parsed AuthenticatedData: the content is copied from the content stream, and
   * the fields after it (read when the content has been read) are added behind it.
   * @param blockSize the block size for the content; 0 or less for this object's block size
   * @return this AuthenticatedData as ASN1Object
   * @exception CMSException if the structure is incomplete
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    if (blockSize <= 0) {
      blockSize = o;
    }
    if ((i == null) || (e == null) || d.isEmpty()) {
      throw new CMSException("Cannot encode AuthenticatedData: content type, Mac algorithm or recipients missing!");
    }
    SEQUENCE authData = new SEQUENCE(blockSize > 0);
    authData.addComponent(new INTEGER(b));
    if (c != null && !c.isEmpty()) {
      authData.addComponent(new CON_SPEC(0, c.toASN1Object(), true));
    }
    authData.addComponent(RecipientInfo.createRecipientInfos(d));
    authData.addComponent(e.toASN1Object());
    if (h != null) {
      authData.addComponent(new CON_SPEC(1, h.toASN1Object(), true));
    }
    EncapsulatedContentInfoStream eci = (a == IMPLICIT && contentStream != null)
        ? new EncapsulatedContentInfoStream(contentStream, i) : new EncapsulatedContentInfoStream(i);
    eci.setBlockSize(blockSize);
    authData.addComponent(eci.toASN1Object());
    if (a == IMPLICIT && contentStream != null) {
      // the fields after the content are known when the content has been written
      authData.addEncodeListener(this, 1, authData.countComponents() - 1);
    } else {
      try {
        encodeCalled(authData, 1);
      } catch (CodingException ex) {
        throw new CMSException(ex.getMessage());
      }
    }
    return authData;
  }

  /**
   * Adds the authenticated attributes, the Mac and the unauthenticated attributes.
   * @param owner the AuthenticatedData SEQUENCE being encoded
   * @param id the listener id
   * @exception CodingException if the attributes cannot be encoded or there is no Mac
   */
  public void encodeCalled(ASN1Object owner, int id) throws CodingException {
    if (l == null) {
      throw new CodingException("Mac value not available!");
    }
    if (k.size() > 0) {
      owner.addComponent(new CON_SPEC(2, k.toAsn1SET(false), true));
    }
    owner.addComponent(new OCTET_STRING(l));
    if (m.size() > 0) {
      owner.addComponent(new CON_SPEC(3, m.toAsn1SET(), true));
    }
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean detailed) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + b + "\n");
    sb.append("RecipientInfos: " + d.size() + "\n");
    if (detailed) {
      for (int x = 0; x < d.size(); x++) {
        Utils.printIndented(d.elementAt(x).toString(), true, sb);
        sb.append("\n");
      }
    }
    sb.append("macAlgorithm: " + e + "\n");
    if (h != null) {
      sb.append("digestAlgorithm: " + h + "\n");
    }
    sb.append("content type: " + i + "\n");
    if (l != null) {
      sb.append("mac: " + Util.toString(l, 0, 5) + "...\n");
    }
    return sb.toString();
  }

}
