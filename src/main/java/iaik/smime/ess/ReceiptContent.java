package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.ContentInfo;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeUtil;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * Class for creating/parsing signed receipts (type "application/pkcs7-mime" with
 * parameter <code>smime-type=signed-receipt</code>). Signed receipts are used to acknowledge 
 * (signed) by the recipients of a signed content to the sender of this content. This behaviour
 * is requested by including a ReceiptRequest attribute in the SignerInfo of a 
 * signed content. Signed receipts contain the "Receipt" content type.
 */
public class ReceiptContent implements CryptoContent {
  
  /**
   * Debug flag
   */
  static private boolean debug = false;
  static {
    // The flag ends up true only when the global CMS debug mode and the local flag are both on.
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * Enabled flag (initially <code>true</code>, not evaluated).
   */
  private boolean enabled = true;
  
  /**
   * The mime type of this SignedData object.
   */
  private ContentType contentType;

  /**
   * The security provider to be used.
   */
  private SecurityProvider securityProvider;

  /**
   * The receipt to be transferred in the signed receipt.
   */
  private Receipt receipt;
  
  /**
   * The signed data storing the receipt in its signer infos.
   */
  private SignedData signedData;
  
  /**
   * The MsgSigDigest attribute for putting in the signed receipt.
   */
  private MsgSigDigest msgSigDigest;

  /**
   * The data source used for creating this smime object out of a message.
   */
  private DataSource dataSource;


  /**
   * Creates a new ReceiptContent. This constructor is used for
   * createing new ReceiptContent objects. The content type of this
   * ReceiptContent object is set to
   * "application/pkcs7-mime; smime-type=signed-receipt".
   */
  ReceiptContent() {
    // The subtype follows the global SMimeParameters setting: "pkcs7-mime" when new content types
    // are enabled, otherwise "x-pkcs7-mime". Parsing accepts both.
    contentType = new ContentType("application",
      SMimeParameters.getNewContentTypes() ? "pkcs7-mime" : "x-pkcs7-mime",
      null);
    contentType.setParameter("smime-type", "signed-receipt");
  }
  
  /**
   * Creates a new ReceiptContent. This constructor is used for
   * createing new ReceiptContent objects. The default
   * security provider (see {@link SecurityProvider#getSecurityProvider})
   * is used.
   * 
   * @param signer The original signature of the signer to which this signed 
   *    ReceiptContent is a response.
   * @throws ESSException
   * @throws CloneNotSupportedException
   */
  public ReceiptContent(SignerInfo signer) throws ESSException, CloneNotSupportedException {
    this(signer, null);
  }

  /**
   * Creates a new ReceiptContent. This constructor is used for
   * createing new ReceiptContent objects. The specified
   * security provider is kept and is used for all crypto operations.
   * 
   * @param signer The original signature of the signer to which this signed 
   *    ReceiptContent is a response.
   * @throws ESSException
   * @throws CloneNotSupportedException
   */
  public ReceiptContent(SignerInfo signer, SecurityProvider provider) throws ESSException, CloneNotSupportedException {
    this();
    // When the provider is null, the default provider is looked up only when the digest below is
    // computed.
    this.securityProvider = provider; // NOTE: null allowed!
    
    // create receipt from signer info
    receipt = new Receipt(signer);

    // create signed data storing the receipt
    byte[] content = DerCoder.encode(receipt.toASN1Object());
    // The receipt is DER-encoded once here. Later changes to the Receipt object do not reach the
    // signed content.
    signedData = new SignedData(content, Receipt.oid, SignedData.IMPLICIT);
    
    try {
      SecurityProvider prov = securityProvider;
      if (prov==null)
        prov = SecurityProvider.getSecurityProvider();
    
      // compute signed attribute digest of original sigature
      Attribute[] signedAttributes = signer.getSignedAttributes();
      // MsgSigDigest is the digest of the original signed attributes, so without them there is
      // nothing to digest.
      if (signedAttributes==null || signedAttributes.length==0) throw new ESSException("Cannot create signed receipt. Missing signed attributes in original SignerInfo!");
      // The attributes are DER-encoded as a SET OF and hashed with the original signer's digest
      // algorithm, as ESS defines msgSigDigest.
      byte[] attrsBytes = DerCoder.encode(ASN.createSetOf(signedAttributes));
      byte[] hash = prov.getHash(signer.getDigestAlgorithm(), attrsBytes);
      msgSigDigest = new MsgSigDigest(hash);
    }
    catch (Exception e) {
      // Every failure, including the ESSException above, is wrapped again with its text in the
      // message.
      throw new ESSException("Error processing receipt: "+e.toString());
    }      
  }

  /**
   * Creates a new ReceiptContent with the specified receipt to be transfered in
   * the signed receipt.
   * 
   * @param receipt The Receipt to be transfered in the signed receipt.
   */
  public ReceiptContent(Receipt receipt) {
    this();
    this.receipt = receipt;
    
    // create signed data storing the receipt
    byte[] content = DerCoder.encode(this.receipt.toASN1Object());
    // As in the SignerInfo constructor, the receipt is encoded once. This path leaves msgSigDigest
    // null, so the standard attributes cannot be created later.
    signedData = new SignedData(content, Receipt.oid, SignedData.IMPLICIT);
  }

  /**
   * Creates a new ReceiptContent object from the data in the
   * given DataSource.
   *
   * @param ds The data source.
   * @exception IOException If no proper {@link ContentType} was found in the
   *         DataSource (thrown without being declared).
   */
  public ReceiptContent(DataSource ds) {
    this();
    try {
      try {
        // Kept so that writeTo can copy the received bytes unchanged until a setter modifies the
        // content.
        dataSource = ds;
        
        // verify type argument
        contentType = new ContentType(ds.getContentType());
        String smimeType = contentType.getParameter("smime-type");
        // smime-type must be present and equal to "signed-receipt", compared without regard to
        // case.
        if (smimeType==null || smimeType.equalsIgnoreCase("signed-receipt")==false)
          throw new IOException("Invalid smime type for signed receipt: "+smimeType);
        
        // Both the legacy x-pkcs7-mime subtype and the current pkcs7-mime subtype are accepted.
        if (contentType.match("application/x-pkcs7-mime")==false &&
          contentType.match("application/pkcs7-mime") == false)
          throw new IOException("Unknown mime type: " + contentType.toString());
        
        // parse signed data and receipt
        InputStream dsIn = ds.getInputStream();
        try {
          signedData = new SignedData(dsIn);
          InputStream in = signedData.getInputStream();
          receipt = new Receipt(in);
          // Reads the remaining content to its end, so the whole content stream has been consumed
          // before any verify call.
          while (in.read() != -1)
            ;
        }
        finally {
          dsIn.close();
        }
      }
      catch (MessagingException e) {
        throw new IOException("Error reading message content: " +
          e.getMessage());
      }
      catch (CMSException e) {
        throw new IOException("Error parsing content: " +
          e.getMessage());
      }
    }
    catch (Throwable t) {
      // Both the IOExceptions above and any other Throwable propagate unchanged without being
      // declared.
      throw rethrow(t);
    }
  }
  
  /**
   * Helper method for creating the standard attributes in the signer info. 
   */
  private Attribute[] createStandardAttributes(X509Certificate signingCertificate, boolean includeTime) 
        throws ESSException {

    // msgSigDigest is set only by the SignerInfo constructor. Receipts built from a Receipt or a
    // DataSource cannot get standard attributes here.
    if (msgSigDigest==null) throw new ESSException("Cannot create attributes for signed receipt. MsgSigDigest attribute required!");
    
    try {
      Attributes attributes = SMimeUtil.makeStandardAttributes(
          signingCertificate==null ? null : new IssuerAndSerialNumber(signingCertificate), includeTime, ObjectID.receipt);
      attributes.addAttribute(new Attribute(msgSigDigest));
      return attributes.toArray(); 
    }
    catch (Exception e) {
      throw new ESSException("Error adding attributes: "+e.getMessage());
    }
  }
  
  /**
   * Helper method for adding missing standard signed attributes.
   */
  private Attribute[] completeAttributes(Attribute[] attrs) throws ESSException {
    
    // add missing standard attributes
    Attributes attributes = new Attributes();
    if (attrs!=null) 
      attributes.addAttributes(attrs);

    // An existing MsgSigDigest attribute is kept, and one is added only when it is missing.
    if (attributes.getAttribute(MsgSigDigest.oid)==null) {
      if (msgSigDigest==null) throw new ESSException("Cannot create attributes for signed receipt. MsgSigDigest attribute required!");
      try {
        attributes.addAttribute(new Attribute(msgSigDigest), true);
      }
      catch (CodingException e) {
        throw new ESSException("Cannot encode MsgSigDigest attribute: "+e.getMessage());        
      }
    }

    return attributes.toArray();
  }


  /**
   * @see iaik.smime.CryptoContent#getCRLs
   */
  public X509CRL[] getCRLs() {
    // Returns an empty array instead of null when there is no SignedData. The same holds for
    // getCertificates.
    return ((signedData==null) ? new X509CRL[0] : signedData.getCRLs());
  }

  /**
   * @see iaik.smime.CryptoContent#getCertificates
   */
  public Certificate[] getCertificates() {
    return ((signedData==null) ? new Certificate[0] : signedData.getCertificates());
  }

  /**
   * @see iaik.smime.CryptoContent#getContent
   */
  public Object getContent() {
    return receipt;
  }

  /**
   * @see iaik.smime.CryptoContent#getContentType
   */
  public String getContentType() {
    return contentType.toString();
  }

  /**
   * Returns the receipt stored in this signed receipt.
   * 
   * @return The receipt stored in this signed receipt.
   */
  public Receipt getReceipt() {
    return receipt;
  }
  
  /**
   * @see iaik.smime.CryptoContent#getSMimeType
   */
  public String getSMimeType() {
    return "signed-receipt";
  }
  
  /**
   * @see iaik.smime.CryptoContent#getSignerInfos
   */
  public SignerInfo[] getSignerInfos(){
    // Needs signedData. Every constructor sets it, so the only exception is a failed parse.
    return signedData.getSignerInfos();
  }
  
  /**
   * @see iaik.smime.CryptoContent#setCRLs
   */
  public void setCRLs(X509CRL[] crls) {
    signedData.setCRLs(crls);
    // Clearing dataSource makes writeTo encode the changed SignedData instead of copying the
    // original bytes. Every mutator does this.
    this.dataSource = null;
  }

  /**
   * @see iaik.smime.CryptoContent#setCertificates
   */
  public void setCertificates(Certificate[] certs) {
    signedData.setCertificates(certs);
    this.dataSource = null;
  }    
  
  /**
   * @see iaik.smime.CryptoContent#setHeaders
   */
  public void setHeaders(Part part) {
    try {
      // The signed receipt is sent as a base64 attachment named smime.p7m.
      part.setDisposition(Part.ATTACHMENT);
      part.setFileName("smime.p7m");
      part.addHeader("Content-Transfer-Encoding", "base64");
    }
    catch (javax.mail.MessagingException e) {
      throw new InternalErrorException(e);
    }
  }

  /**
   * Adds the given signed content SignerInfo to this ReceiptContent object.
   * If the signer info has no signed attributes, the standard signed
   * attributes (including MsgSigDigest) are set; otherwise a missing
   * MsgSigDigest attribute is added. Existing attributes are not overwritten.
   * 
   * @param signedInfo The signed content SignerInfo to add.
   * @exception ESSException If the signed attributes cannot be created. 
   */  
  public void setSigner(SignerInfo signedInfo) throws ESSException, NoSuchAlgorithmException {
    if (signedInfo==null) throw new NullPointerException("Cannot set null signer!");

    // add missing standard attributes
    Attribute[] signedAttributes = signedInfo.getSignedAttributes();
    // An empty attribute array is treated like none. It gets the full standard set, with no
    // signing certificate and no signing time.
    if (signedAttributes==null || signedAttributes.length==0)
      signedInfo.setSignedAttributes(createStandardAttributes(null, false));
    else
      signedInfo.setSignedAttributes(completeAttributes(signedAttributes));

    // add signed info
    signedData.addSignerInfo(signedInfo);
    this.dataSource = null;
  }

  /**
   * Signs the stored data with the specified signers private key.
   *
   * @param pk The private key of the signer.
   * @param signerCert The certificate of the signer.
   * @param digestAlgID The algorithm ID specifying the digest algorithm
   *  (may be <code>null</code>). If null, SHA-1 is used.
   * @param signatureAlgID The algorithm ID specifying the signature algorithm
   *  (may be <code>null</code>). If null, rsaEncryption is used.
   * @param signersCertificate The certificate used for creating the "standard"
   *  signed attributes (may be <code>null</code>).
   * @param includeSMIMECapabilities Passed on when creating the "standard"
   *  signed attributes. This parameter has no effect when specifying an explicit
   *  attribute set as in {@link #setSigner(PrivateKey, X509Certificate, AlgorithmID, AlgorithmID, Attribute[])}. 
   * @exception ESSException If the signed attributes cannot be created.
   */
  public void setSigner(PrivateKey pk, X509Certificate signerCert,
    AlgorithmID digestAlgID, AlgorithmID signatureAlgID, X509Certificate signersCertificate, 
    boolean includeSMIMECapabilities) throws ESSException, NoSuchAlgorithmException {
    setSigner(pk, signerCert, digestAlgID, signatureAlgID, createStandardAttributes(signersCertificate, includeSMIMECapabilities));
  }

  /**
   * Signs the stored data with the specified signers private key.
   *
   * @param pk The private key of the signer.
   * @param signerCert The certificate of the signer.
   * @param digestAlgID The algorithm ID specifying the digest algorithm
   *  (may be <code>null</code>). If null, SHA-1 is used.
   * @param signatureAlgID The algorithm ID specifying the signature algorithm
   *  (may be <code>null</code>). If null, rsaEncryption is used.
   * @param authAttributes The signed attributes for this signer 
   *  (may be <code>null</code>).
   * @exception ESSException If the signed attributes cannot be created.
   */
  public void setSigner(PrivateKey pk, X509Certificate signerCert,
    AlgorithmID digestAlgID, AlgorithmID signatureAlgID, Attribute[] authAttributes) 
    throws ESSException, NoSuchAlgorithmException {
    if (pk==null) throw new NullPointerException("Cannot sign receipt with null private key!");
      
    // add missing standard attributes
    Attribute[] signedAttributes = (authAttributes==null || authAttributes.length==0) ? createStandardAttributes(null, false) : completeAttributes(authAttributes);

    SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(signerCert),
      (digestAlgID==null) ? (AlgorithmID)AlgorithmID.sha1.clone() : digestAlgID,
      (signatureAlgID==null) ? (AlgorithmID)AlgorithmID.rsaEncryption.clone() : signatureAlgID,
      pk);

    // The attributes are set before the SignerInfo is added to the SignedData.
    signerInfo.setSignedAttributes(signedAttributes);
    signedData.addSignerInfo(signerInfo);
    this.dataSource = null;
  }

