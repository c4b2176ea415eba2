package iaik.smime.ess.utils;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class stores the sender signature message digest value and the receipt content digest 
 * value and the Receipt content necessary to generate 
 * or validate signed Receipts (as the associated Signed Receipt Content and ESS Labels would
 * have to be recreated on Receipt processing when generatig Signed Receipts, 
 * or there is no ESS Layer (Receipt Content) available, when validating Signed Receipts.
 * <br>
 * A collection of digest values which can be used later for signed
 * Receipt creation or validation is available aswell in this class, 
 * which can be read from or written to streams with the 
 * {@link #initDigestStore initDigestStore} and {@link #writeDigestStore(OutputStream) 
 * writeDigestStore} methods.
 */
public class SenderAndReceiptContentDigest
{

  /** Debug mode */
  private static boolean debugMode = false;

  /**
   * The class flag starts out false, so this can only keep debug output off, whatever CMS debug
   * mode says.
   */
  static
  {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   *  Store of sender signerture message digest and signed Receipts contentDigest values. 
   */
  protected static Hashtable digestStore_ = new Hashtable(10);

  /**
   * Signed Receipt.
   */
  protected Receipt receipt_;

  /**
   * Digest value of sender signature attributes.
   */
  protected byte[] senderMessageDigest_;

  /**
   * Digest value of signed Receipt contetnt.
   */
  protected byte[] receiptContentDigest_;

  /**
   * Creates a new SenderAndReceiptContentDigest by parsing the given ASN.1 structure.
   * @param asn the ASN.1 structure to be parsed.
   * @exception CodingException if the given ASN.1 structure is not a valid encoding of this
   * type.
   */
  public SenderAndReceiptContentDigest(ASN1Object asn)
    throws CodingException
  {
    decode(asn);
  }

  /**
   * Creates a new SenderAndReceiptContentDigest by calculating the sender signature digest
   * and Receipt content digest from the given SignerInfo The SignerInfo must not be pre-parsed.
   * @param originatorSignerInfo the SignerInfo of the sender (this MUST NOT be pre-parsed!).
   * @exception ESSException if signature digest value can not be calculated, because of 
   * missing signed attributes in the originator SignerInfo
   * @exception CloneNotSupportedException if the texpected message content is not clonable.
   */
  public SenderAndReceiptContentDigest(SignerInfo originatorSignerInfo)
    throws ESSException, CloneNotSupportedException
  {
    // A null provider falls back to the default SecurityProvider in the delegated constructor.
    this(originatorSignerInfo, null, true);
  }

  /**
   * Creates a new SenderAndReceiptContentDigest by calculating the sender signature digest
   * and Receipt content digest from the given SignerInfo. The SignerInfo must not be pre-parsed
   * if parsed is set to <code>false</code>.
   * @param originatorSignerInfo the SignerInfo of the sender.
   * @param provider the SecurityProvider to be used for calculation of the digest value
   * (may be <code>null</code> if the default security provider is to be used).
   * @param parsed if <code>true</code>, the SignerInfo is assumed to be parsed.
   * @exception ESSException if signature digest value can not be calculated, because of 
   * missing signed attributes in the originator SignerInfo.
   * @exception CloneNotSupportedException if the texpected message content is not clonable.
   */
  public SenderAndReceiptContentDigest(
    SignerInfo originatorSignerInfo, SecurityProvider provider, boolean parsed)
    throws ESSException, CloneNotSupportedException
  {
    if (provider == null)
    {
      provider = SecurityProvider.getSecurityProvider();
    }

    // The Receipt is built first because its DER encoding is the input for the receipt content
    // digest below.
    receipt_ = new Receipt(originatorSignerInfo);

    Attribute[] attributes = originatorSignerInfo.getSignedAttributes();
    // Without signed attributes there is nothing to hash for the MsgSigDigest, so construction
    // fails rather than leaving the digest null.
    if (attributes == null)
    {
      throw new ESSException("Cannot calculate message signature digest value. "
        + "Missing signed attributes in originator SignerInfo!");
    }

    try
    {
      // The signed attributes are re-encoded as a DER SET OF and hashed with the signer's own
      // digest algorithm. The parsed flag tells createSetOf whether the attributes are already
      // parsed.
      byte[] encodedAttributes = DerCoder.encode(ASN.createSetOf(attributes, parsed));
      senderMessageDigest_ = provider.getHash(originatorSignerInfo.getDigestAlgorithm(),
        encodedAttributes);
    }
    catch (CodingException ce)
    {
      throw new ESSException(
        "Cannot calculate sender message signarture digest value; error encoding attributes "
        + ce.toString());
    }
    catch (NoSuchAlgorithmException nae)
    {
      throw new ESSException(
        "Cannot calculate sender message signarture digest value; hash algorithm not available: "
        + nae.toString());
    }

    // now calculate Receipt content digest value.
    try
    {
      // The same digest algorithm as the sender signature is used, so both stored digests come
      // from one algorithm.
      receiptContentDigest_ = provider.getHash(originatorSignerInfo.getDigestAlgorithm(),
        DerCoder.encode(receipt_.toASN1Object()));
    }
    catch (NoSuchAlgorithmException nae)
    {
      throw new ESSException(
        "Cannot calculate receipt content digest value: " + nae.toString());
    }
  }

  /**
   * Creates a new SenderAndReceiptContentDigest consisting of the given data.
   * @param receipt the signed Receipt.
   * @param senderMessageDigest the sender signature digest message value.
   * @param receiptContentDigest the signed Receipt content digest value.
   */
  public SenderAndReceiptContentDigest(
    Receipt receipt, byte[] senderMessageDigest, byte[] receiptContentDigest)
  {
    // All three values are required, because validation compares against both digests and the
    // store keys entries by the Receipt.
    if (receipt == null)
    {
      throw new IllegalArgumentException(
        "Cannot create SenderAndReceiptContentDigest. Missing receipt!");
    }
    if (senderMessageDigest == null)
    {
      throw new IllegalArgumentException(
        "Cannot create SenderAndReceiptContentDigest. Missing sender message digest!");
    }
    if (receiptContentDigest == null)
    {
      throw new IllegalArgumentException(
        "Cannot create SenderAndReceiptContentDigest. Missing receipt content digest!");
    }

    // The arrays are kept by reference, not copied, so later changes by the caller alter this
    // entry.
    receipt_ = receipt;
    senderMessageDigest_ = senderMessageDigest;
    receiptContentDigest_ = receiptContentDigest;
  }

  /**
   * Creates a new SenderAndReceiptContentDigest from the DER encoded data of the given
   * InputStream.
   * @param der the InputStream from which the DER encoded data of this 
   * SenderAndReceiptContentDigest is read.
   * @exception IOException if an error occurs reading from the InputStream.
   */
  public SenderAndReceiptContentDigest(InputStream der)
    throws IOException
  {
    decode(der);
  }

  /**
   * This method tries to verify the signer info with the information stored in this 
   * SenderAndReceiptContentDigest.
   * @param signerInfo the SignerInfo, of which the digest values are compared with the content of 
   * this SenderAndReceiptContentDigest.
   * @exception ESSException if the digest value in the MsgSigDigest attribute does not match 
   * to the sender signature message digest or if the digest value in the MessageDigest attribute 
   * does not match to the signed Receipt content digest.
   */
  private void validateSignerInfo(SignerInfo signerInfo)
    throws ESSException
  {
    try {
    MsgSigDigest msgSigDigest =
      (MsgSigDigest) signerInfo.getSignedAttributeValue(MsgSigDigest.oid);
    if (msgSigDigest == null)
    {
      throw new ESSException("Validation Error: No MsgSigDigest attribute in Receipt SignerInfo!");
    }
    // The MsgSigDigest check comes first, so a mismatch there is reported even if the content
    // digest also differs.
    if (!CryptoUtils.equalsBlock(senderMessageDigest_, msgSigDigest.getDigest()))
    {
      throw new ESSException("Validation Error: MsgSigDigest value does not match "
        + "to sender signature digest value!");
    }

    CMSMessageDigest msgDigest =
      (CMSMessageDigest) signerInfo.getSignedAttributeValue(CMSMessageDigest.oid);
    if (msgDigest == null)
    {
      throw new ESSException("Validation Error: No MessageDigest attribute in Receipt SignerInfo!");
    }
    // Compares the receipt's MessageDigest attribute with the stored digest of the DER encoded
    // Receipt computed at construction.
    if (!CryptoUtils.equalsBlock(receiptContentDigest_, msgDigest.getDigest()))
    {
      throw new ESSException("Validation Error: MessageDigest attribute value does not match "
        + "to receipt content digest value!");
    }
    } catch (CMSException ex) {
      // an attribute of the receipt signer info cannot be decoded
      throw new ESSException("Validation Error: " + ex.getMessage());
    }
  }

  /**
   * Checks if the given ReceiptContent is consistent with the content of this 
   * SenderAndReceiptContentDigest by comparing the content digest value (from the MessageDigest 
   * attribute's value in the SignerInfo of the given ReceiptContent) with the Receipt content 
   * digest value in this SenderAndReceiptContentDigest.
   * @param receiptContent the ReceiptContent to be validated.
   * @exception ESSException if the digest value in the MsgSigDigest attribute does not match to the
   * sender signature message digest or if the digest value in the MessageDigest attribute does not
   * match to the signed Receipt content digest.
   */
  private void validateContent(ReceiptContent receiptContent)
    throws ESSException
  {
    // assume one content signer info
    SignerInfo signerInfo = receiptContent.getSignerInfos()[0];
    // Only the first SignerInfo is checked, and any further signers are ignored. An empty
    // SignerInfo array ends in an ArrayIndexOutOfBoundsException.
    validateSignerInfo(signerInfo);
  }

  /**
   * Removes all stored digest values from the digest store.
   */
  public static void clearDigestStore()
  {
    digestStore_.clear();
  }

  /**
   * Returns all SenderAndReceiptContentDigest entries made by the caller since  last call of 
   * {@link #clearDigestStore() clearDigestStore}  or 
   * {@link #initDigestStore(InputStream) initDigestStore}.
   * @return all SenderAndReceiptContentDigest entries.
   */
  public static Enumeration getAllEntries()
  {
    // The enumeration runs over the live table, so stores or removals made while enumerating can
    // affect it.
    return digestStore_.elements();
  }

  /**
   * Returns the digest entry made for the receipt which holds the given parameters, or null, 
   * if no data is stored for this receipt so far.
   * @param receipt the key by which the data where stored.
   * @return the SenderAndReceiptContentDigest entry made for the receipt, or null, if no data 
   * is stored for this receipt so far.
   */
  public static SenderAndReceiptContentDigest getEntry(Receipt receipt)
  {
    // Returns null on a miss; validateReceiptContent turns that into an ESSException.
    return (SenderAndReceiptContentDigest) digestStore_.get(receipt);
  }

  /**
   * Reads a set of SenderAndDigestEntries from the given InputStream and overwrites the current
   * digest store with the information read.
   * @param inputStream the InputStream.
   * @exception IOException on IO errors.
   */
  public static void initDigestStore(InputStream inputStream)
    throws IOException
  {
    // The old store is dropped before reading. If decoding fails partway, the store keeps only the
    // entries read so far.
    digestStore_.clear();
    DerInputStream in;
    // An existing DerInputStream is reused so its read position is not lost behind a second
    // wrapper.
    if (inputStream instanceof DerInputStream)
    {
      in = (DerInputStream) inputStream;
    }
    else
    {
      in = new DerInputStream(inputStream);
    }
    in = in.readSequence();
    // A negative tag means the content of the enclosing sequence is exhausted. Each element is
    // decoded as one complete entry.
    while (in.nextTag() >= 0)
    {
      // An entry whose Receipt equals an earlier one replaces it, so duplicates in the stream keep
      // the last.
      storeEntry(new SenderAndReceiptContentDigest(in));
    }
    
    // The closing end-of-contents of the indefinite-length sequence is consumed only when the
    // provider version is 3.16 or higher.
    if (Utils.getIaikProviderVersion() >= 3.16)
    {
      // read the encapsulating EOC
      in.readEOC();
    }
  }

  /**
   * Removes the SenderAndReceiptContentDigest entry stored with this receipt and returns 
   * the data associated with the key out of the digest store or null, if no data is stored 
   * for this key so far.
   * @param receipt the Receipt.
   * @return the associated SenderAndReceiptContentDigest stored previously
   * with this receipt.
   */
  public static SenderAndReceiptContentDigest removeEntry(Receipt receipt)
  {
    return (SenderAndReceiptContentDigest) digestStore_.remove(receipt);
  }

  /**
   * Removes the entry stored under the key of the Receipt of the given
   * SenderAndReceiptContentDigest from the digest store.
   * @param senderAndReceiptContentDigest the SenderAndReceiptContentDigest whose Receipt
   * is used as key.
   * @return the SenderAndReceiptContentDigest stored under the key of the Receipt of the given 
   * SenderAndReceiptContentDigest, or null, if no data is stored under this key so far.
   */
  public static SenderAndReceiptContentDigest removeEntry(
    SenderAndReceiptContentDigest senderAndReceiptContentDigest)
  {
    // A null argument throws NullPointerException here.
    return (SenderAndReceiptContentDigest) digestStore_
      .remove(senderAndReceiptContentDigest.getReceipt());
  }

  /**
   * Stores the given SenderAndReceiptContentDigest under the Receipt from this 
   * SenderAndReceiptContentDigest. 
   * If there has been already an entry with this Receipt, the old data replaced 
   * by this call and is returned.
   * @param senderAndReceiptContentDigest the SenderAndReceiptContentDigest
   * @return the previously stored data or null, if there has been no prior data
   * for this SenderAndReceiptContentDigest.
   */
  public static SenderAndReceiptContentDigest storeEntry(
    SenderAndReceiptContentDigest senderAndReceiptContentDigest)
  {
    // Hashtable rejects null keys, so an entry whose Receipt is null throws NullPointerException.
    return (SenderAndReceiptContentDigest) digestStore_.put(senderAndReceiptContentDigest
      .getReceipt(), senderAndReceiptContentDigest);
  }

  /**
   * Checks if the given ReceiptContent is consistent with the content of a other 
   * SenderAndReceiptContentDigest. This method first searches, if there is a 
   * SenderAndReceiptContentDigest entry stored under the key of the Receipt in the
   * ReceiptContent. If so it validates the digest values of this SenderAndReceiptContentDigest
   * against the digest values stored under the MessageDigest and in the MsgSigDigest
   * attribute of the SignerInfo of the ReceiptContent. 
   * @param receiptContent the ReceiptContent to be validated.
   * @return if a stored SenderAndReceiptContentDigest belonging to this receipt exists, the 
   * associated SenderAndReceiptContentDigest is returned.
   * @exception ESSException if the digest value in the MsgSigDigest attribute does not match
   * to the stored sender signature digest value, or the digest value in the 
   * MessageDigest attribute in the signer info does not match, or no digest values are kept for 
   * this signed Receipt.
   */
  public static SenderAndReceiptContentDigest validateReceiptContent(ReceiptContent receiptContent)
    throws ESSException
  {
    SenderAndReceiptContentDigest senderAndReceiptContentDigest =
      getEntry(receiptContent.getReceipt());
    // A missing entry is an error here rather than a null return, so callers cannot mistake "never
    // stored" for "validated".
    if (senderAndReceiptContentDigest == null)
    {
      throw new ESSException(
          "Cannot validate ReceiptContent: No digest values kept for this Signed Receipt!");
    }
    senderAndReceiptContentDigest.validateContent(receiptContent);
    return senderAndReceiptContentDigest;
  }

  /**
   * Writes the current digest store to the given OutputStream.
   * @param out the OutputStream.
   * @exception IOException on IO errors.
   */
  public static void writeDigestStore(OutputStream out)
    throws IOException
  {
    // write Sequence without length
    out.write(48);
    // write(int) keeps only the low eight bits, so -128 emits 0x80, the indefinite-length marker
    // after the SEQUENCE tag 0x30. This lets entries be written one by one without knowing the
    // total length first.
    out.write(-128);
    // An empty store still yields a valid empty sequence: 30 80 00 00.
    if (!digestStore_.isEmpty())
    {
      Enumeration mapEntries = getAllEntries();
      while (mapEntries.hasMoreElements())
      {
        SenderAndReceiptContentDigest digestEntry =
          (SenderAndReceiptContentDigest) mapEntries.nextElement();
        // Each entry is written with a definite length, which initDigestStore reads back one
        // element at a time.
        out.write(DerCoder.encode(digestEntry.toASN1Object()));
      }
    }
    // write closing End-Of-Content (EOC)
    out.write(0);
    // The two zero bytes form the end-of-contents that closes the indefinite-length sequence.
    out.write(0);
  }

  /**
   * Decodes a SenderAndReceiptContentDigest from an ASN.1 structure.
   * @param asn the ASN.1 encoded SenderAndReceiptContentDigest.
   * @exception CodingException if the ASN.1 does not contain a valid SenderAndReceiptContentDigest
   * encoding.
   */
  public void decode(ASN1Object asn)
    throws CodingException
  {
    try
    {
      // The component order must stay in step with toASN1Object: Receipt, sender digest, receipt
      // content digest.
      receipt_ = new Receipt(asn.getComponentAt(0));
      senderMessageDigest_ = (byte[]) asn.getComponentAt(1).getValue();
      receiptContentDigest_ = (byte[]) asn.getComponentAt(2).getValue();
    }
    catch (CMSParsingException ccex)
    {
      // Wrapped so callers of decode only need to handle CodingException.
      throw new CodingException(ccex.toString());
    }
  }

  /**
   * Decodes a SenderAndReceiptContentDigest. from the given InputStream
   * @param der the BER encoded SenderAndReceiptContentDigest.
   * @exception IOException if the InputStream does not contain a valid 
   * SenderAndReceiptContentDigest encoding.
   */
  public void decode(InputStream der)
    throws IOException
  {
    try
    {
      // Reads exactly one encoded object from the stream. The position after it is where the next
      // entry starts.
      decode(DerCoder.decode(der));
    }
    catch (CodingException ex)
    {
      // Turns coding errors into IOException so the stream constructor reports a single exception
      // type.
      throw new IOException("Error decoding SenderAndReceiptContentDigest: " + ex.toString());
    }
  }

  /**
   * Get the Receipt from this SenderAndReceiptContentDigest.
   * @return the Receipt from this SenderAndReceiptContentDigest.
   */
  public Receipt getReceipt()
  {
    return receipt_;
  }

  /**
   * Returns the digest value of the signed Receipt content.
   * @return the digest value of the signed Receipt content.
   */
  public byte[] getReceiptContentDigest()
  {
    // The internal array is returned without copying, so modifying it alters the stored entry.
    return receiptContentDigest_;
  }

  /**
   * Returns the digest value of the sender signature message.
   * @return the digest value of the sender signature message.
   */
  public byte[] getSenderMessageDigest()
  {
    // The internal array is returned without copying, so modifying it alters the stored entry.
    return senderMessageDigest_;
  }

  /**
   * Returns the ASN.1 representation of this SenderAndReceiptContentDigest.
   * @return the ASN.1 representation of this SenderAndReceiptContentDigest.
   */
  public ASN1Object toASN1Object()
  {
    // The field order here defines the encoding that decode(ASN1Object) relies on.
    ConstructedType asn = new SEQUENCE();
    asn.addComponent(receipt_.toASN1Object());
    asn.addComponent(new OCTET_STRING(senderMessageDigest_));
    asn.addComponent(new OCTET_STRING(receiptContentDigest_));
    return asn;
  }

  @Override
  public String toString()
  {
    String output = "Receipt: " + receipt_ + "\n";
    output += "senderMessageDigest: " + Util.toString(senderMessageDigest_) + "\n";
    output += "receiptContentDigest: " + Util.toString(receiptContentDigest_);
    return output;
  }

  /**
   * Validates the signer info with the given ReceiptContent and the information stored 
   * in this SenderAndReceiptContentDigest.
   * @param receiptContent the ReceiptContent to be validate the SignerInfo of this 
   * SenderAndReceiptContentDigest with.
   * @exception ESSException if the Receipt of the given ReceiptContent does not match the
   * Receipt of this SenderAndReceiptContentDigest, or if the signer info in the given
   * ReceiptContent does not match the digest values in this SenderAndReceiptContentDigest.
   */
  public void validate(ReceiptContent receiptContent)
    throws ESSException
  {
    // The Receipt must match before the digests are checked, so digests kept for another message
    // never validate this one.
    if (!receipt_.equals(receiptContent.getReceipt()))
    {
      throw new ESSException("Validation error: Receipts do not match!");
    }
    validateContent(receiptContent);
  }

  /**
   * Writes the DER encoded representation of this SenderAndReceiptContentDigest to the given 
   * OutputStream.
   * @param out the OutputStream, to which the DER encoded data shall be written.
   * @exception IOException if an error occurs writing to the OutputStream.
   */
  public void writeTo(OutputStream out)
    throws IOException
  {
    // Writes the same structure as toASN1Object for a single entry, which is also how each entry
    // appears inside writeDigestStore's sequence.
    DerCoder.encodeTo(toASN1Object(), out);
  }
}
