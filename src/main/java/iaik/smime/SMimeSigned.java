package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * This class is used to create signed content.
 * <br>
 * The encoding of this class wraps the signed data together with its
 * content type, so that <b>both</b> the signature and the signed content
 * can be transferred.<br>
 * <br>
 * 
 * Example:
 * <pre>
 * .
 * .
 * .
 * 
 * // create an instance of this class
 * SMimeSigned signed = new SMimeSigned(new ByteArrayInputStream(content), SMimeSigned.IMPLICIT);
 * 
 * // include the certificates for the signature
 * signed.setCertificates(certs);
 * 
 * // add the signer; the standard attributes are added as signed attributes
 * signed.addSigner(sigKey, sigCert, AlgorithmID.sha1, AlgorithmID.rsaEncryption, encryptionCert, true);
 * 
 * // write the DER encoding
 * signed.writeTo(out);
 * 
 *  
 * </pre>
 * @see iaik.smime.SMimeEncrypted
 * @see iaik.smime.SMimeMailer
 * @see iaik.smime.SMimeMultipart
 * @see iaik.smime.SMimeUtil
 * @see iaik.cms.SecurityProvider
 */
public class SMimeSigned
  extends SignedDataStream
{

  private static boolean debugMode = false;

  private int blockSize = 0;


  static
  {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }


  /**
   * Used only by the decoding constructor, which fills the state from the stream.
   */
  private SMimeSigned()
  {
  } 


  /**
   * Constructor for a SMimeSigned object decoded from the input stream.
   * @param in The input stream.
   * @exception IOException if the content cannot be read or decoded
   */
  public SMimeSigned(InputStream in)
    throws IOException
  {
    this();
    try {
      // CMS decoding errors surface as IOException carrying only the exception text, so callers
      // handle a single exception type.
      decode(in);
    }
    catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  } 


  /**
   * Construct a new SMimeSigned object for the given input and the given
   * mode.<br>
   * <br>
   * The following list illustrates the differences between the two modes:
   * <ul>
   * <li> The <code>IMPLICIT</code> variant: <br>
   * The signed data and the signature(s) are enclosed in this object. 
   * <b> This object may grow large, depending</b> on the size of the inner 
   * content data.</li>
   * <br>
   * <li> The <code>EXPLICIT</code> variant: <br>
   * The actual content is not included in this object.
   * </li>
   * </ul>
   *
   * @param in InputStream to read from.
   * @param mode one of IMPLICIT and EXPLICIT.
   *
   */
  public SMimeSigned(InputStream in, int mode)
  { 
    super(in, mode);
  } 


  /**
   * Construct a new SMimeSigned object for the given input and the given
   * mode.<br>
   * <br>
   * The following list illustrates the differences between the two modes:
   * <ul>
   * <li> The <code>IMPLICIT</code> variant: <br>
   * The signed data and the signature(s) are enclosed in this object. 
   * <b> This object may grow large, depending</b> on the size of the inner 
   * content data.</li>
   * <br>
   * <li> The <code>EXPLICIT</code> variant: <br>
   * The actual content is not included in this object.
   * </li>
   * </ul>
   *
   * @param in InputStream to read from.
   * @param type the content type of the data that is signed.
   * @param mode one of IMPLICIT and EXPLICIT.
   *
   */
  public SMimeSigned(InputStream in, ObjectID type, int mode)
  { 
    super(in, type, mode);
  } 


  /**
   * Construct a new SMimeSigned object for the given input and the given
   * digest algorithms.
   *
   * @param in InputStream to read from.
   * @param digestAlgorithms the used digest algorithms.
   *
   */
  public SMimeSigned(InputStream in, AlgorithmID[] digestAlgorithms)
  {   
    super(in, digestAlgorithms);
  }



  /**
   * Convenience function to set the standard attributes created by
   * SMimeUtil.createStandardAttributes as signed attributes of the given
   * signer info.
   * 
   * @param signerInfo the signerInfo to add the standard attributes to.
   * @param signingCert the signing certificate, may be <code>null</code>.
   * @param encryptionCertIdentifier the CertificateIdentifier for the encryption certificate.
   * @param useIssuerAndSerialNumber if <code>true</code>, the issuer and serial number 
   *                                 will be used to identify the encryption certificate;
   *                                 if <code>false</code>, the subjectKeyIdentifier will 
   *                                 be used.
   */
  private void addStandardAttributes(SignerInfo signerInfo,
                                            X509Certificate signingCert,
                                            CertificateIdentifier encryptionCertIdentifier,
                                            boolean useIssuerAndSerialNumber)
  {
    try
    {
      // The digest algorithm is read back from the signer info, so the attributes match the
      // signer. The content type attribute is the encapsulated content type, and without a signing certificate
      // no certificate array is passed.
      Attribute[] standardAttributes =
        SMimeUtil.createStandardAttributes(
                  (signingCert == null) ? null : new X509Certificate[] { signingCert },
                  signerInfo.getDigestAlgorithm(),
                  encryptionCertIdentifier,
                  useIssuerAndSerialNumber,
                  getEncapsulatedContentType());

      signerInfo.setSignedAttributes(standardAttributes);
    }
    catch (Exception ex)
    {
      // Failures are wrapped unchecked, which lets every addSigner overload declare no exceptions.
      throw new InternalErrorException("Error adding attribute: " +
        ex.getMessage(), ex);
    }
  }

  
  /**
   * Add a signer information to this SMimeSigned.
   * @param signerIdentifier the signer distinguished name and serial number
   * @param privKey the private key of the signer
   */
  public void addSigner(PrivateKey privKey,
                        IssuerAndSerialNumber signerIdentifier)
  {
    // No encryption certificate identifier, so the false flag has nothing to select.
    addSigner(privKey, signerIdentifier, null, false);
  }


  /**
   * Add a signer information to this SMimeSigned. The standard
   * attributes are added to the signed attributes by this method.
   * @param signerIdentifier the signer distinguished name and serial number
   * @param privKey the private key of the signer
   * @param digestAlgorithm the digest algorithm of the signing process
   * @param signatureAlgorithm the signature algorithm of the signing process
   */
  public void addSigner(PrivateKey privKey,
                        IssuerAndSerialNumber signerIdentifier,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm)
  {
    addSigner(privKey,
      signerIdentifier, digestAlgorithm, signatureAlgorithm, null, false);
  }


  /**
   * Add a signer information to this
   * SMimeSigned. The standard attributes are added to the signed attributes.
   * 
   * @param signerIdentifier the signer distinguished name and serial number
   * @param privKey the private key of the signer
   * @param digestAlgorithm the digest algorithm of the signing process
   * @param signatureAlgorithm the signature algorithm of the signing process
   * @param encryptionCertIdentifier the CertificateIdentifier for the encryption certificate
   * @param useIssuerAndSerialNumber if <code>true</code>, the issuer and serial number 
   *                                 will be used to identify the encryption certificate;
   *                                 if <code>false</code>, the subjectKeyIdentifier will 
   *                                 be used.
   */
  public void addSigner(PrivateKey privKey,
                        IssuerAndSerialNumber signerIdentifier,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        CertificateIdentifier encryptionCertIdentifier,
                        boolean useIssuerAndSerialNumber)
  {
    SignerInfo signerInfo =
      new SignerInfo(signerIdentifier,
                     digestAlgorithm,
                     signatureAlgorithm,
                     privKey);

    // Only the identifier is known here, not the certificate, so no signing certificate goes into
    // the attributes.
    addStandardAttributes(signerInfo,
        null, encryptionCertIdentifier, useIssuerAndSerialNumber);

    addSignerInfo(signerInfo);
  }


  /**
   * Add a signer information to this SMimeSigned with the given signed
   * attributes.
   * @param signerIdentifier the signer distinguished name and serial number
   * @param privKey the private key of the signer
   * @param digestAlgorithm the digest algorithm of the signing process
   * @param signatureAlgorithm the signature algorithm of the signing process
   * @param signedAttributes the attributes to be signed
   */
  public void addSigner(PrivateKey privKey,
                        IssuerAndSerialNumber signerIdentifier,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        Attribute[] signedAttributes)
  {
    SignerInfo signerInfo =
      new SignerInfo(signerIdentifier,
                     digestAlgorithm,
                     signatureAlgorithm,
                     privKey);
    // The caller's attributes are used instead of the standard ones, and nothing is added to them.
    signerInfo.setSignedAttributes(signedAttributes);
    addSignerInfo(signerInfo);
  }



  /**
   * Add a signer information to this SMimeSigned. The standard attributes
   * are added to the signed attributes.
   *
   * @param signerIdentifier the signer distinguished name and serial number
   * @param privKey the private key of the signer
   * @param encryptionCertIdentifier the CertificateIdentifier for the encryption certificate
   * @param useIssuerAndSerialNumber if <code>true</code>, the issuer and serial number 
   *                                 will be used to identify the encryption certificate;
   *                                 if <code>false</code>, the subjectKeyIdentifier will 
   *                                 be used.
   */
  public void addSigner(PrivateKey privKey,
                        IssuerAndSerialNumber signerIdentifier,
                        CertificateIdentifier encryptionCertIdentifier,
                        boolean useIssuerAndSerialNumber)
  {
    // Uses the three-argument SignerInfo constructor. addStandardAttributes reads the digest
    // algorithm back from it, so the attributes follow whatever that constructor chose.
    SignerInfo signerInfo =
      new SignerInfo(signerIdentifier,
                     null,
                     privKey);

    addStandardAttributes(signerInfo,
        null, encryptionCertIdentifier, useIssuerAndSerialNumber);

    addSignerInfo(signerInfo);
  }



  /**
   * Add a signer information to this
   * SMimeSigned. The standard attributes, including the signing
   * certificate, are added to the signed attributes.
   *
   * @param privKey the private key of the signer
   * @param signer the signer certificate
   * @param digestAlgorithm the digest algorithm
   * @param signatureAlgorithm the signature algorithm
   * @param encryptionCertIdentifier the CertificateIdentifier for the encryption certificate
   * @param useIssuerAndSerialNumber if <code>true</code>, the issuer and serial number 
   *                                 will be used to identify the encryption certificate;
   *                                 if <code>false</code>, the subjectKeyIdentifier will 
   *                                 be used.
   */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signer,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        CertificateIdentifier encryptionCertIdentifier,
                        boolean useIssuerAndSerialNumber)
  {
    SignerInfo signerInfo =
      new SignerInfo(signer,
                     digestAlgorithm,
                     signatureAlgorithm,
                     privKey);

    // Passing the signer certificate lets the standard attributes include it.
    addStandardAttributes(signerInfo,
        signer, encryptionCertIdentifier, useIssuerAndSerialNumber);
    addSignerInfo(signerInfo);
  }


  /**
   * Add a signer information to this
   * SMimeSigned. The standard attributes, including the signing
   * certificate, are added to the signed attributes.
   *
   * @param privKey the private key of the signer
   * @param signer the signer certificate
   * @param digestAlgorithm the digest algorithm
   * @param signatureAlgorithm the signature algorithm
   * @param encryptionCert the certificate for the encryption; may be null
   * @param useIssuerAndSerialNumber if <code>true</code>, the issuer and serial number 
   *                                 will be used to identify the encryption certificate;
   *                                 if <code>false</code>, the subjectKeyIdentifier will 
   *                                 be used.
   */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signer,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        X509Certificate encryptionCert,
                        boolean useIssuerAndSerialNumber)
  {
    SignerInfo signerInfo =
      new SignerInfo(signer,
                     digestAlgorithm,
                     signatureAlgorithm,
                     privKey);

    // A given encryption certificate is always identified by issuer and serial number here before
    // the flag is passed on.
    addStandardAttributes(signerInfo,
        signer,
        (encryptionCert == null) ? null : new IssuerAndSerialNumber(encryptionCert),
        useIssuerAndSerialNumber);
    addSignerInfo(signerInfo);
  }

  
  /**
   * Add a signer information to this
   * SMimeSigned with the given signed attributes.
   *
   * @param privKey the private key of the signer
   * @param signer the signer certificate
   * @param digestAlgorithm the digest algorithm
   * @param signatureAlgorithm the signature algorithm
   * @param signedAttributes Optional attributes to be signed.
   */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signer,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        Attribute[] signedAttributes)
  {
    SignerInfo signerInfo =
      new SignerInfo(signer,
                     digestAlgorithm,
                     signatureAlgorithm,
                     privKey);

    signerInfo.setSignedAttributes(signedAttributes);
    addSignerInfo(signerInfo);
  }


  /**
   * Add a signer information to this
   * SMimeSigned. The standard attributes, including the signing
   * certificate, are added to the signed attributes.
   *
   * @param privKey the private key of the signer
   * @param signer the signer certificate
   * @param encryptionCert the certificate for the encryption; may be null
   * @param useIssuerAndSerialNumber if <code>true</code> and an encryption
   *                                 certificate is given, the issuer and serial
   *                                 number will be used to identify it
   */
  public void addSigner(PrivateKey privKey,
                        X509Certificate signer,
                        X509Certificate encryptionCert,
                        boolean useIssuerAndSerialNumber)
  {
    SignerInfo signerInfo =
      new SignerInfo(signer,
                     null,
                     privKey);

    // The flag is forced to false when no encryption certificate is given.
    addStandardAttributes(signerInfo,
        signer,
        (encryptionCert == null) ? null : new IssuerAndSerialNumber(encryptionCert),
        (encryptionCert != null) && useIssuerAndSerialNumber);
    addSignerInfo(signerInfo);
  }


  /**
   * This returns the mode.
   * @return the mode
   */
  public int getMode()
  {
    return mode_;
  }


  /**
   * This encodes this object as ASN1 object.
   * @param blockSize Only if &gt; 0, support for streaming is enabled.
   * @return the encoded object
   * @exception CMSException if the encoding fails
   */
  public ASN1Object toASN1Object(int blockSize)
    throws CMSException
  {
    // Stored so that later writeTo(out) calls reuse the same block size.
    this.blockSize_ = blockSize;
    boolean streamingOn = blockSize > 0;

    // Wraps the SignedData in a ContentInfo: a SEQUENCE of the content type and the [0]-tagged
    // content. With blockSize > 0 both the SEQUENCE and the [0] use indefinite length so the
    // content can be streamed; otherwise both are definite.
    ConstructedType asn1 = new SEQUENCE(streamingOn);
    asn1.addComponent(getContentType());
    // The superclass encodes the SignedData itself with the same block size.
    ASN1Object content = new CON_SPEC(0, super.toASN1Object(this.blockSize_));

    content.setIndefiniteLength(streamingOn);
    asn1.addComponent(content);

    return asn1;
  } // toASN1Object()



  /**
   * This gives the object as a String.
   * @return the string representation
   */
  public String toString()
  {
   StringBuffer out = new StringBuffer();

   out.append("mode: ");
   // Any mode other than IMPLICIT is reported as explicit.
   if (mode_ == IMPLICIT)
   {
     out.append("implicit\n");
   }
   else
   {
     out.append("explicit\n");
   }

   out.append(super.toString() + "\n\n");

   return out.toString();
  }



 /**
   * This verifies the signature of the first signer info in the smime message.
   * You have to have included the certificate set for this to work, including
   * of course all signature certificates.
   * @return the signer certificate
   * @exception CMSSignatureException if the signature cannot be verified
   */
  public X509Certificate verify()
    throws CMSSignatureException
  {
    // Only the signer info at index 0 is checked; any further signers are not verified.
    return verify(0);
  }

 
  /**
   * This verifies the signature of the first signer info in the smime message
   * with the given key.
   * @exception CMSSignatureException if the signature cannot be verified
   * @param signatureKey the key to use for the verification of the signature
   */
  public void verify(PublicKey signatureKey)
    throws CMSSignatureException
  {
    // Index 0 again; further signers are not verified.
    verify(signatureKey, 0);
  }



  /**
   * Writes this object.
   * @param out the stream where the DER encoded data should be written to
   */
  public void writeTo(OutputStream out)
    throws IOException
  {
    // Uses the block size last stored by toASN1Object or writeTo(out, int).
    writeTo(out, blockSize_);
  }


  /**
   * Writes this object.
   * 
   * @param out OutputStream the stream where the DER encoded data should be written to
   * @param blockSize Only if &gt; 0, support for streaming is enabled.
   * @exception IOException if the encoding or writing fails
   */
  public void writeTo(OutputStream out, int blockSize)
    throws IOException
  {
    // Stored so that later writeTo(out) calls reuse it.
    this.blockSize_ = blockSize;

    try {
      DerCoder.encodeTo(toASN1Object(), out);
    }
    catch (Exception ex) {
      // Any failure, a CMSException from encoding included, reaches the caller as IOException
      // carrying only the original's text.
      throw new IOException(ex.toString());
    }
  } // writeTo()



}
