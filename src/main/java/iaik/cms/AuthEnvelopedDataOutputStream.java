package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * A stream to write a CMS AuthEnvelopedData object. Because the MAC follows
 * the encrypted content in the DER encoded object, the AuthEnvelopedData
 * structure is encoded while the data is being sent to the underlying
 * OutputStream.
 * If authenticated attributes are set or the input length has been given,
 * they are used to build the cipher parameters before the first data is
 * written.
 * <code>
 * iaik.cms.RecipientInfo[] recipients = new iaik.cms.RecipientInfo[] {...};
 * OutputStream out = ...
 * AlgorithmID algorithm = ...
 * AuthEnvelopedDataOutputStream os = new AuthEnvelopedDataOutputStream(out, algorithm);
 * os.setRecipientInfos(recipients);
 * os.write(data);
 * os.close();
 * </code>
 * 
 */
public class AuthEnvelopedDataOutputStream extends OutputStream {
  
  private static boolean debugMode = DebugCMS.getDebugMode() && false;
  
  private OutputStream out;
  private EncryptedContentOutputStream encryptor;
  private int version = 0;
  @SuppressWarnings("rawtypes")
  private Vector recipientInfos = new Vector();
  private boolean headerWritten;
  private boolean passThroughClose = true;
  private boolean closed;
  /**
   * -1 means the input length is unknown; only setInputLength() sets a value of 0 or more.
   */
  long inputLength = -1;
  AlgorithmID algorithm;
  int keySize;
  byte[] mac;
  private AttributeSet unauthenticatedAttributes;
  private OriginatorInfo originatorInfo;
  private AttributeSet authenticatedAttributes;
  private SecurityProvider securityProvider;
  
  /**
   * Only used through constructor chaining; every public constructor passes through here.
   */
  private AuthEnvelopedDataOutputStream() {
    // not usable
  }
  
  /**
   * Create an AuthEnvelopedDataOutputStream to protect an encrypted content of eContentType
   * 
   * @param eContentType message type of the content to be encrypted
   * @param out the outputStream the created structure is written to
   * @param encryptionAlg the algorithm used for encrypting the contents
   */
  public AuthEnvelopedDataOutputStream(ObjectID eContentType, OutputStream out, AlgorithmID encryptionAlg) {
    this(eContentType, out, encryptionAlg, -1, null);
  }

  /**
   * Create an AuthEnvelopedDataOutputStream to protect an encrypted content of eContentType
   * 
   * @param eContentType message type of the content to be encrypted
   * @param out the outputStream the created structure is written to
   * @param encryptionAlg the algorithm used for encrypting the contents
   * @param keysize The size of the symmetric encryption key to be generated
   */
  public AuthEnvelopedDataOutputStream(ObjectID eContentType, OutputStream out, AlgorithmID encryptionAlg, int keysize) {
    this(eContentType, out, encryptionAlg, keysize, null);
  }
  
  /**
   * Create an AuthEnvelopedDataOutputStream to protect an encrypted content of eContentType
   * 
   * @param eContentType message type of the content to be encrypted
   * @param out the outputStream the created structure is written to
   * @param encryptionAlg the algorithm used for encrypting the contents
   * @param keysize The size of the symmetric encryption key to be generated
   * @param provider the SecurityProvider
   */
  public AuthEnvelopedDataOutputStream(ObjectID eContentType, OutputStream out, AlgorithmID encryptionAlg, int keysize, SecurityProvider provider) {
    this();
    this.out = out;
    this.securityProvider = provider;
    encryptor = new EncryptedContentOutputStream(eContentType, out);
    // The encryptor shares the target stream but must not close it, because close() still writes
    // the attributes, the MAC and the end marker after the content.
    encryptor.setCloseOutput(false);
    encryptor.setSecurityProvider(securityProvider);
    encryptor.setAuthenticated(true);
    this.algorithm = encryptionAlg;
    this.keySize = keysize;
  }

  /**
   * Create an AuthEnvelopedDataOutputStream to protect an encrypted content of type data
   * 
   * @param out the outputStream the created structure is written to
   * @param encryptionAlg the algorithm used for encrypting the contents
   */
  public AuthEnvelopedDataOutputStream(OutputStream out, AlgorithmID encryptionAlg) {
    this(ObjectID.cms_data, out, encryptionAlg, -1);
  }

