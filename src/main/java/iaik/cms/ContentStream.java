package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CMS content type that is parsed from and encoded to a stream (the content of a
 * ContentInfoStream).
 */
public interface ContentStream {

  /**
   * Decodes the content from the given (DER encoded) stream.
   * @param is the stream supplying the encoded content
   * @exception CMSParsingException if the content cannot be parsed
   * @exception IOException if reading from the stream fails
   */
  public void decode(InputStream is) throws CMSParsingException, IOException;

  /**
   * Gets the content type of this content.
   * @return the content type object identifier
   */
  public ObjectID getContentType();

  /**
   * Gets the block size used for indefinite length (constructed) encoding.
   * @return the block size; a value of 0 or less means definite length encoding
   */
  public int getBlockSize();

  /**
   * Sets the block size used for indefinite length (constructed) encoding.
   * @param blockSize the block size; 0 or less for definite length encoding
   */
  public void setBlockSize(int blockSize);

  /**
   * Returns the ASN.1 representation of this content.
   * @return this content as ASN1Object
   * @exception CMSException if the content cannot be encoded
   */
  public ASN1Object toASN1Object() throws CMSException;

  /**
   * Returns a string representation of this content.
   * @param detailed whether to give details
   * @return a string representation of this content
   */
  public String toString(boolean detailed);

}
