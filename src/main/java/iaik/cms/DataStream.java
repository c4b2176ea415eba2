package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the ContentStream <tt>Data</tt>.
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
public class DataStream implements ContentStream {

  /**
   * Content len to use for encoding the OCTET STRING leaves.
   */
  protected int blockSize_ = 2048;

  /**
   * Stream of raw content data.
   */
  protected InputStream inputStream_;


  /**
   * Indicates whether debug mode is set.
   */
  private static boolean debugMode;


static {
  debugMode = false;
  debugMode = DebugCMS.getDebugMode() && debugMode;
}


/**
 * Creates an empty <tt>Data</tt> object.
 */
protected DataStream() {}


/**
 * Creates a <tt>Data</tt> object from its DER encoding.
 * @param is the DER encoding of a Data object.
 * @exception CMSParsingException if parsing fails.
 * @exception IOException if reading from <tt>is</tt> fails.
 */
public DataStream(InputStream is) throws CMSParsingException, IOException {
  this();
  decode(is);
}


/**
 * Creates a <tt>Data</tt> object.
 * @param is the input stream providing the raw content.
 * @param blockSize the preferred size of the leaf blocks to use for constructing an ASN.1 octet string.
 */
public DataStream(InputStream is, int blockSize)  {
  this();
  inputStream_ = is;
  if (blockSize > 0)
    blockSize_ = blockSize;
}


/**
 * Decode the <tt>Data</tt> object from the given data. The input stream
 * is not closed after decoding.
 * @param is the input stream of the PKCS#7 <tt>Data</tt> object.
 * @exception IOException if the PKCS#7 <tt>Data</tt> could
 * not be successfully decoded.
 * @exception CMSParsingException if input stream does not contain valid
 * CMS encoding.
 */
public void decode(InputStream is) throws CMSParsingException, IOException {
  if (is == null)
    throw new IOException("Cannot decode a null object!");
  InputStream dIn = (!(is instanceof DerInputStream)) ? new DerInputStream(is) : is;
  int nextTag = ((DerInputStream) dIn).nextTag();
  if (nextTag == 16) { // SEQUENCE: check if we have CMS ContentInfo around
    dIn = ((DerInputStream) dIn).readSequence();
    if (!((DerInputStream) dIn).readObjectID().equals(ObjectID.cms_data))
        throw new CMSParsingException("Content type not Data!");
    dIn = ((DerInputStream) dIn).readContextSpecific();
  } else if (nextTag != 4)
    throw new IOException("Next tag no OCTET STRING!"); // tag should be octet string
  inputStream_ = Utils.unwrapOctetString((DerInputStream) dIn);
}


/**
 * Gets the block size used for encoding the data as octet string.
 * @return the block size.
 */
public int getBlockSize() {
  return blockSize_;
}


/**
 * Gets the type oid of this CMS object.
 * @return the type of this CMS object.
 */
public ObjectID getContentType() {
  return ObjectID.cms_data;
}


/**
 * An input stream providing read access to the content data.
 * @return an input stream providing access to the content data.
 */
public InputStream getInputStream() {
  return inputStream_;
}


/**
 * Sets the preferred size in bytes of the blocks to use for encoding
 * raw content as OCTET STRING leaves.
 * @param blockSize the block size.
 */
public void setBlockSize(int blockSize) {
  blockSize_ = blockSize;
}


/**
 * Encodes this data object. This object will not be conform to a CMS data
 * object but instead have the type of the first component of ContentInfo,
 * i.e. an OCTET STRING.
 * @return the encoded ASN.1 object.
 */
public ASN1Object toASN1Object() throws CMSException {
  return (blockSize_ > 0) ? new OCTET_STRING(inputStream_, blockSize_) : new OCTET_STRING(inputStream_);
}


/**
 * Pretty printing of this object.
 * @return a string describing this object.
 */
public String toString() {
  return toString(false);
}


/**
 * Pretty printing of this object.
 * @param verbose <tt>true</tt> for verbose printing,
 *                <tt>false</tt> otherwise.
 * @return a string describing the object.
 */
public String toString(boolean verbose) {
  StringBuffer sb = new StringBuffer();
  if (inputStream_ != null)
    sb.append("Content: data supplied from input stream.");
  else
    sb.append("no content!");
  return sb.toString();
}


/**
 * Writes the DER encoded CMS object to the given output stream.
 * @param os the output stream.
 * @exception IOException if writing the encoded object to <tt>os</tt> fails.
 */
public void writeTo(OutputStream os) throws IOException {
  try {
    DerCoder.encodeTo(toASN1Object(), os);
  } catch (CMSException ex) { throw new IOException(ex.getMessage()); }
}

}