  /**
   * Verifies this SMime object with the given certificate.
   *
   * @param cert This object is verified by the certificate <code>cert</code>.
   * @return The SignerInfo object being used for the verification of this
   *   SMime object.
   * @exception CMSSignatureException If no matching signer info could be found 
   *   for the given certificate or if the signature could not validated.
   */
  public SignerInfo verify(X509Certificate cert) throws CMSSignatureException {
    return signedData.verify(cert);
  }

  /**
   * Verifies the signature of this object using the certificates included
   * in the SignedData object. The signer info used for verification
   * is the first one contained in the signer infos of this SignedData
   * object.
   *
   * @return The certificate which was used to verify the signature.
   * @exception CMSSignatureException If the signature could not be verified.
   */
  public X509Certificate verify() throws CMSSignatureException {
    // Index 0 is the first signer info.
    return verify(0);
  }

  /**
   * Verifies the signature of this object using the certificates included
   * in the SignedData object. The signer info at the specified index of
   * the signer info array, is used for verification.
   *
   * @param signerInfoIndex The index of the signer info to be used for
   *    verification.
   * @return X509Certificate The certificate used to verify the signature.
   */
  public X509Certificate verify(int signerInfoIndex) throws CMSSignatureException {
    return signedData.verify(signerInfoIndex);
  }

