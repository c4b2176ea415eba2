package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class for ASN.1 parsing and composing of CMS EncapsulatedContentInfo.
 *
 * <br>The ASN.1 syntax of this CMS structure is:
 * <pre>
 *
 * EncapsulatedContentInfo ::= SEQUENCE {
 *   eContentType ContentType,
 *   eContent       [0] EXPLICIT OCTET STRING OPTIONAL }
 *
 * ContentType ::= OBJECT IDENTIFIER
 * </pre>
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {

  /**
   * The (encapsulated) content
   */
  private byte[] content;

  // default constructor; no block size set
  protected EncapsulatedContentInfo() {
    blockSize_ = -1;
  }

  /**
   * Constructor with content type and encoding content.
   *
   * @param content the ASN.1 representation of the encoded content.
   * @param contentType ID of encapsulated content.
   */
  public EncapsulatedContentInfo(byte[] content, ObjectID contentType) {
    this();
    this.content = content;
    this.contentType_ = contentType;
  }

  /**
   * Constructor with content type and no content.
   * May be used for detached content information.
   *
   * @param contentType ID of encapsulated content.
   */
  public EncapsulatedContentInfo(ObjectID contentType) {
    this();
    this.contentType_ = contentType;
    this.content = null;
  }

  /**
   * Creates a new EncapsulatedContentInfo for parsing the encoding
   * of an EncapsulatedContentInfo object.
   *
   * @param encapContentInfo ASN.1 encoded EncapsulatedContentInfo object
   * @throws CMSParsingException if ASN.1 parsing fails.
   */
  public EncapsulatedContentInfo(ASN1Object encapContentInfo) throws CMSParsingException {
    this();
    if (encapContentInfo == null) {
        throw new CMSParsingException("Cannot parse a null object!");
    }
    if (!encapContentInfo.isA(ASN.SEQUENCE)) {
        throw new CMSParsingException("EncapsulatedContentInfo must be a SEQUENCE!");
    }
    try {
      int size = encapContentInfo.countComponents();
      if (size == 0) {
        throw new CMSParsingException("Missing content type in EncapsulatedContentInfo!");
      } else if (size > 2) {
        throw new CMSParsingException("EncapsulatedContentInfo must not contain more than two components!");
      }
      ASN1Object nextObj = encapContentInfo.getComponentAt(0);
      if (!nextObj.isA(ASN.ObjectID)) {
        throw new CMSParsingException("First component of EncapsulatedContentInfo must be content type!");
      } else {
        this.contentType_ = (ObjectID)nextObj;
      }

      if (size == 2) {
        // the [0] tagged eContent
        nextObj = encapContentInfo.getComponentAt(1);
        if (!nextObj.isA(ASN.CON_SPEC)) {
          throw new CMSParsingException("Second EncapsulatedContentInfo component must be context specfic");
        }
        decodeContent((ASN1Object)nextObj.getValue());
      }

    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing EncapsulatedContentInfo: " + ex.toString());
    }
  }

  /**
   * Constructor to parse an ASN.1 encoded encapsulated content info.
   *
   *@param encapContentInfo ASN.1 encoded EncapsulatedContentInfo object.
   *@exception CMSParsingException if the ASN.1 encoding does not contain the expected syntax.
   */
  public EncapsulatedContentInfo(InputStream encapContentInfo) throws CMSParsingException {
    this();

    // ASN.1 decoding:
    DerInputStream der
        = (encapContentInfo instanceof DerInputStream)
        ? (DerInputStream)encapContentInfo : new DerInputStream(encapContentInfo);

    decode(der);
  }

  /**
   * Decode the value of an OCTET STRING and assign the result to this
   * EncapsulatedContentInfo's content.
   *
   * @param value The ASN.1 object containing the OCTET STRING to be decoded.
   * @throws CMSParsingException If encoding is corrupt.
   */
  private void decodeContent(ASN1Object value) throws CMSParsingException {
    if (value == null) {
        throw new CMSParsingException("Cannot decode a null object!");
    }
    if (!value.isA(ASN.OCTET_STRING)) {
      throw new CMSParsingException("Encapsulated content must be an OCTET STRING!");
    }
    try {
      // get the ungrouped value
      this.content = ((OCTET_STRING)value).getWholeValue();
    } catch (Exception ex) {
      throw new CMSParsingException("Error decoding octet string: " + ex.toString());
    }
  }

  /**
   * Set the encoded content.
   *
   * @param content The encoded content.
   */
  void setContent (byte[] content) {
    this.content = content;
  }

  /**
   * Decode the EncapsulatedContent info from the given DerInputStream.
   *
   * @param derInput The DerInputStream to parse.
   * @throws CMSParsingException If encoding is corrupted.
   */
  protected  void decode (iaik.asn1.DerInputStream derInput) throws CMSParsingException {
    DerInputStream derObj = derInput.readSequence();

    // read content type
    this.contentType_ = derObj.readObjectID();

    // -1: end of the sequence, no eContent present
    if (derObj.nextTag() == -1) {
      this.contentData_ = null;
    } else {
      derObj = derObj.readContextSpecific();

      // tag 4: OCTET STRING
      if (derObj.nextTag() != 4) {
        throw new CMSParsingException("Next tag no OCTET STRING!");
      }

      try {
        this.decodeContent(DerCoder.decode(derObj));
        derObj.readEOC();
      } catch (CodingException ex) {
        throw new CMSParsingException("Content parsing error: " + ex.toString());
      }
    }
  }

  /**
   * Get the encoded content.
   *
   * @return the encoding content. May be null, if encoding content is not set.
   */
  public byte[] getContent() {
    return this.content;
  }

  /**
   * Get the content input stream.
   *
   * @return an input stream reading the content, or null if no content is set.
   */
  public InputStream getContentInputStream() {
    return (this.content == null) ? null : new ByteArrayInputStream(this.content);
  }

  /**
   * Get content type.
   *
   * @return the content type.
   */
  public ObjectID getContentType() {
    return this.contentType_;
  }

  /**
   * Tests if this EncapsulatedContentInfo carries content information.
   *
   * @return true If the content is set, otherwise false.
   */
  public boolean hasContent() {
    return (this.content != null);
  }

  /**
   * Returns this EncapsulatedContentInfo as an iaik.asn1.ASN1Object.
   *
   * @return this EncapsulatedContentInfo as an iaik.asn1.ASN1Object
   * @exception CMSException if the ASN1Object cannot be created
   */
  public ASN1Object toASN1Object() throws CMSException {

    if (this.contentType_ == null) {
      throw new CMSException("Cannot create ASN.1 object of CMS EncapsulatedContentInfo. "
          + "At least the content type must be set!");
    }

    // create an ASN.1 object for the objects
    ConstructedType toplevel = new SEQUENCE(this.blockSize_ > 0 ? true : false);

    // add contenttype
    toplevel.addComponent(this.contentType_);

    if (this.content != null) {
      ASN1Object encapContentType = (this.blockSize_ > 0) ? new OCTET_STRING(this.content, this.blockSize_)
          : new OCTET_STRING(this.content);
      ASN1Object eContent = new CON_SPEC(0, encapContentType);

      eContent.setIndefiniteLength(this.blockSize_ > 0);

      toplevel.addComponent(eContent);
    }

    return toplevel;
  }

  /**
   * Get the ASN.1 encoding of this EncapsulatedContentInfo object as a byte array.
   *
   * @return The encoded content infos.
   */
  public byte[] toByteArray() throws CMSException {
    try {
    ByteArrayOutputStream derOut = new ByteArrayOutputStream();
    DerCoder.encodeTo(this.toASN1Object(), derOut);
    return derOut.toByteArray();
    } catch (IOException ex) {

      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Default string representation of this encapsulated content info.
   *
   * @return a default string representation of this encapsulated content info.
   */
  public String toString () {
    return this.toString(false);
  }

  /**
   * String representation of this encapsulated content info.
   *
   * @param verbose set to true, if all details shall be printed.
   * @return a string representation of this encapsulated content info.
   */
  public String toString (boolean verbose) {
    StringBuffer rv = new StringBuffer();
    rv.append("ContentType: " + contentType_.getName() + " \n");
    if (content != null) {
      rv.append(content.length + " bytes");
      if (verbose) {
        rv.append(": " + Util.toString(content, 0, 15));
        if (content.length > 15) {
          rv.append("...");
        }
      }
    } else {
      rv.append("No content!");
    }

    return rv.toString();
  }

  /**
   * Write the ASN.1 encoded EncapsulatedContentInfo to the output stream.
   *
   * @param outputStream the target OutputStream where the encoding will be written to.
   * @exception CMSException if the ASN1Object cannot be created
   * @exception IOException if an I/O error occurs while creating or writing the encoding.
   */
  public void writeTo (OutputStream outputStream) throws CMSException, IOException {
      DerCoder.encodeTo(this.toASN1Object(), outputStream);
  }

} // class EncapsulatedContentInfo
