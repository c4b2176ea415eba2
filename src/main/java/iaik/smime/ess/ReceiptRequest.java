package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.DebugCMS;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;

/**
 * This class implements the ESS ReceiptRequest structure: 
 *   <pre>
 *
 *       ReceiptRequest ::= SEQUENCE {
 *              signedContentIdentifier ContentIdentifier,
 *              receiptsFrom ReceiptsFrom,
 *              receiptsTo SEQUENCE SIZE (1..ub-receiptsTo) OF GeneralNames }
 *
 *       ub-receiptsTo INTEGER ::= 16
 *       
 *   </pre>
 * This class implements the ReceiptRequest structure, a SignedData 
 * signed attribute containing the signer's receipt request. 
 * 
 */
public class ReceiptRequest extends ESSAttributeValue {
  
  /** Maximum number of receiptsTo entries */
  public static final int UP_RECEIPTS_TO = 16;

  /** Cached GeneralNames class. */
  static Class generalNamesClass;
  
  /**
   * Debug flag
   */
  static private boolean debug = false;
  static {
    // The flag ends up true only when the global CMS debug mode and the local flag are both on.
    debug = DebugCMS.getDebugMode() && debug;
  }
  
  /**
   * Object ID for ReceiptRequest signed attribute type.
   */
  public static final ObjectID oid = ObjectID.receiptRequest;
  
  /** Cached ReceiptRequest class. */
  static Class receiptRequestClass;
  
  /**
   * The content identifier of the signed content.
   */
  private ContentIdentifier signedContentIdentifier;

  /**
   * From whom receipts are requested.
   */
  private ReceiptsFrom receiptsFrom;

  /**
   * Names to which receipts should be sent. 
   */
  private GeneralNames[] receiptsTo;


  
  static {
    // Registers this class for the receiptRequest attribute type, so values of that type can be
    // created as ReceiptRequest. Receipt still handles the UnknownAttributeValue case.
    Class c = (receiptRequestClass != null) ? 
      receiptRequestClass : classForName("iaik.smime.ess.ReceiptRequest");
    receiptRequestClass = c;
    Attribute.register(ObjectID.receiptRequest, c);
  }

  /**
   * Constructor. Creates an unintialized ReceiptRequest.
   */
  public ReceiptRequest() {
  }

  /**
   * Constructor.
   */
  public ReceiptRequest(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }

