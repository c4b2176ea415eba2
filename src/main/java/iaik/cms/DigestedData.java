package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements the CMS <tt>DigestedData</tt> type.
 * The DER encoding of <tt>DigestedData</tt> is given by:
 *
 * <pre>
 *  DigestedData ::= SEQUENCE {
 *    version Version ,
 *
 *    digestAlgorithm DigestAlgorithmIdentifier ,
 *    encapContentInfo EncapsulatedContentInfo ,
 *    digest Digest
 *  }
 *
 *  EncapsulatedContentInfo ::=
 *    SEQUENCE {
 *      eContentType ContentType ,
 *      eContent [0] EXPLICIT OCTET STRING OPTIONAL
 *   }
 * </pre>
 *
 * The object identifier <tt>ID-DigestedData</tt> is given by:
 *
 * <pre>
 *  ID-DigestedData ::= { iso(1) member-body(2) us(840)
 *    rsadsi(113549) pkcs(1) pkcs-7(7) digestedData(5)}
 * </pre>
 *
 * The ContentInfo for <tt>DigestedData</tt> is given
 * by the ASN.1 generic ContentInfo definition:
 *
 * <pre>
 *  ContentInfo ::= SEQUENCE {
 *    contentType ContentType,
 *    content [0] EXPLICIT ANY DEFINED BY contentType
 *  }
 *  ContentType ::= OBJECT IDENTIFIER
 * </pre>
 *
 * The <tt>ID-DigestedData</tt> object identifier must be used for the
 * <tt>contentType</tt> field of the outer <tt>ContentInfo</tt>, and the
 * <tt>DigestedData</tt> must occupy the DER encoded content
 * Octets of the <tt>content</tt> field of the
 * outer <tt>ContentInfo</tt>.
 *
 * <p>This class is not thread safe! One instance should not be used
 * concurrently by several threads without appropriate synchronisation!
 */
public class DigestedData extends DigestedDataStream implements Content {


  /**
   * Buffer holding the raw content.
   */
  private byte[] content;



  /**
   * Creates an empty <tt>DigestedData</tt> object. Fields may be filled
   * with the constructor with specified content or by a call of
   * <tt>decode</tt>.
   * @see #decode(InputStream)
   */
  protected DigestedData() { blockSize_ = -1; }

  /**
  * Creates a <tt>DigestedData</tt> object from the given ASN.1 object.
  * @param asn1Object the ASN.1 encoding of DigestedData.
  * @exception CMSParsingException if parsing the ASN.1 object fails.
  */
  public DigestedData(ASN1Object asn1Object) throws CMSParsingException {
    this(asn1Object, null);
  }


  /**
  * Creates a <tt>DigestedData</tt> object from the given ASN.1 object.
  * @param asn1Object the ASN.1 encoding of DigestedData.
  * @param sp The <tt>SecurityProvider</tt> to use.
  * @exception CMSParsingException if parsing the ASN.1 object fails.
  */
  public DigestedData(ASN1Object asn1Object, SecurityProvider sp)
    throws CMSParsingException {
    this();
    securityProvider_ = sp;
    decode(asn1Object);
  }


  /**
  * Creates a <tt>DigestedData</tt> from the given digest. The content
  * is not encapsulated.
  * @param contentType the CMS ContentType of the given content.
  * @param digestAlgorithm the used digest algorithm.
  * @param digest the computed digest value.
   */
  public DigestedData(ObjectID contentType,
    AlgorithmID digestAlgorithm,
    byte[] digest) {
    this();
    mode_ = EXPLICIT;
    contentType_ = contentType;
    encapContentInfo_ = new EncapsulatedContentInfo(contentType_);
    digestAlgorithm_ = digestAlgorithm;
    this.digest = digest;
    // check CMS version
    if (!contentType_.equals(ObjectID.cms_data))
      version_ = 2;
  }