  /**
   * Verifies the signature of this object using the certificates included
   * in the signed data instance. The signer info used for verification
   * is the first one contained in the signer infos of this SignedData
   * object.
   *
   * @param key The public key used for signature verification.
   */
  public void verify(PublicKey key) throws CMSSignatureException {
    verify(key, 0);
  }

  /**
   * Verifies the signature of this object using the certificates included
   * in the SignedData object. The signer info at the specified index of
   * the signer info array, is used for verification with the given public key.
   *
   * @param key The public key used for signature verification.
   * @param signerInfoIndex The index of the signer info to be used for
   *    verification.
   */
  public void verify(PublicKey key, int signerInfoIndex) throws CMSSignatureException {
    signedData.verify(key, signerInfoIndex);
  }

  /**
   * @see iaik.smime.CryptoContent#writeTo
   */
  public void writeTo(OutputStream out) {
    try {
      // Content parsed from a DataSource that is still unmodified is written as the received
      // bytes, not encoded again.
      if (dataSource != null) {
        InputStream in = dataSource.getInputStream();
        if (in != null) {
          try {
            Utils.copyStream(in, out, null);
          }
          finally {
            try {
              // A failure to close is ignored, while an exception from the copy still propagates.
              in.close();
            }
            catch (IOException ex) {
            }
          }
        }
      }
      else {
        try {
          if (signedData == null)
            throw new NullPointerException("Cannot write null SignedData!");
          // Wrapped in a ContentInfo, so the output is a complete CMS ContentInfo and not a bare
          // SignedData.
          ContentInfo contentInfo = new ContentInfo(signedData);
          contentInfo.writeTo(out);
        }
        catch (Exception ex) {
          // Any failure becomes an IOException, which rethrow passes on without it being declared.
          throw new IOException("Error writing SignedData: " + ex.toString());
        }
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Throws the given throwable without it having to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // The cast to T is erased, so t is thrown as it is, and checked exceptions escape undeclared.
    // The return type lets callers write "throw rethrow(t)" for flow analysis.
    throw (T) t;
  }
    
}