  /**
   * Creates a ReceiptRequest signed attribute from the given parameters.
   * 
   * @param signedContentIdentifier Content identifier of signed content.
   * @param from From whom receipts are requested.
   * @param to Names to which receipts are sent.
   */
  public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom from, GeneralNames[] to) {
    this();
    if (signedContentIdentifier==null) throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing signed content identifier!");
    if (from==null) throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing reciptsFrom!");
    // receiptsTo must hold 1 to 16 entries, matching ub-receiptsTo. The same bounds apply when
    // decoding and encoding.
    if (to==null || to.length==0) throw new IllegalArgumentException("Cannot create ReceiptRequest. Empty reciptsTo list!");
    if (to.length>UP_RECEIPTS_TO) throw new IllegalArgumentException("Cannot create ReceiptRequest. Too many entries in reciptsTo list!");
    this.signedContentIdentifier = signedContentIdentifier;
    this.receiptsFrom = from;
    // The array is stored as given, not copied.
    this.receiptsTo = to;
  }
  
  /**
   * Creates a ReceiptRequest signed attribute from the given parameters.
   * The addresses are converted to GeneralNames and stored in rfc822Name
   * entries.  
   * 
   * @param signedContentIdentifier Content identifier of signed content.
   * @param from From whom receipts are requested.
   * @param to List of email addresses where the receipts should be sent to.
   */
  public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom from, String[] to) {
    this();
    if (signedContentIdentifier==null) throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing signed content identifier!");
    if (from==null) throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing reciptsFrom!");
    if (to==null || to.length==0) throw new IllegalArgumentException("Cannot create ReceiptRequest. Empty reciptsTo list!");
    if (to.length>UP_RECEIPTS_TO) throw new IllegalArgumentException("Cannot create ReceiptRequest. Too many entries in reciptsTo list!");
    this.signedContentIdentifier = signedContentIdentifier;
    this.receiptsFrom = from;

    receiptsTo = new GeneralNames[to.length];
    // Every address must contain "@", and one bad entry fails the whole constructor. Each address
    // becomes its own GeneralNames with a single rfc822Name.
    for (int i=0; i<to.length; i++)
      if (to[i].indexOf("@")!=-1)
        receiptsTo[i] = new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil.parseAddress(to[i])));
      else 
        throw new IllegalArgumentException("Invalid rfc822 email address: "+to[i]);  
    
  }

  /** 
   * Loads the class with the given name.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e) {
      // A missing class is reported as an Error, because the named classes are needed for parsing.
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Parses the given ASN.1 object and constructs the corresponding ReceiptRequest object.
   * @param asn1 The ASN.1 object containing the encoding of this ReceiptRequest.
   * @exception CodingException If an invalid encoding is detected.
   */
  public void decode(ASN1Object asn1) throws CodingException {

    ASN asnType = asn1.getAsnType();
    if (! asnType.equals(ASN.SEQUENCE))
      throw new CodingException("Invalid ReceiptRequest encoding: " + asnType +
        ". Expected SEQUENCE!");

    int n = asn1.countComponents();
    // Exactly three components are required, because none of the fields is optional.
    if (n != 3)
      throw new CodingException(
        "Invalid ReceiptRequest encoding. Invalid number of components: " + n);
        
    // decode signedContentIdentifier
    signedContentIdentifier = new ContentIdentifier(asn1.getComponentAt(0));
    if (signedContentIdentifier==null) throw new CodingException("Missing signed content identifier!");
    
    // decode receiptsFrom
    receiptsFrom = new ReceiptsFrom(asn1.getComponentAt(1));
    if (receiptsFrom==null) throw new CodingException("Missing receiptsFrom!");
    
    // decode receiptsTo list
    Class c = (generalNamesClass != null) ? 
      generalNamesClass : classForName("iaik.asn1.structures.GeneralNames");
    generalNamesClass = c;
    receiptsTo = (GeneralNames [])ASN.parseSequenceOf(asn1.getComponentAt(2), c);
    if (receiptsTo==null || receiptsTo.length==0) throw new CodingException("Empty reciptsTo list!");
    // These are the same 1 to 16 bounds the constructors enforce.
    if (receiptsTo.length>UP_RECEIPTS_TO) throw new CodingException("Too many entries in reciptsTo list!");
  }

  /**
   * Compares this ReceiptRequest object with the given object.
   * 
   * @param other Another ReceiptRequest object for comparison.
   * @return <code>true</code> if this ReceiptRequest object
   *         equals to that one, <code>false</code> for all other objects.
   */
  public boolean equals(Object other) {
    
    if (this==other) return true;
    
    if (!(other instanceof ReceiptRequest)) return false;
    
    ReceiptRequest that = (ReceiptRequest)other;
    
    // Equality is decided on the DER encodings, so the order of the receiptsTo entries matters.
    try {  
      byte[] thisBytes = DerCoder.encode(this.toASN1Object()); 
      byte[] thatBytes = DerCoder.encode(that.toASN1Object());
      return CryptoUtils.equalsBlock(thisBytes, thatBytes);
    }
    catch (Exception e) {
      // toASN1Object throws an undeclared CodingException for incomplete requests
      if (e instanceof CodingException) return false;
      // Exceptions other than CodingException propagate unchanged.
      throw rethrow(e);
    }
    
  }
  
  /**
   * Returns the object id of this signed attribute value.
   * @return ReceiptRequest.oid.
   */
  public ObjectID getAttributeType() {
    return oid;
  }  

  /**
   * Returns from whom receipts are requested by the signer of the ReceiptRequest attribute.
   * @return The ReceiptsFrom value.
   */
  public ReceiptsFrom getReceiptsFrom() {
    return receiptsFrom;
  }

  /**
   * Returns the list of GeneralNames to which receipts should be sent.
   * @return The list of GeneralNames to which receipts should be sent.
   */
  public GeneralNames[] getReceiptsTo() {
    return receiptsTo;
  }

  /**
   * Returns the list of email addresses as stored in rfc822Name GeneralNames 
   * to which receipts should be sent.
   * @return The list of email addresses to which receipts should be sent.
   */
  public String[] getReceiptsToAddresses() {
    return ESSUtil.getMailAddresses(receiptsTo);
  }

  /**
   * Returns the contentIdentifier.
   * @return ContentIdentifier
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }
  
  /**
   * Computes the hash code of this object.
   * @return The hash code of this object being build from the hash code 
   *   of the contentIdentifier.
   */
  public int hashCode() {
    // Uses only the content identifier, so it needs signedContentIdentifier to be set.
    return signedContentIdentifier.hashCode();
  }  

  /**
   * Return this ReceiptRequest object as ASN.1 type.
   *
   * @return  This ReceiptRequest object in ASN.1 its representation.
   * @throws CodingException If not all mandatory values have been set
   *  (thrown without being declared).
   */
  public ASN1Object toASN1Object() {
    try {
      // The CodingExceptions thrown here leave through rethrow, so callers see an exception this
      // method does not declare.
      if (signedContentIdentifier==null) throw new CodingException("Missing signed content identifier!");
      if (receiptsFrom==null) throw new CodingException("Missing receiptsFrom!");
      if (receiptsTo==null || receiptsTo.length==0) throw new CodingException("Empty reciptsTo list!");
      if (receiptsTo.length>UP_RECEIPTS_TO) throw new CodingException("Too many entries in reciptsTo list!");

      ConstructedType asn1 = new SEQUENCE();

      // The components are added in the SEQUENCE order that decode reads by position.
      asn1.addComponent(signedContentIdentifier.toASN1Object());
      asn1.addComponent(receiptsFrom.toASN1Object());
      asn1.addComponent(ASN.createSequenceOf(receiptsTo));

      return (ASN1Object)asn1;    
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }


  /**
   * Return this ReceiptRequest object in human readable form.
   * 
   * @return This ReceiptRequest object in human readable form.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Return this ReceiptRequest object in human readable form.
   * 
   * @param withDetails Whether to create a detailed or shortened string.
   *  If <code>false</code>, only the signedContentIdentifier and the number
   *  of receiptsTo is printed. If <code>true</code>, the detailed request
   *  list is printed.
   * @return This ReceiptRequest object in human readable form.
   */
  public String toString(boolean withDetails) {
    StringBuffer sb = new StringBuffer();
    sb.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    // Needs receiptsFrom to be set, while an empty receiptsTo is reported in the text instead.
    sb.append(receiptsFrom.toString(withDetails) + "\n");
    if (receiptsTo!=null && receiptsTo.length>0) {
      int n = receiptsTo.length;  
      sb.append("Receipts should be sent to "+n+(n==1 ? " user" : " users"));
      if (withDetails) {
        sb.append(":");
        for (int i=0; i<n; i++)
          sb.append("\nUser No " + (i+1) + ": " + receiptsTo[i]);
      }
    }
    else sb.append("Empty receiptsTo list");
    return sb.toString();
  }

  /**
   * Throws the given throwable without it having to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
  
}
