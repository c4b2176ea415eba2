package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputException;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the content type and, optionally, a stream supplying the content of a CMS
 * EncapsulatedContentInfo (ASN.1 below); the stream is read only when the structure is encoded.
 */
public class EncapsulatedContentInfoStream {
	/**
	 * A positive value makes toASN1Object use indefinite-length encoding and split the content
	 * into OCTET STRING chunks of this many bytes. Zero or negative gives definite length and one
	 * OCTET STRING.
	 */
	protected int     blockSize_ = 2048;
	
	protected ObjectID       contentType_;
  protected InputStream    contentData_;

  protected EncapsulatedContentInfoStream() {
  }

  /**
   * Create a new EncapsulatedContentInfo with the specified content type.
   *
   * @param contentType The content type.
   */
  public EncapsulatedContentInfoStream(ObjectID contentType) {
    this();
    contentType_ = contentType;
    contentData_ = null;
  }

  public EncapsulatedContentInfoStream(InputStream in)
    throws DerInputException, CMSParsingException, EOFException
  {
    this();
    // An existing DerInputStream is used directly so that reading continues from its current
    // position.
    if (in instanceof DerInputStream) {
      decode((DerInputStream)in);  
    } else {
      decode(new DerInputStream(in));
    }
  }

  /**
   * Create a new EncapsulatedContentInfoStream with the specified content type and input stream.
   *
   * @param contentInputStream The inputstream with the content data.
   * @param contentType The content type.
   */
  public EncapsulatedContentInfoStream(InputStream contentInputStream, ObjectID contentType) {
    this();
    contentType_ = contentType;
    contentData_ = contentInputStream;
  }

  protected void decode(DerInputStream decoder)
    throws DerInputException, CMSParsingException, EOFException
  {
    DerInputStream seq      = decoder.readSequence();
    contentType_    = seq.readObjectID();
    
    // -1 means the SEQUENCE has no further component, since eContent is OPTIONAL.
    if (seq.nextTag() == -1) {
      // absent
      contentData_ = null;
    } else {
      DerInputStream content = seq.readContextSpecific();
      // 4 is the OCTET STRING tag
      if (content.nextTag() != 4) {
        throw new CMSParsingException("Next tag no OCTET STRING!");
      }
      // Content is exposed as a stream here, not collected into a byte array.
      contentData_ = Utils.unwrapOctetString(content);
    }
  }

  /**
   * Get the content type.
   *
   * @return The content type.
   */
  public ObjectID getContentType () {
    return contentType_;
  }

	/**
  * Set the blocksize used for encoding the content data.
  *
  * @param blockSize the blocksize
  */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }
  
  /**
   * Return the input stream to the content data.
   * 
   * @return the input stream to the content data.
   */
  public InputStream getContentInputStream () {
    return contentData_;
  }
  
  /**
   * Return true if this EncapsulatedContentInfo contains content.
   *
   * @return true if this EncapsulatedContentInfo contains content.
   */
  public boolean hasContent () {
    return (contentData_ != null);
  }
  
  public ASN1Object toASN1Object () throws CMSException {
    if (contentType_ == null) {
      throw new CMSException("Cannot create ASN.1 object of CMS EncapsulatedContentInfo. At least the content type must be set!");
    }
    // The SEQUENCE, the [0] wrapper and the chunked OCTET STRING all use the same length form.
    boolean indefinite = blockSize_ > 0;
    ConstructedType enci = new SEQUENCE(indefinite); 
    enci.addComponent(contentType_);
    if (contentData_ != null) {
    	ASN1Object octetString;
    	if (blockSize_ > 0) {
        octetString = new OCTET_STRING(contentData_, blockSize_);	  
    	} else {
    		octetString = new OCTET_STRING(contentData_);
    	}
      ASN1Object contentValue = new CON_SPEC(0, octetString);
      contentValue.setIndefiniteLength(indefinite);
      enci.addComponent(contentValue);
    }
    
    return enci;
  }

  /*  EncapsulatedContentInfo ::= SEQUENCE {
     eContentType ContentType,
     eContent [0] EXPLICIT OCTET STRING OPTIONAL } 

    ContentType ::= OBJECT IDENTIFIER
  */

  public String toString () {
    return toString(false);
  }

  public String toString (boolean verbose) {
    StringBuffer b = new StringBuffer();
    // contentType_ must be set or this throws a NullPointerException; the verbose flag does not
    // change the output.
    b.append("ContentType: " + contentType_.getName() + " \n");
    if (contentData_ != null) {
      b.append("Content data supplied from input stream.");
    } else {
      b.append("no content!");
    }
    return b.toString();
  }

  public void writeTo(OutputStream os) throws CMSException, IOException {
  	DerCoder.encodeTo(toASN1Object(), os);
  }
  
}