  /**
   * Create an AuthEnvelopedDataOutputStream to protect an encrypted content of type data
   * 
   * @param out the outputStream the created structure is written to
   * @param algorithm the algorithm which will be used to encrypt the data
   * @param keySize The size of the symmetric encryption key to be generated
   */
  public AuthEnvelopedDataOutputStream(OutputStream out, AlgorithmID algorithm, int keySize) {
    this(ObjectID.cms_data, out, algorithm, keySize);
  }

  private void ensureOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }

  @SuppressWarnings({ "unchecked", "deprecation" })
  private void writeHeader() throws IOException {
    byte[] authData = null;
    AlgorithmParameterSpec parameterSpec = null;
    boolean hasAuthenticatedAttributes = false;
    
    // The header is written only once, triggered by the first write(), flush() or close().
    if (headerWritten) {
      return;
    }
    
    try {
      // 0x30 0x80 opens a SEQUENCE with indefinite length, since the total length is unknown while
      // streaming. The 0x00 0x00 in close() ends it.
      byte[] sequenceHeader = new byte[]{0x30,(byte)0x80};
      out.write(sequenceHeader);
      // The version field is never changed in this class, so 0 is written.
      out.write(DerCoder.encode(new INTEGER(version)));
      
      // originatorInfo is the optional [0] field and is left out when empty.
      if (originatorInfo != null && !originatorInfo.isEmpty()) {
        CON_SPEC originator = new CON_SPEC(0, originatorInfo.toASN1Object(), true);
        out.write(DerCoder.encode(originator));
      }
      
      try {
        hasAuthenticatedAttributes = (authenticatedAttributes != null && authenticatedAttributes.size() > 0);
         if (hasAuthenticatedAttributes || inputLength >= 0) {
          // authenticated attributes or a known input length have to be
          // part of the cipher parameters before any content is encrypted
          if (hasAuthenticatedAttributes) {
            // the encoded attributes are the additional authenticated data
            authData = DerCoder.encode(authenticatedAttributes.toAsn1SET(true));
            encryptor.setAdditionalAuthData(authData);
          }
          // Without attributes or a known input length, parameterSpec stays null.
          parameterSpec = AuthEnvelopedDataStream.createAlgorithmSpec(this.algorithm, authData, inputLength);
        }
        // The key and cipher parameters are fixed here, before any content is encrypted.
        // Authenticated attributes and input length must therefore be set before the first write()
        // or flush().
        SecretKey contentEncryptionKey = encryptor.generateContentKey(this.algorithm, this.keySize, parameterSpec);
        // set the content encryption key
        for(Enumeration en = recipientInfos.elements(); en.hasMoreElements();) {
          RecipientInfo ri = (RecipientInfo)en.nextElement();
          // Only recipients that have no encrypted key yet get this content key. Recipients added
          // after the header was written are neither given the key nor written out.
          if (ri.getEncryptedKey(null) == null) {
            ri.encryptKey(contentEncryptionKey);
          }
        }
      } catch (CMSException ex) {
        // A CMSException is rethrown unchanged so it is not wrapped twice. Everything else becomes
        // a CMSException, and all of them become an IOException below.
        throw ex;
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSException("Cannot setup cipher for encryption: " + ex.toString());
      } catch (Exception ex) { // other init exception (e.g. creating cipher)
        throw new CMSException(ex.toString());
      }
      
      // Written after key encryption, because each RecipientInfo encoding includes its encrypted
      // key.
      out.write(DerCoder.encode(RecipientInfo.createRecipientInfos(recipientInfos)));
      
      // Set only once the whole header has been written.
      headerWritten = true;
    } catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Add a recipient for this AuthEnvelopedData
   * @param ri the RecipientInfo to add for this AuthEnvelopedData
   */
  public void addRecipientInfo(RecipientInfo ri) {
    // A RecipientInfo that has its own provider keeps it; only a missing one is filled in.
    if (ri.getSecurityProvider() == null) {
      ri.setSecurityProvider(this.securityProvider);
    }
    this.recipientInfos.addElement(ri);
  }
  
  /**
   * Closes this output stream and releases any system resources
   * associated with this stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  @Override
  public void close() throws IOException {
    // closed is set before any output, so a second close() does nothing, even if this one fails.
    if (closed) {
      return;
    }
    closed = true;
    SET attrs = null;
    
    // Writing the header here means a stream with no data written still yields a complete
    // structure.
    writeHeader();
    
    // finish the encrypted content
    encryptor.close();
    
    // Field order follows the ASN.1: the [1] authenticated attributes come after the encrypted
    // content and before authMac. They use the same SET encoding as the AAD in writeHeader().
    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
      try {
        attrs = authenticatedAttributes.toAsn1SET(true);
        CON_SPEC authenticated = new CON_SPEC(1, attrs, true);
        out.write(DerCoder.encode(authenticated));
      } catch (CodingException cde) {
        throw new IOException("Error encoding authenticated attributes: " + cde.toString());
      }
    }
    // The MAC can only be read after encryptor.close() has finished the content. A MAC already
    // held in the field is kept.
    if (mac == null) {
      mac = encryptor.getMac();
    }
    
    // This local shadows the byte array field, which is why this.mac is used below.
    OCTET_STRING mac = null;
    if (this.mac != null) {
      mac = new OCTET_STRING(this.mac);
    } else {
      // Without a MAC an empty OCTET STRING is written, so the authMac field is always present.
      mac = new OCTET_STRING(new byte[0]);
    }
    
    out.write(DerCoder.encode(mac));
    
    // unAuthenticatedAttributes is the [2] field and comes after the MAC.
    if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
      try {
        attrs = unauthenticatedAttributes.toAsn1SET(true);
        CON_SPEC unauthenticated = new CON_SPEC(2, attrs, true);
        out.write(DerCoder.encode(unauthenticated));
      } catch (CodingException cde) {
        throw new IOException("Error encoding unauthenticated attributes: " + cde.toString());
      }
    }
    
    // close main structure
    byte[] sequenceEnd = new byte[]{(byte)0x00,(byte)0x00};
    out.write(sequenceEnd);
    // The target stream is closed only if passThroughClose is true, which is the default.
    if (passThroughClose) {
      out.close();
    }
  }

  /**
   * Flushes this output stream and forces any buffered output bytes
   * to be written out.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  @Override
  public void flush() throws IOException {
    ensureOpen();
    // flush() also writes the header, which fixes key and parameters from then on.
    writeHeader();
    encryptor.flush();
  }

  /**
   * @return the configured SecurityProvider
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Get the version of the AuthEnvelopedData
   * @return the version of the AuthEnvelopedData
   */
  public int getVersion() {
    return version;
  } 

  /**
   * Tell whether or not this stream will pass the closing on to its underling stream
   * @return true if the closing is passed to the underlying stream
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }
  
  /**
   * Set the authenticated attributes for this AuthEnvelopedData<br/>
   * Note that this attribute must be set before writing the first data to the stream.
   * @param attributes the attributes to authenticate
   */
  public void setAuthenticatedAttributes(Attribute[] attributes) {
    this.authenticatedAttributes = (attributes == null) ? null : new AttributeSet(attributes);
  }
  
  /**
   * Set the length of the data to be written to this stream<br/>
   * This method must be called before writing the first data to the stream.
   * @param length the length of the data to be written to the stream in bytes
   */
  public void setInputLength(long length) {
    // 0 is a valid length; only negative values are rejected.
    if (length < 0) {
      throw new IllegalArgumentException("Data input Length must not be negative");
    }
    this.inputLength = length;
  }
      
  /**
   * Set the passThroughClose switch: Controls whether close() closes the underlying stream
   * @param passClose - true if close() closes the underlying stream
   */
  public void setPassThroughClose(boolean passClose) {
    this.passThroughClose = passClose;
  }

  /**
   * Set the <code>RecipientInfo</code>s for this AuthEnvelopedData, replacing previously added 
   * <code>RecipientInfo</code>s.
   *
   * @param recipients array of RecipientInfo
   */
  public void setRecipientInfos(RecipientInfo[] recipients) {
    // The old entries are removed first, so a null array throws NullPointerException after the
    // list has already been emptied.
    recipientInfos.removeAllElements();
    for (int i=0; i<recipients.length; i++) {
      addRecipientInfo(recipients[i]);
    }
  }
  
  /**
   * Set the unauthenticated attributes for this AuthEnvelopedData
   * @param attributes the unauthenticated attributes
   */
  public void setUnauthenticatedAttributes(Attribute[] attributes) {
    this.unauthenticatedAttributes = (attributes == null) ? null : new AttributeSet(attributes);
  }
  
  /**
   * @param originatorInfo the OriginatorInfo to set
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
  }
  
  /**
   * Set the SecurityProvider for this stream and its encryptor<br/>
   * This provider will also be set for all recipient infos of this AuthEnvelopedData
   * where no SecurityProvider is set explicitly
   * @param provider the SecurityProvider to set
   */
  public void setSecurityProvider(SecurityProvider provider) {
    securityProvider = provider;
    if (this.recipientInfos != null) {
      // The list is copied to an array before iterating.
      Object[] riArrays = Util.toArray(this.recipientInfos);    
      for (int i=0; i < riArrays.length; i++) {
        RecipientInfo ri = (RecipientInfo)riArrays[i];
        if (ri.getSecurityProvider() == null) {
          ri.setSecurityProvider(this.securityProvider);
        }
      }
    }
    // Only a missing encryptor provider is replaced. A provider given at construction is kept,
    // even when it was null and has since been set.
    if (encryptor != null && encryptor.getSecurityProvider() == null) { 
      encryptor.setSecurityProvider(provider);
    }
  }
  
  @Override
  public String toString() {
    return toString(false);
  }
  
  @SuppressWarnings("rawtypes")
  public String toString(boolean decode) {
    StringBuffer out = new StringBuffer();
    out.append("Version: " + version + "\n");
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      out.append("originatorInfo: " + originatorInfo + "\n");
    }
    if (decode) {
      for (int i=0; i<recipientInfos.size(); i++) {
        out.append("RecipientInfo " + (i+1) + ": {\n");
        Utils.printIndented(((RecipientInfo)recipientInfos.elementAt(i)).toString(), true, out);
        out.append("\n}\n");
      }
    } else {
      out.append("RecipientInfos: " + recipientInfos.size() + "\n");
    }
    // print contentInfo
    out.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptor.toString(), true, out);
    out.append("\n}");
    // auth attributes
    out.append("\n}");
    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
      out.append("\nAuthenticated attributes: {\n");
      Utils.printIndented(authenticatedAttributes.toString(), false, out);
      out.append("\n}");
    }
    
    // mac
    out.append("Mac: ");
    if (mac != null) {
      out.append(mac.length + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");
    }
    
    // unauth attributes
    if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
      out.append("\nUnauthenticated attributes: {\n");
      Utils.printIndented(unauthenticatedAttributes.toString(), false, out);
      out.append("\n}");
    }
   
    return out.toString();
  }
  
  /**
   * Writes the specified byte to this output stream. The general
   * contract for <code>write</code> is that one byte is written
   * to the output stream. The byte to be written is the eight
   * low-order bits of the argument <code>b</code>. The 24
   * high-order bits of <code>b</code> are ignored.
   *
   * @param      b   the <code>byte</code>.
   * @exception  IOException  if an I/O error occurs. In particular,
   *             an <code>IOException</code> may be thrown if the
   *             output stream has been closed.
   */
  @Override
  public void write(int b) throws IOException {
    ensureOpen();
    // Only the low 8 bits are kept. The single byte goes through the array write so the header
    // logic stays in one place.
    write(new byte[]{(byte)(b & 0xFF)}, 0, 1);
  }

  /**
   * Writes <code>b.length</code> bytes from the specified byte array
   * to this output stream. The general contract for <code>write(b)</code>
   * is that it has exactly the same effect as the call
   * <code>write(b, 0, b.length)</code>.
   *
   * @param      b   the data.
   * @exception  IOException  if an I/O error occurs.
   * @see        java.io.OutputStream#write(byte[], int, int)
   */
  @Override
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array
   * starting at offset <code>off</code> to this output stream.
   * The general contract for <code>write(b, off, len)</code> is that
   * some of the bytes in the array <code>b</code> are written to the
   * output stream in order; element <code>b[off]</code> is the first
   * byte written and <code>b[off+len-1]</code> is the last byte written
   * by this operation.
   *
   * @param      b   the data.
   * @param      off   the start offset in the data.
   * @param      len   the number of bytes to write.
   * @exception  IOException  if an I/O error occurs.
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    ensureOpen();
    // The header must precede the first content byte, so key and cipher parameters are fixed by
    // the first write.
    writeHeader();
    encryptor.write(b, off, len);
  }
  
}
