package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class that represents a CMS EncryptedData.
 *
 */
public class EncryptedData extends EncryptedDataStream implements Content {

  /**
   * Create an empty, uninitialized <code>EncryptedData</code>.
   */
  protected EncryptedData() {
    // With -1, an encoding call that passes no positive block size ends up with a non-positive
    // one. That value is passed to the content info and to both SEQUENCE constructors.
    blockSize_ = -1;
  }

  /**
   * Create a new <code>EncryptedData</code> by parsing the data from the
   * given <code>ASN1Object</code>.
   * 
   * @param ed
   *          The ASN.1 structure containing the ASN.1 encoded data.
   * @exception CMSParsingException
   *              If an parsing error occurs.
   */
  public EncryptedData(ASN1Object ed) throws CMSParsingException {
    this();
    this.decode(ed);
  }

  /**
   * Create a new <code>EncryptedData</code> supplied with the content to be
   * encrypted. The content is not copied. The application must take care that
   * the content does not change before the <code>EncryptedData</code> is
   * encoded.
   * 
   * @param contentType
   *          The type of the content.
   * @param content
   *          The content.
   * @exception CloneNotSupportedException
   *              If the algorithm used to encrypt the content does not support
   *              clone.
   */
  public EncryptedData(ObjectID contentType, byte[] content)
      throws CloneNotSupportedException {
    this();

    this.encryptedContentInfo_ = new EncryptedContentInfo(contentType, content);
  }

  /**
   * Create a new <code>EncryptedData</code> supplied using the given
   * <code>EncryptedContentInfo</code> object.
   * 
   * @param encryptedContentInfo
   *          The <code>EncryptedContentInfo</code> object.
   */
  public EncryptedData(EncryptedContentInfo encryptedContentInfo) {
    this();
    this.encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Create a new <code>EncryptedData</code> by parsing the data from the
   * given <code>InputStream</code>.
   * 
   * @param in
   *          The InputStream containing the ASN.1 encoded data.
   * @exception CMSParsingException
   *              If an parsing error occurs.
   */
  public EncryptedData(final InputStream in) throws CMSParsingException {
    this();
    decode(in);
  }

  /**
   * Create a new <code>EncryptedData</code> supplied with the given content
   * of type ObjectID.cms_data.
   * 
   * @param content
   *          The content.
   * @exception CloneNotSupportedException
   *              If the algorithm used to encrypt the content does not support
   *              clone.
   */
  public EncryptedData(final byte[] content) throws CloneNotSupportedException {
    this(ObjectID.cms_data, content);
  }

  /**
   * Decode this <tt>EncryptedData</tt> from the given <code>ASN1Object</code>.
   * 
   * @param encodable
   *          The ASN1Object providing the EncryptedData.
   * @exception CMSParsingException
   *              If an parsing error occurs.
   */
  public void decode(ASN1Object encodable) throws CMSParsingException {
    try {
      // Re-encodes the object and parses the bytes through the stream path, so both entry points
      // share one parser. Any failure becomes a CMSParsingException carrying only the message.
      byte[] encodedAttrs = DerCoder.encode(encodable);

      decode(new ByteArrayInputStream(encodedAttrs));
    } catch (Exception ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.cms.EncryptedDataStream#decode(java.io.InputStream)
   */
  public void decode(final InputStream in) throws CMSParsingException {
    DerInputStream ed = (in instanceof DerInputStream) ? (DerInputStream) in
        : new DerInputStream(in);

    ed = ed.readSequence();

    // Accepts both a bare EncryptedData and one wrapped in a ContentInfo. A leading OID marks the
    // wrapped form, and that OID must be cms_encryptedData.
    int tag = ed.nextTag();
    
    // 6 is the OBJECT IDENTIFIER tag
    if (tag == 6) {
      // OID EncryptedData as ContentInfo
      ObjectID id = ed.readObjectID();
      if (! (id.equals(ObjectID.cms_encryptedData))) {
        throw new CMSParsingException("Content type not EncryptedData!");
      }
      // Steps into the [0] wrapper and its inner SEQUENCE, so the rest is read exactly as for the
      // bare form.
      ed = ed.readContextSpecific().readSequence();      
    }
    
    // The version is read but not checked against anything.
    version_ = ed.readInteger().intValue();

    encryptedContentInfo_ = new EncryptedContentInfo();
    encryptedContentInfo_.decode(ed);

    if (ed.nextIsContextSpecific()) {
      try {
        // unprotected attributes
        int encoding = ed.readContextSpecific(17);

        // Only context tag [1] is accepted for unprotected attributes.
        if (encoding != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: "
              + encoding);
        }

        ASN1Object setOfUnprotAttribs = DerCoder.decode(ed);
        unprotectedAttrs_ = AttributeSet.parseAttributes(setOfUnprotAttribs);
      } catch (CodingException ex) {String msg=ex.getMessage();
        throw new CMSParsingException("Error parsing unprotected attributes: "
            + msg);
      }
    }    
    
    // The trailing end-of-contents is consumed only when the reported provider version is at least
    // 3.16. Otherwise it is left in the stream.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      ed.readEOC();
    }
    
  }

  /**
   * Returns the cleartext content of this <code>EncryptedData</code>.
   * 
   * @return The cleartext content.
   */
  public byte[] getContent() {
    // Relies on encryptedContentInfo_ being an EncryptedContentInfo, which every constructor and
    // decode in this class assign.
    return ((EncryptedContentInfo) encryptedContentInfo_).getContent();
  }

  /**
   * Encodes this <tt>EncryptedData</tt> and returns the BER-encoded
   * <tt>EncryptedData</tt>.
   * 
   * @return the BER-encoded <tt>EncryptedData</tt>.
   * @exception CMSException
   *              If an encoding error occurs.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bOut);

      return bOut.toByteArray();
    } catch (IOException e) {
      throw new CMSException(e.getMessage());
    }
  }

  /**
   * This class takes its content as a byte array, so a content stream cannot be set.
   */
  public void setInputStream(InputStream inputStream) {
    throw new RuntimeException("Method not supported!");
  }
  
  /**
   * Create an ASN.1 structure representing this <tt>EncryptedData</tt>.
   * 
   * @return an <tt>ASN1Object</tt> representing this <tt>EncryptedData</tt>.
   * @exception CMSException
   *              If the creation of the ASN1 structure fails
   */
  protected ASN1Object toASN1Object(int blockSize) throws CMSException {
    
    // A non-positive argument falls back to blockSize_, which is -1 unless changed. The resulting
    // size is also set on the content info, so both levels encode alike.
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    
    this.encryptedContentInfo_.setBlockSize(blockSize);
    
    ConstructedType ed = new SEQUENCE(blockSize > 0);
    ed.addComponent(new INTEGER(version_));
    ed.addComponent(encryptedContentInfo_.toASN1Object());

    try {
      // A null or empty array leaves out the [1] attributes field.
      if (this.unprotectedAttrs_ != null && this.unprotectedAttrs_.length > 0) {
        // unprotected attributes
        ASN1Object sok = ASN.createSetOf(unprotectedAttrs_);
        ed.addComponent(new CON_SPEC(1, sok, true));
      }
    } catch (Exception ex) {
      throw new CMSException("Error encoding unprotected attributes: " + ex.getMessage());
    }

    return ed;
  }
}
