/*
 * Holds a CMS EncryptedContentInfo (content type, content-encryption algorithm and optional
 * encrypted bytes) with the content kept in a byte array instead of a stream. Instances are filled
 * by parsing a DER stream, where the inherited stream decoding hands the optional content to
 * readEncryptedContent, by walking an already decoded ASN1Object in decode, or from a content type
 * plus either raw bytes or an algorithm. Each setupCipher overload lets the superclass build
 * cipher_ and then runs the whole stored array through it in one pass, replacing the array with
 * the result. Because the constructors set blockSize_ to -1, toASN1Object and getEncoded produce a
 * definite-length encoding unless setBlockSize is called.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

public class EncryptedContentInfo extends EncryptedContentInfoStream {
	

  /**
   * Null means the optional eContent field is absent; hasContent, getInputStream and toASN1Object
   * all key off this.
   */
  private byte[] encryptedContent;

  protected EncryptedContentInfo() {
  	// A non-positive block size makes toASN1Object build a definite-length SEQUENCE and a single
  	// OCTET STRING instead of indefinite, blocked encoding.
  	blockSize_ = -1;
  }
  
  public EncryptedContentInfo(InputStream in) throws CMSParsingException
  {
  	this();
  	decode(in);
  }

  public EncryptedContentInfo(ASN1Object obj) throws CMSParsingException
  {
  	this();
    decode(obj);
  }

  public EncryptedContentInfo(ObjectID contentType, byte[] content) throws CloneNotSupportedException {
  	this();
    // The array is copied, so later changes to the caller's array do not alter the stored content.
    encryptedContent = content.clone();
    contentType_ = contentType;
  }

  public EncryptedContentInfo(ObjectID contentType, AlgorithmID algorithmID) {
  	this();
    contentType_ = contentType;
    contentEncryptionAlgorithm_ = algorithmID;
  }

  @Override
  void readEncryptedContent(DerInputStream in) throws CMSParsingException {
    try {
      // No further tag inside the sequence means the optional encrypted content is absent, so
      // encryptedContent stays null.
      if (in.nextTag() == -1) {
        // absent
      } else {
        // implicitly tagged OCTET STRING (tag 4)
        int implTag = in.readContextSpecific(4);
        // Only context tag [0] is accepted as encryptedContent; any other tag number ends parsing
        // with an IOException.
        if (implTag == 0) {
          // present
          try {
            if (false) {
              throw (CodingException) null;
            }
          	// Reads the OCTET STRING and keeps its value bytes as one array.
          	encryptedContent = ((OCTET_STRING)DerCoder.decode(in)).getWholeValue(); 
          } catch (CodingException ex) {
          	throw new CMSParsingException("Error parsing content: " + ex.toString());
          }
        } else {
          throw new IOException ("Error parsing encrypted content!");
        }
      }
    } catch (Throwable ex) {
      // Lets the checked IOException and CMSParsingException leave a method whose override
      // signature declares only CMSParsingException.
      throw sneakyThrow(ex);
    }
  }

  public void decode (ASN1Object obj) throws CMSParsingException  {
  	if (obj == null) {
      throw new CMSParsingException("Cannot decode a null object!");  		
  	}
  	if (!obj.isA(ASN.SEQUENCE)) {
      throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid ASN.1 type " + obj.getAsnType() + ". Expected SEQUENCE!");
  	}
  	try {
      int count = obj.countComponents();
      // The structure has two mandatory fields and one optional field, so only 2 or 3 components
      // are valid.
      if ((count < 2) || (count > 3)) {
      	throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid number of components (" + count + ")");
      }
      ASN1Object comp = obj.getComponentAt(0);
      if (!comp.isA(ASN.ObjectID)) {
    		throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentType component " + comp.getAsnType() + ". Expected ObjectID!");
      }
      contentType_ = (ObjectID)comp;
      comp = obj.getComponentAt(1);
      if (!comp.isA(ASN.SEQUENCE)) {
    		throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentEncryptionAlgorithm component " + comp.getAsnType() + ". Expected ObjectID!");
      }
      contentEncryptionAlgorithm_ = new iaik.asn1.structures.AlgorithmID(comp);
      if (count == 3) {
      	comp = obj.getComponentAt(2);
        if (!comp.isA(ASN.CON_SPEC)) {
      		throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid encryptedContent component " + comp.getAsnType() + ". Expected ConSpec!");
        }
        ((CON_SPEC)comp).forceImplicitlyTagged(ASN.OCTET_STRING);
        // forceImplicitlyTagged above makes the [0] value readable as an OCTET STRING, whose bytes
        // are stored whole.
        encryptedContent = ((OCTET_STRING)comp.getValue()).getWholeValue();
      }
  	} catch (CodingException ex) {
  		throw new CMSParsingException("Error parsing EncrypedContentInfo: " + ex.toString() );
  	} catch (IOException ex) {
  		throw new CMSParsingException("Error parsing encrypted content: " + ex.toString());
  	}
  }

  public byte[] getContent() {
    return encryptedContent;
  }

  public byte[] getEncoded () throws CMSException {
	try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // With the default blockSize_ of -1, the encoding is written with definite lengths.
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
	} catch (IOException ex) {
      throw new CMSException(ex.getMessage());
	}
	
  }

  public InputStream getInputStream () {
  	byte[] c = getContent();
  	// Each call returns a new stream positioned at the start of the stored bytes; null when no
  	// content is held.
  	return (c != null) ? new ByteArrayInputStream(c) : null; 
  }
  
  public boolean hasContent () {
    return (encryptedContent != null);
  }

  public void setInputStream(InputStream inputStream) {
  	try {
  		int size = inputStream.available();
      // available() only sizes the buffer: 500 bytes reported gives an initial capacity of 500,
      // while 0 falls back to 2048; the copy still reads the whole stream.
      ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0 ? size : 2048);
      Util.copyStream(inputStream, out, null);
      encryptedContent = out.toByteArray();
  	} catch (Exception ex) {
  		// Every read failure is reported unchecked, since this method declares no exceptions.
  		throw new CMSRuntimeException("Error reading data: " + ex.toString());
  	}
  }

  /**
   * Set up the cipher with the given algorithm, key and parameters and,
   * if content is present, run the content through the cipher.
   *
   * @param ai The algorithm ID.
   * @param key The key.
   * @param ap The algorithm parameters.
   * @exception InvalidAlgorithmParameterException
   */
  public void setupCipher(AlgorithmID ai, Key key, AlgorithmParameters ap) throws InvalidAlgorithmParameterException {
    super.setupCipher(ai, key, ap);
    // Content is transformed only when the superclass produced a cipher and bytes are present; the
    // output replaces encryptedContent, so calling this twice runs the data through the cipher
    // twice.
    if ((cipher_ != null) && (encryptedContent != null))
      try {
        // Crypto failures are rethrown as InvalidAlgorithmParameterException to fit the declared
        // exceptions.
        encryptedContent = ((ByteArrayCipherEngine)cipher_).cipher(encryptedContent);
      } catch (CMSCryptoException ex) {
      	throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
  }
  
  /**
   * Set up the cipher with the given algorithm, key and parameter spec and,
   * if content is present, run the content through the cipher.
   *
   * @param ai The algorithm ID.
   * @param key The key.
   * @param ap The algorithm parameter spec.
   * @exception InvalidKeyException
   */
  public void setupCipher(AlgorithmID ai, Key key, AlgorithmParameterSpec ap) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    super.setupCipher(ai, key, ap);
    if (cipher_ != null && encryptedContent != null) {
      try {
        encryptedContent = ((ByteArrayCipherEngine)cipher_).cipher(encryptedContent);
      } catch (CMSCryptoException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
    }
  }

  /**
   * Set up the cipher with the given key and parameters and,
   * if content is present, run the content through the cipher.
   *
   * @param key The key.
   * @param ap The algorithm parameters.
   */
  public void setupCipher(Key key, AlgorithmParameters ap) {
    try {
      // Any exception from setup or ciphering escapes through sneakyThrow, even though the method
      // declares none.
      super.setupCipher(key, ap);
      if ((encryptedContent != null))
        try {
          encryptedContent = ((ByteArrayCipherEngine)cipher_).cipher(encryptedContent);
        } catch (CMSCryptoException ex) {
        	throw new InvalidAlgorithmParameterException(ex.getMessage());
        }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Set up the cipher with the given key and parameter spec and,
   * if content is present, run the content through the cipher.
   *
   * @param key The key.
   * @param ap The algorithm parameter spec.
   * @exception InvalidKeyException
   */
  public void setupCipher(Key key, AlgorithmParameterSpec ap) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    super.setupCipher(key, ap);
    if (encryptedContent != null) {
      try {
        encryptedContent = ((ByteArrayCipherEngine)cipher_).cipher(encryptedContent);
      } catch (CMSCryptoException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage());
      }
    }
  }

  /**
   * The algorithm is required because it is a mandatory field of the encoded SEQUENCE.
   */
  public ASN1Object toASN1Object () throws CMSException {
    if (contentEncryptionAlgorithm_ == null) {
      throw new CMSException("contentEncryptionAlgorithm field not set!");
    }
    SEQUENCE eci = new SEQUENCE(blockSize_ > 0);
    eci.addComponent(contentType_);
    eci.addComponent(contentEncryptionAlgorithm_.toASN1Object());
    // Empty content is treated like absent content, so a zero-length array produces no [0]
    // component.
    if (encryptedContent != null && encryptedContent.length > 0) {
    	ASN1Object octetString;
    	// For example, after setBlockSize(1024) the sequence is indefinite-length and the content
    	// is streamed from the array in blocks of 1024 bytes.
    	if (blockSize_ > 0) {
        octetString = new OCTET_STRING(new ByteArrayInputStream(encryptedContent), blockSize_);	  
    	} else {
    		octetString = new OCTET_STRING(encryptedContent);
    	}
      // Built as an implicitly tagged [0], matching the forceImplicitlyTagged handling in decode.
      ASN1Object contentValue = new CON_SPEC(0, octetString, true);
      // The tag's length form follows the sequence so that both are either definite or indefinite.
      contentValue.setIndefiniteLength(eci.indefiniteLength());
      eci.addComponent(contentValue);      
    }
    
    return eci;
  }


  public String toString () {
    StringBuffer b = new StringBuffer();
    b.append("ContentType: " + contentType_.getName() + "\n");
    b.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm_ + "\n");
    b.append("Content: ");
    if (encryptedContent != null) {
      // Only the byte count is shown, never the encrypted bytes themselves.
      b.append(encryptedContent.length + " bytes");
    }
    return b.toString();
  }

  // rethrows any throwable without wrapping it, checked or not
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
