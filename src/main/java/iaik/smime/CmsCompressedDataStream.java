/*
 * Wraps CMS compressed data in an outer SEQUENCE that holds the content type and a [0]-tagged
 * element carrying the encoding built by the superclass. The no-argument constructor presets the
 * encapsulated content type to CMS data, and the stream constructor hands parsing of existing
 * input to the superclass. Both toASN1Object(int) and writeTo store the block size in the shared
 * blockSize_ field before encoding.
 */
package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CmsCompressedDataStream extends CompressedDataStream {


  CmsCompressedDataStream() {
    super();
    encapContentType_ = ObjectID.cms_data;
  }


  CmsCompressedDataStream(InputStream inStream) throws 
    DerInputException, CMSParsingException, EOFException
  {
    super(inStream);
  }

  void setCompressionAlgorithm(AlgorithmID compressionAlgorithm) {
    // Keeps a clone rather than the caller's AlgorithmID object.
    compressionAlgorithm_ = (AlgorithmID) compressionAlgorithm.clone();
  }



  public ASN1Object toASN1Object(int blockSize) throws CMSException {
    blockSize_ = blockSize;
    // A positive block size selects indefinite-length encoding for both the outer SEQUENCE and the
    // [0] wrapper, e.g. 2048 gives indefinite length, while 0 or a negative value gives definite
    // length.
    boolean encodeIndefinite = (blockSize > 0);

    SEQUENCE compressedData = new SEQUENCE(encodeIndefinite);

    compressedData.addComponent(getContentType());
    CON_SPEC ct = new CON_SPEC(0, 
                               super.toASN1Object(blockSize_));
    ct.setIndefiniteLength(encodeIndefinite);
    compressedData.addComponent(ct);

    return compressedData;
  }

  public void writeTo(OutputStream outStream) throws IOException {
    // Uses a block size of 2048.
    writeTo(outStream, 2048);
  }

  public void writeTo(OutputStream outStream, int blockSize) 
    throws IOException  
  {
    blockSize_ = blockSize;
    try {
      // The no-argument toASN1Object is called after blockSize_ has been set above.
      DerCoder.encodeTo(toASN1Object(), outStream);
    } 
    catch (CMSException ex) {
      // The CMSException is passed on as an IOException that carries only its string form.
      throw new IOException(ex.toString());
    }
  }



}