  /**
  * Creates a <tt>DigestedData</tt> object from the given content.
  * @param contentType The CMS ContentType of the given content.
  * @param content the data to digest.
  * @param digestAlgorithm the digest algorithm to use.
  * @param mode indicates whether the content should be encapsulated with the
  *   digest or not. Valid values are <tt>1</tt> (implicit, content included)
  *   and <tt>2</tt> (explicit, content not included).
  * @exception CMSException if the digest could not be computed.
  */
  public DigestedData(ObjectID contentType,
    byte[] content,
    AlgorithmID digestAlgorithm,
    int mode) throws CMSException {
    this(contentType, content, digestAlgorithm, mode, null); 
  }


  /**
  * Creates a <tt>DigestedData</tt> object from the given content.
  * @param contentType The CMS ContentType of the given content.
  * @param content the data to digest.
  * @param digestAlgorithm the digest algorithm to use.
  * @param mode indicates whether the content should be encapsulated with the
  *   digest or not. Valid values are <tt>1</tt> (implicit, content included)
  *   and <tt>2</tt> (explicit, content not included).
  * @param sp The <tt>SecurityProvider</tt> to use.
  * @exception CMSException if the digest could not be computed.
  */
  public DigestedData(ObjectID contentType,
    byte[] content,
    AlgorithmID digestAlgorithm,
    int mode,
    SecurityProvider sp) throws CMSException {
    this();
    if (digestAlgorithm == null)
      throw new NullPointerException("No digestAlgorithm specified!");
    if ((mode != IMPLICIT) && (mode != EXPLICIT))
      throw new IllegalArgumentException(
        "Illegal mode specification: " + mode
        + "! Expected 1 (implicit) or 2 (explicit)");
    securityProvider_ = sp;
    contentType_ = contentType;
    mode_ = mode;
    this.content = content;
    // check CMS version
    if (!contentType_.equals(ObjectID.cms_data))
      version_ = 2;
    if (mode_ == IMPLICIT) // implicit: content included
      encapContentInfo_ = new EncapsulatedContentInfo(this.content, contentType_);
    else // explicit: content not included
      encapContentInfo_ = new EncapsulatedContentInfo(contentType_);
    digestAlgorithm_ = (AlgorithmID) digestAlgorithm.clone();
    try {
      setupMessageDigest(digestAlgorithm_, false);
    } catch (NoSuchAlgorithmException cnrx) {
      throw new CMSException(cnrx.getMessage());
    }
  }



  /**
  * Creates a <tt>DigestedData</tt> object from the given input stream.
  * @param inputStream The input stream to parse a DigestedData
  * object from.
  * @exception CMSParsingException if parsing fails.
  * @exception IOException if reading from <tt>inputStream</tt> fails.
  */
  public DigestedData(InputStream inputStream) throws CMSParsingException, IOException {
    this(inputStream, null);
  }


  /**
  * Creates a <tt>DigestedData</tt> object from the given input stream.
  * @param inputStream The input stream to parse a DigestedData
  * object from.
  * @param sp The <tt>SecurityProvider</tt> to use.
  * @exception CMSParsingException if parsing fails.
  * @exception IOException if reading from <tt>inputStream</tt> fails.
  */
  public DigestedData(InputStream inputStream, SecurityProvider sp)
    throws CMSParsingException, IOException {
    this();
    securityProvider_ = sp;
    decode(inputStream);
  }


  /**
  * Creates a <tt>DigestedData</tt> object for the given content,
  * which is not encapsulated.
  * @param content the data to digest.
  * @param digestAlgorithm the digest algorithm to use.
  * @exception NoSuchAlgorithmException if the supplied digest
  * algorithm is not supported or no content is given.
  */
  public DigestedData(byte[] content, AlgorithmID digestAlgorithm)
    throws NoSuchAlgorithmException {
      this(content, digestAlgorithm, (SecurityProvider) null); 
    }


