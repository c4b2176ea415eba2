package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class implements the ESS Receipt structure:
 *   <pre>
 * 
 *       Receipt ::= SEQUENCE {
 *  	  version  INTEGER { v1(1) },
 *  	  contentType  ContentType,
 *  	  signedContentIdentifier ContentIdentifier,
 *  	  originatorSignatureValue OCTET STRING }
 * 
 *   </pre>
 * This class implements the Receipt structure, the content type for signed
 * receipts. The Receipt structure is digitally signed when creating a signed
 * receipt.
 *
 */
public class Receipt implements Content {

  /**
   * Debug flag
   */
  static private boolean debug = false;
  static {
    // The flag ends up true only when the global CMS debug mode is on and the local flag is also
    // true, so it stays false as written.
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * Object ID for Receipt content type.
   */
  public static final ObjectID oid = ObjectID.receipt;
  
  /**
   * The version number of this Receipt.
   */
  private int version;

  /**
   * The MSG content identifier of the signed content for which this receipt was 
   * created.
   */
  private ContentIdentifier signedContentIdentifier;

  /**
   * The content type of the signed content for which this receipt was created.
   */
  private ObjectID receiptContentType;
  
  /**
   * The signature value from the origninators signer info digitally
   * signed with this receipt. 
   */
  private byte[] originatorSignatureValue;

  /**
   * Constructor. Creates an unintialized Receipt.
   */
  public Receipt() {
    // Version v1 (1) is the only value the Receipt syntax defines, so every new receipt starts
    // with it.
    this.version = 1;
  }

  /**
   * Constructor.
   */
  public Receipt(ASN1Object asn1) throws CMSParsingException {
    this();
    // Runs after this(), so a version read from the encoding replaces the default 1.
    decode(asn1);
  }

  /**
   * Constructs a new Receipt with the specified arguments.
   * 
   * @param contentType Content type of this Receipt (namely contentType of signed content).
   * @param signedContentIdentifer Content identifier of signed content.
   * @param originatorSignatureValue Signature value of SignedData structure containing the ReceiptRequest
   */  
  public Receipt(ObjectID contentType, ContentIdentifier signedContentIdentifer, byte[] originatorSignatureValue) {
    this();
    if (contentType == null)
      throw new IllegalArgumentException("Cannot create Receipt. Missing content type!");
    if (signedContentIdentifer == null)
      throw new IllegalArgumentException("Cannot create Receipt. Missing signed content identifier!");
    if (signedContentIdentifer == null)
      throw new IllegalArgumentException("Cannot create Receipt. Missing originator signature value!");
    this.receiptContentType = contentType;
    this.signedContentIdentifier = signedContentIdentifer;
    // The array is stored as given, not copied, so later changes by the caller change the encoded
    // receipt.
    this.originatorSignatureValue = originatorSignatureValue;
  }
    
  /**
   * Constructor.
   */
  public Receipt(SignerInfo si) 
       throws ESSException, CloneNotSupportedException {
    this();
    
    final String prefix = "Cannot create Receipt. ";
    
    Attribute contentType = si.getSignedAttribute(ObjectID.contentType);
    if (contentType==null) throw new ESSException(prefix + "SignerInfo does not contain contentType attribute!");
    // Only the first value of the contentType attribute is used as the receipt's content type.
    this.receiptContentType = (ObjectID)contentType.getValue()[0];

    try {
      AttributeValue attr = si.getSignedAttributeValue(ReceiptRequest.oid);
      if (attr==null) throw new ESSException(prefix + "SignerInfo does not contain ReceiptRequest attribute!");
      // An attribute value that arrives as UnknownAttributeValue is parsed again from its ASN.1
      // form, so the cast to ReceiptRequest below holds in both cases.
      if (attr instanceof UnknownAttributeValue)
        attr = new ReceiptRequest(attr.toASN1Object());
      this.signedContentIdentifier = ((ReceiptRequest)attr).getSignedContentIdentifier();            
    }
    catch (CMSException e) {
      throw new ESSException(prefix + "Error reading ReceiptRequest attribute from SignerInfo: " + e.toString());
    } 
    catch (CodingException e) {
      throw new ESSException(prefix + "Error reading ReceiptRequest attribute from SignerInfo: " + e.toString());
    }

    if (si.getSignatureValue()==null) throw new ESSException(prefix + "No signature value in SignerInfo!");

    // Cloned so that this receipt does not share its signature bytes with the SignerInfo.
    this.originatorSignatureValue = si.getSignatureValue().clone(); 
  }
  
  /**
   * Constructor.
   */
  public Receipt(InputStream in) throws CMSParsingException {
    // Does not call this(), so the version comes only from the decoded data.
    decode(in);
  }
  
  /**
   * Parses the given ASN.1 object and constructs the corresponding Receipt object.
   * 
   * @param asn1 The ASN.1 object containing the Receipt object to be constructed.
   * @exception CMSParsingException If an invalid Receipt was detected.
   */
  public void decode(ASN1Object asn1) throws CMSParsingException {
    try {
      // Components are read by position in SEQUENCE order: version, contentType,
      // signedContentIdentifier, originatorSignatureValue. intValue keeps only the low 32 bits of
      // a larger INTEGER.
      this.version = ((BigInteger)asn1.getComponentAt(0).getValue()).intValue();
      this.receiptContentType = (ObjectID)asn1.getComponentAt(1);
      this.signedContentIdentifier = new ContentIdentifier(asn1.getComponentAt(2));
      this.originatorSignatureValue = (byte[])asn1.getComponentAt(3).getValue();      
    }
    catch (CodingException e) {
      throw new CMSParsingException("Error parsing ASN.1 Receipt: " + e.toString());
    }
  }
  
  /**
   * @see iaik.cms.Content#decode(InputStream)
   */  
  public void decode(InputStream in) throws CMSParsingException {
    try {
      decode(DerCoder.decode(in));
    }
    catch (CodingException | IOException e) {
      throw new CMSParsingException("Error decoding Receipt: " + e.toString());      
    }
  }

  /**
   * Compares this Receipt object with the given object.
   * 
   * @param o Another Receipt object for comparison.
   * @return <code>true</code> if this Receipt object
   *         equals to that one.
   */
  public boolean equals(Object o) {
    if (this==o) return true;
    if (!(o instanceof Receipt)) return false;
    Receipt other = (Receipt)o;
    // A null field equals only a null field. The signature values are compared byte by byte, not
    // by array identity.
    return (this.version == other.version &&
            ((this.receiptContentType==null && other.receiptContentType==null) || (this.receiptContentType!=null && other.receiptContentType!=null && this.receiptContentType.equals(other.receiptContentType))) &&
            ((this.signedContentIdentifier==null && other.signedContentIdentifier==null) || (this.signedContentIdentifier!=null && other.signedContentIdentifier!=null && this.signedContentIdentifier.equals(other.signedContentIdentifier))) &&
            ((this.originatorSignatureValue==null && other.originatorSignatureValue==null) || (this.originatorSignatureValue!=null && other.originatorSignatureValue!=null && CryptoUtils.equalsBlock(this.originatorSignatureValue, other.originatorSignatureValue))));
  }

  /**
   * Returns the block size of this Receipt (which is <code>-1</code>).
   *
   * @return The block size of this Receipt (which is <code>-1</code>).
   */
  public int getBlockSize() {
    // A receipt has no block size, which is why setBlockSize ignores its argument.
    return -1;
  }

  /**
   * Returns the type of this Receipt.
   *
   * @return The type of this Receipt.
   */
  public ObjectID getContentType() {
    return oid;
  }

  /**
   * Encodes the receipt to a byte array.
   * 
   * @return A byte array containing the DER encoded receipt.
   */
  public byte[] getEncoded() {
    return DerCoder.encode(toASN1Object());
  }
  
  /**
   * Returns the originatorSignatureValue.
   * @return byte[]
   */
  public byte[] getOriginatorSignatureValue() {
    return originatorSignatureValue;
  }

  /**
   * Returns the receipt's content type.
   * 
   * @return ObjectID
   */
  public ObjectID getReceiptContentType() {
    return receiptContentType;
  }

  /**
   * Always returns <code>null</code>.
   *
   * @return Always returns <code>null</code>.
   */
  public SecurityProvider getSecurityProvider() {
    return null;
  }

  /**
   * Returns the signedContentIdentifier.
   * @return ContentIdentifier
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }

  /**
   * Returns the version of this Receipt.
   *
   * @return The version of this Receipt.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Computes the hash code of this object.
   * @return The hash code of this object being build from the hash code 
   *   of the contentIdentifier.
   */
  public int hashCode() {
    // Uses only the content identifier, so it needs signedContentIdentifier to be set. Equal
    // receipts have equal identifiers.
    return signedContentIdentifier.hashCode();
  }  

  /**
   * For compatibility reasons. Does nothing (since the block size is <code>-1</code>
   * for receipts).
   *
   * @param blockSize Ignored.
   */
  public void setBlockSize(int blockSize) {
  }

  /**
   * Always does nothing.
   *
   * @param provider Ignored.
   */
  public void setSecurityProvider(SecurityProvider provider) {
  }
  
  /**
   * Return this Receipt object as ASN.1 object.
   *
   * @return This Receipt object in ASN.1 its representation. 
   */
  public ASN1Object toASN1Object() {
    ConstructedType asn1 = new SEQUENCE();
    // Version ::= INTEGER { v1(1) }. No default specified.
    asn1.addComponent(new INTEGER(version));
    // The content type is written as the bare OID.
    asn1.addComponent(receiptContentType);
    // All four fields must be set before encoding. A null identifier fails here.
    asn1.addComponent(signedContentIdentifier.toASN1Object());
    asn1.addComponent(new OCTET_STRING(originatorSignatureValue));
    return (ASN1Object)asn1;    
  }

  /**
   * Return this Receipt object in human readable form.
   * 
   * @return This Receipt object in human readable form.
   */
  public String toString() {
    StringBuffer res = new StringBuffer();
    res.append("version: " + version + "\n");
    res.append("contentType: " + receiptContentType.getName() + "\n");
    res.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    res.append("originatorSignatureValue: " + Util.toString(originatorSignatureValue));
    return res.toString();
  }

  /**
   * Return this Receipt object in human readable form.
   * 
   * @return This Receipt object in human readable form.
   */
  public String toString(boolean depth) {
    // The depth flag is ignored and gives the same text as toString().
    return toString();
  }  

  /**
   * Write this Receipt object to the given output stream.
   * 
   * @param out The output stream to write this Receipt object to.
   */
  public void writeTo(OutputStream out) throws IOException {
    DerCoder.encodeTo(toASN1Object(), out);
  }
      
}
