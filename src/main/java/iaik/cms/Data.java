package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the ContentInfo <tt>Data</tt>.
 *
 * <pre>
 *  id-data OBJECT IDENTIFIER ::= { pkcs-7 1 }
 *
 *  ContentInfo ::= SEQUENCE {
 *      contentType ContentType,
 *      content
 *      [0] EXPLICIT ANY DEFINED BY contentType }
 *
 *  ContentType ::= OBJECT IDENTIFIER
 *
 *  Data ::= OCTET STRING
 * </pre>
 */
public class Data extends DataStream implements Content {

  private byte[] data;


/**
 * Creates an empty <tt>Data</tt> object.
 */
protected Data() { blockSize_ = -1; }


/**
 * Creates a <tt>Data</tt> object from its ASN.1 representation.
 * @param asn1Object the ASN.1 encoding of a Data object.
 * @exception CMSParsingException if parsing fails.
 */
public Data(ASN1Object asn1Object) throws CMSParsingException {
  this();
  decode(asn1Object);
}


/**
 * Creates a <tt>Data</tt> object from its DER encoding.
 * @param inputStream the DER encoded data.
 * @exception CMSParsingException if parsing fails.
 */
public Data(InputStream inputStream) throws CMSParsingException {
  this();
  decode(inputStream);
}


/**
 * Creates a <tt>Data</tt> object.
 * @param content The raw content data.
 */
public Data(byte[] content)  {
  this();
  data = content;
}


/**
 * Creates a <tt>Data</tt> object.
 * @param content the octet string.
 * @param blockSize the size of the leaf blocks to use for constructing an ASN.1 octet string.
 */
public Data(byte[] content, int blockSize)  {
  this();
  data = content;
  blockSize_ = blockSize;
}


/**
 * Decodes the raw content from the given OCTET STRING.
 * @param asn1Object the OCTET STRING holding the content.
 * @exception CMSParsingException if the content could
 * not be successfully decoded.
 */
private void decodeOctetString(ASN1Object asn1Object) throws CMSParsingException {
  if (asn1Object == null)
    throw new CMSParsingException("Cannot decode a null object!");
  if (!asn1Object.isA(ASN.OCTET_STRING))
    throw new CMSParsingException("Encapsulated content must be an OCTET STRING!");
  try {
    data = ((OCTET_STRING) asn1Object).getWholeValue();
  } catch (Exception ex) { throw new CMSParsingException("Error decoding octet string: " + ex.toString()); }
}


/**
 * Decode the <tt>Data</tt> object from the given ASN.1 object.
 * @param asn1Object the ASN.1 encoding of the PKCS#7 <tt>Data</tt>.
 * @exception CMSParsingException if the PKCS#7 <tt>Data</tt> could
 * not be successfully decoded.
 */
public void decode(ASN1Object asn1Object) throws CMSParsingException {
  if (asn1Object == null)
    throw new CMSParsingException("Cannot parse a null object!");
  ASN1Object dataObj = asn1Object;
  // check if we have CMS ContentInfo with explicitly tagged application specific content
  if (asn1Object.isA(ASN.SEQUENCE)) {
    try {
      if (asn1Object.countComponents() != 2) // contentType|content
        throw new CMSParsingException("ContentInfo must contain two components!");
      ASN1Object comp = asn1Object.getComponentAt(0); // content type
      if (!comp.isA(ASN.ObjectID))
        throw new CMSParsingException("First ContentInfo component must be content type OID!");
      if (!comp.equals(ObjectID.cms_data))
        throw new CMSParsingException("Content type not Data!");
      comp = asn1Object.getComponentAt(1);
      if (!comp.isA(ASN.CON_SPEC))
        throw new CMSParsingException("Second ContentInfo component must be context specfic");
      dataObj = (ASN1Object) comp.getValue();
    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing Data object: " + ex.toString());
    }
  }
  decodeOctetString(dataObj);
}


/**
 * Decode the <tt>Data</tt> object from the given stream.
 * @param inputStream the DER encoded PKCS#7 <tt>Data</tt> object.
 * @exception CMSParsingException if the PKCS#7 <tt>Data</tt> could
 * not be successfully decoded.
 */
public void decode(InputStream inputStream) throws CMSParsingException {
  DerInputStream derIn = (inputStream instanceof DerInputStream) ? (DerInputStream)inputStream : new DerInputStream(inputStream);
  // check if we have CMS ContentInfo with explicitly tagged application specific content
  if (derIn.nextTag() == 16) { // SEQUENCE
    DerInputStream dIn = derIn.readSequence();
    if (dIn.nextTag() != 6) // OBJECT IDENTIFIER
      throw new CMSParsingException("First ContentInfo component must be content type OID!");
    if (!dIn.readObjectID().equals(ObjectID.cms_data))
        throw new CMSParsingException("Content type not Data!");
    if (!dIn.nextIsContextSpecific())
      throw new CMSParsingException("Second ContentInfo component must be context specfic");
    derIn = dIn.readContextSpecific();
  }
  try {
    ASN1Object asn1Object = DerCoder.decode(derIn);
    decodeOctetString(asn1Object);
    // read the end-of-contents octets with provider version 3.18 or later
    if (Utils.getIaikProviderVersion() >= 3.18)
      derIn.readEOC();
  } catch (CodingException ex) {
    throw new CMSParsingException("Content parsing error: " + ex.toString());
  }
}

/**
 * Get the original data.
 * @return byte[] The original data.
 */
public byte[] getData() {
  return data;
}


/**
 * Gets the DER encoded <tt>Data</tt> object.
 * @return the DER encoding.
 * @exception CMSException if writing the ASN1 object fails.
 */
public byte[] getEncoded() throws CMSException {
  try {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DerCoder.encodeTo(toASN1Object(), baos);
    return baos.toByteArray();
  } catch (IOException ex) { throw new CMSException (ex.getMessage()); }
}


/**
 * An input stream providing read access to the raw content.
 * @return an input stream providing access to the raw content. If no raw content
 * is set, the input stream supplied to this object is returned, which may be <tt>null</tt>.
 */
public InputStream getInputStream() {
  return (data != null) ? new ByteArrayInputStream(data) : super.getInputStream();
}


/**
 * Encodes this ASN.1 object. This object will not be conform to the
 * CMS structure but instead have the type of the first
 * component of ContentInfo, i.e. an OCTET STRING.
 * @return the encoded ASN.1 object.
 */
public ASN1Object toASN1Object() {
  return (blockSize_ > 0) ? new OCTET_STRING(data, blockSize_) : new OCTET_STRING(data);
}


/**
 * Pretty printing of this object.
 * @param verbose <tt>true</tt> for verbose printing,
 *                <tt>false</tt> otherwise.
 * @return a string describing the object.
 */
public String toString(boolean verbose) {
  StringBuffer sb = new StringBuffer();
  if (data != null) {
    sb.append("Content: " + data.length + " bytes");
    if (verbose) {
      sb.append(": " + Util.toString(data, 0, 15));
      if (data.length > 15)
        sb.append("...");
    }
  } else
    sb.append("No content!");
  return sb.toString();
}

}