  /**
  * Creates a <tt>DigestedData</tt> object for the given content
  * of type <tt>Data</tt>.
  * @param content The data to digest.
  * @param digestAlgorithm The digest algorithm to use.
  * @param mode indicates implicit or explicit content encapsulation.
  * Possible values are <tt>1</tt> (implicit) and <tt>2</tt> (explicit).
  * @exception CMSException if computing the digest fails.
  */
  public DigestedData(byte[] content, AlgorithmID digestAlgorithm, int mode)
    throws CMSException {
    this(ObjectID.cms_data, content, digestAlgorithm, mode);
  }


  /**
  * Creates a <tt>DigestedData</tt> object for the given content,
  * which is not encapsulated.
  * @param content the data to digest.
  * @param digestAlgorithm the digest algorithm to use.
  * @param sp The <tt>SecurityProvider</tt> to use.
  * @exception NoSuchAlgorithmException if the supplied digest
  * algorithm is not supported or no content is given.
  */
  public DigestedData(byte[] content, AlgorithmID digestAlgorithm, SecurityProvider sp)
    throws NoSuchAlgorithmException {
    this();
    securityProvider_ = sp;
    this.content = content;
    mode_ = EXPLICIT;
    digestAlgorithm_ = digestAlgorithm;
    setupMessageDigest(digestAlgorithm, true);
  }


  /**
  * Decodes this <tt>DigestedData</tt> object from the given
  * <tt>ASN1Object</tt>.
  * @param asn1Object The ASN.1 object to decode.
  * @exception CMSParsingException if parsing fails.
  */
  public void decode(ASN1Object asn1Object) throws CMSParsingException {
    try {
      decode(new ByteArrayInputStream(DerCoder.encode(asn1Object)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }


  /**
  * Decodes this <tt>DigestedData</tt> object from the given
  * <tt>InputStream</tt>.
  * @param inputStream The <tt>InputStream</tt> to decode
  * the ASN.1 encoding of this <tt>DigestedData</tt> object from.
  * @exception CMSParsingException if parsing fails.
  * @exception IOException if the supplied <tt>InputStream</tt>
  * does not contain valid DER encoded data or reading
  * fails.
  */
  public void decode(InputStream inputStream) throws CMSParsingException, IOException {
    DerInputStream dIn = (inputStream instanceof DerInputStream) ? (DerInputStream)inputStream : new DerInputStream(inputStream);
    dIn = dIn.readSequence();
    if (dIn.nextTag() == 6) { // OBJECT IDENTIFIER: check if we have CMS ContentInfo around
      ObjectID oid = dIn.readObjectID();
      // check if we have the correct type oid
      if (!oid.equals(ObjectID.cms_digestedData))
        throw new CMSParsingException("Content type not DigestedData!");
      dIn = dIn.readContextSpecific(); // contentType|content [0] SEQUENCE
      dIn = dIn.readSequence();
    }
    version_ = dIn.readInteger().intValue();
    // build digestAlgorithm
    digestAlgorithm_ = new AlgorithmID(dIn);
    // EncapsulatedContentInfo
    encapContentInfo_ = new EncapsulatedContentInfo(dIn);
    contentType_ = encapContentInfo_.getContentType();
    // check whether the content is encapsulated
    if (!encapContentInfo_.hasContent())
      mode_ = EXPLICIT;
    else { // content is encapsulated
      // unwrap octet string
      content = ((EncapsulatedContentInfo) encapContentInfo_).getContent();
      try {
        setupMessageDigest(digestAlgorithm_, true);
      } catch (NoSuchAlgorithmException cnrx) {
        throw new CMSParsingException(cnrx.getMessage());
      }
    }
    // read digest
    digest = dIn.readOctetStringByteArray();

    // read the end-of-contents octets with provider version 3.16 or later
    if (Utils.getIaikProviderVersion() >= 3.16)
      dIn.readEOC();
  }


  /**
  * Returns the raw content.
  * @return the raw content. If the raw content is not available, e.g. not
  * encapsulated or not decoded yet, <tt>null</tt> is returned.
  */
  public byte[] getContent() {
    return content;
  }


  /**
  * Gets the DER encoded DigestedData object.
  * @return the DER encoding.
  * @exception CMSException if encoding fails.
  */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), baos);
      return baos.toByteArray();
    } catch (IOException ex) {
      throw new CMSException (ex.getMessage());
    }
  }


  /**
   * An input stream providing read access to the raw content.
   * @return an input stream providing access to the raw content. If raw content
   * is not available, <tt>null</tt> is returned.
   */
  public InputStream getInputStream() {
    return (content == null) ? null : new ByteArrayInputStream(content);
  }


  /**
  * Sets the content. When called, the
  * hash value is computed with the given data. If a digest value is already
  * present, the computed value is kept for comparison instead.
  * @param content The raw content.
  * @exception CMSException if the digest could not be computed.
  */
  public void setContent(byte[] content) throws CMSException {
    this.content = content;
    if (content != null) {
      try {
        boolean send = (digest == null) ? false : true;
        setupMessageDigest(digestAlgorithm_, send);
        if (!send) { // digest value newly computed
          if (mode_ == IMPLICIT) { // remember content in case of implicit encaps
            if (encapContentInfo_ == null)
              encapContentInfo_ = new EncapsulatedContentInfo(contentType_);
            ((EncapsulatedContentInfo) encapContentInfo_).setContent(content);
          }
        } 
     }
      catch (NoSuchAlgorithmException cnrx) {
        throw new CMSException(cnrx.toString());
      }
    }
  }



  /**
  * Computes the digest of the content using the given digest algorithm.
  * @param algorithm The algorithm ID of the message digest to use.
  * @param computed <tt>true</tt> if the digest value is already known and
  *   the computed value is kept for comparison, <tt>false</tt> if the
  *   computed value is the digest value of this object.
  * @exception NoSuchAlgorithmException if the the digest algorithm
  * is not supported or there is no content to digest.
  */
  protected void setupMessageDigest(AlgorithmID algorithm, boolean computed)
    throws NoSuchAlgorithmException {
    SecurityProvider sp =
      (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;
    if (content == null)
      throw new NoSuchAlgorithmException("No content to digest!");
    if (computed) // got digest value, compute the value to compare against
      computedDigest = sp.getHash(algorithm, content);
    else
      // got no digest value, compute it
      digest = sp.getHash(algorithm, content);
  }


  /**
  * Encodes this <tt>DigestedData</tt> object into an <tt>ASN1Object</tt>
  * structure.
  * @param blockSize the size of the content blocks to use for encoding.
  * @return The DER encoded ASN.1 object.
  * @exception CMSException if encoding fails.
  */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    // digest algorithm and encapsulated content info must be present!
    if (digestAlgorithm_ == null)
      throw new CMSException("No digest algorithm set!");
    if (encapContentInfo_ == null)
      throw new CMSException("No content info set!");
    if (blockSize <= 0) // block size not set, use default
      blockSize = blockSize_;
    encapContentInfo_.setBlockSize(blockSize);
    SEQUENCE asn1Object = new SEQUENCE(blockSize > 0);
    asn1Object.addComponent(new INTEGER(version_));
    // set digest algorithm
    asn1Object.addComponent(digestAlgorithm_.toASN1Object());
    // and encapsulated data
    asn1Object.addComponent(encapContentInfo_.toASN1Object());
    // set digest
    asn1Object.addComponent(new OCTET_STRING(digest));
    return asn1Object;
  }


  /**
   * Creates a string containing debug information.
   * @param verbose use verbose printing (may produce large amounts of data).
   * @return a string containing debug information.
   */
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    // print version
    sb.append("Version: " + version_ + "\n");
    // print digest algorithm
    sb.append("DigestAlgorithm: ");
    if (digestAlgorithm_ != null)
      sb.append(digestAlgorithm_.getName());
    sb.append("\n");
    // print encapsulated content info
    sb.append("EncapsulatedContentInfo: {\n");
    if (encapContentInfo_ != null)
      Utils.printIndented(encapContentInfo_.toString(verbose), true, sb);
    sb.append("\n}\n");
    // print digest value
    sb.append("Digest: ");
    if (digest != null)
      sb.append(Util.toString(digest));
    return sb.toString();
  }

}
