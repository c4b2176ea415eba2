package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class is used to send an S/MIME EMail.<br>
 * S/MIME EMails can be encrypted, signed, or encrypted <b>and</b> signed.<br>
 * <br>
 * This class extends SmtpMailer to send S/MIME EMails. Note that a plain SmtpMailer cannot be used for this purpose!
 * <br>
 * Example of how to use this class:
 * <pre>
 * .
 * .
 * .
 * // create an instance of this class
 * SMimeMailer mailer = new SMimeMailer(serverName, SMimeMailer.ENCRYPTED);
 * 
 * // set from
 * mailer.setFrom("from", senderEMailAddress, senderCertificate, keyAlgorithm);
 * 
 * // add recipients
 * mailer.addTo(recipient1, recipient1EMailAddress, recipient1Certificate, keyAlgorithm);
 * mailer.addTo(recipient2, recipient2EMailAddress, recipient2Certificate, keyAlgorithm);
 * .
 * .
 * .
 * 
 * // set subject
 * mailer.setSubject(subject);
 * 
 * // write text
 * mailer.setText(text);
 * 
 * // add some custom headers (e.g.: mailer.addDate)
 * customHeader = ...;
 * mailer.addAdditionalField(customHeader);
 * 
 * // set encryption algorithm (RC2_CBC or DES_EDE3_CBC) and the key size
 * mailer.setEncryption(RC2_CBC, 40);
 * 
 * 
 * // send mail
 * mailer.sendMail();
 * 
 * // output mail to stdout
 * System.out.println(mailer);
 * 
 * 
 * </pre>
 * @see iaik.smime.SMimeEncrypted
 * @see iaik.smime.SMimeMultipart
 * @see iaik.smime.SMimeUtil
 * @see iaik.cms.SecurityProvider
 */
public class SMimeMailer extends SmtpMailer
{
  private static boolean debugMode = false;

  /**
   * Fixed in the constructor. sendMail and the signing setFrom both branch on it, and any value
   * other than ENCRYPTED, SIGNED or SIGNED_AND_ENCRYPTED is only rejected when sending.
   */
  private int mode = 0;

  /**
   * Indicates that the EMail should be encrypted.
   */
  public static final int ENCRYPTED = 1;

  /**
   * Indicates that the EMail should be signed.
   */
  public static final int SIGNED = 2;

  /**
   * Indicates that the EMail should be signed and encrypted.
   */
  public static final int SIGNED_AND_ENCRYPTED = 3;


  private Vector additionalFields = new Vector();
  /**
   * Holds one KeyTransRecipientInfo for each addTo, addCc, addBcc and certificate-taking setFrom
   * call, in call order. Every entry becomes a recipient of the enveloped data, so the sender can
   * read the sent copy only if added through setFrom.
   */
  private Vector recipientInfos;

  private SecureRandom secureRandom;

  /**
   * Set only by setEncryption. Both encrypting modes need it, and toString reads it in every mode.
   */
  private AlgorithmID encryptionAlgorithm;
  private int keyLength;
  /**
   * Set only by the signing setFrom. Both signing modes in sendMail read this and signerInfo, so
   * without that call they are null there.
   */
  private X509Certificate[] certificates;
  private SignerInfo signerInfo;


  static
  {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * This builds the message class.
   * You can set the mode to either ENCRYPTED, SIGNED, or SIGNED_AND_ENCRYPTED.
   * If you choose an unsupported mode, an exception will be thrown when sending.
   * @param server this must be the name of the SMTP server
   * @param mode this must be ENCRYPTED, SIGNED, or SIGNED_AND_ENCRYPTED.
   */
  public SMimeMailer(String server, int mode)
  {
    super(server);
    this.mode = mode;
    recipientInfos = new Vector();
  }


  /**
   * This writes the body for a MIME EMail
	 * @return byte[] the MIME body as byte array
   */
  private byte[] buildBody()
  {
    // Builds the inner text/plain entity that is then signed or encrypted. Auto-flush makes each
    // println reach the byte buffer at once.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintWriter pr = new PrintWriter(out, true);

    pr.println("Content-Type: text/plain;");
    pr.println("\tcharset=\"iso-8859-1\"");
    pr.println("Content-Transfer-Encoding: 7bit");
    this.writeBody(pr);

    return out.toByteArray();
  }


  /**
   * Set an additional field in the header.<br>
   * Hint: Use addDate to add a standard date/time string in the header
   * @param in the additional field
   */
  public void addAdditionalField(String in)
  {
    additionalFields.addElement(in);
    super.addAdditionalField(in);
  }


  /**
   * Add an address to the BCC list.
   * @param name the name of the receiver
   * @param receiver the E-Mail address
   * @param certificate The receiver's certificate.
   * @param encryptionAlgorithm the algorithm used to encrypt the S/MIME message
   * @see iaik.cms.SecurityProvider
   */
  public void addBcc(String name, String receiver, X509Certificate certificate, AlgorithmID encryptionAlgorithm)
  {
    // The address goes to the plain SMTP list and the certificate becomes a recipient info. The
    // two lists only stay in step when every recipient is added through these certificate-taking
    // overloads.
    addBcc(name, receiver);

    recipientInfos.addElement(new KeyTransRecipientInfo(certificate, encryptionAlgorithm));
  }


  /**
   * Add an address to the CC list.
   * @param name the name of the receiver
   * @param receiver the E-Mail address
   * @param certificate The receiver's certificate.
   * @param encryptionAlgorithm the algorithm used to encrypt the S/MIME message
   * @see iaik.cms.SecurityProvider
   */
  public void addCc(String name, String receiver, X509Certificate certificate, AlgorithmID encryptionAlgorithm)
  {
    // Same pairing of address and recipient info as in addBcc.
    addCc(name, receiver);

    recipientInfos.addElement(new KeyTransRecipientInfo(certificate, encryptionAlgorithm));
  }


  /**
   * This adds the current date as "Date: " string.
   */
  public void addDate()
  {
    addDate(new Date());
  }


  /**
   * This adds the given date as "Date: " string.
   * @param date The date to add.
   */
  public void addDate(Date date)
  {
    StringBuffer dateField = new StringBuffer();
    dateField.append("Date: ");
    // Uses the JVM's default locale and time zone, so day and month names follow the default
    // locale.
    SimpleDateFormat simpleFancyDateFormat =
      new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
    String fancyDate = simpleFancyDateFormat.format(date);

    dateField.append(fancyDate);
    dateField.append(" ");
    // Raw offset in milliseconds divided by 36000 gives hours times 100 for whole-hour zones. For
    // example, 3600000 / 36000 = 100 is written as "+0100". getRawOffset leaves daylight saving
    // time out.
    int offset = simpleFancyDateFormat.getTimeZone().getRawOffset() / 36000;
    dateField.append(offset < 0 ? "-" : "+");
    String offsetString = String.valueOf(Math.abs(offset));
    // pad the offset to four digits
    for (int i = offsetString.length(); i < 4; i++)
    {
      dateField.append("0");
    }
    dateField.append(offsetString);
    addAdditionalField(dateField.toString());
  }



  /**
   * Add an address to the TO list.
   * @param name the name of the receiver
   * @param receiver the E-Mail address
   * @param certificate The receiver's certificate.
   * @param encryptionAlgorithm the algorithm used to encrypt the S/MIME message
   * @see iaik.cms.SecurityProvider
   */
  public void addTo(String name, String receiver, X509Certificate certificate, AlgorithmID encryptionAlgorithm)
  {
    // Same pairing of address and recipient info as in addBcc.
    addTo(name, receiver);

    recipientInfos.addElement(new KeyTransRecipientInfo(certificate, encryptionAlgorithm));
  }



  /**
   * sends the mail.
   * @return returns true if successful
   * @exception SmtpException if the S/MIME message cannot be created or sent,
   *                          or if the mode is not supported
   */
  public boolean sendMail()
    throws SmtpException
  {
    // Each mode builds the inner body and wraps it in CMS. The DER bytes are base64-encoded and
    // set as the mail text, then the S/MIME headers are added before the plain SMTP send.
    boolean result;
    ByteArrayOutputStream out;
    PrintWriter pr;
    byte[] body;
    String bodyString;
    byte[] messageId;
    String id;

    try
    {
      if (mode == ENCRYPTED)
      {
        // Encrypts for every entry in recipientInfos, using the algorithm and key length from
        // setEncryption.
        SMimeEncrypted encrypted = new SMimeEncrypted(new ByteArrayInputStream(buildBody()),
                                       encryptionAlgorithm, keyLength);

        RecipientInfo[] recipientInfoArray = new RecipientInfo[recipientInfos.size()];

        recipientInfos.copyInto(recipientInfoArray);

        encrypted.setRecipientInfos(recipientInfoArray);

        if (secureRandom == null)
        {
          // Fetched lazily from the security provider only when setSecureRandom gave none. Here it
          // is used only for the Message-ID.
          secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        out = new ByteArrayOutputStream();
        encrypted.writeTo(out);

        bodyString = new String(Util.Base64Encode(out.toByteArray()));
        this.setText(bodyString);

        // Ten random bytes, turned into text by Util.toString, form the Message-ID between the
        // angle brackets.
        messageId = new byte[10];
        secureRandom.nextBytes(messageId);
        id = Util.toString(messageId);

        // These header strings are fixed here and are not taken from SMimeParameters.
        super.addAdditionalField("Message-ID: <" + id + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
        // A line starting with a tab continues the previous header, so the name and filename
        // parameters belong to Content-Type and Content-Disposition.
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");

        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");

        result =  super.sendMail();

      }
      else if (mode == SIGNED)
      {
        SMimeSigned signed;
        // IMPLICIT keeps the text inside the signed data, so the single smime.p7m part carries
        // both the content and the signature.
        signed = new SMimeSigned(new ByteArrayInputStream(buildBody()),
                                   SMimeSigned.IMPLICIT);
        signed.setCertificates(certificates);
        signed.addSignerInfo(signerInfo);

        if (secureRandom == null)
        {
          secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        out = new ByteArrayOutputStream();
        signed.writeTo(out);

        bodyString = new String(Util.Base64Encode(out.toByteArray()));
        this.setText(bodyString);

        messageId = new byte[10];
        secureRandom.nextBytes(messageId);
        id = Util.toString(messageId);

        super.addAdditionalField("Message-ID: <" + id + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");

        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");

        result =  super.sendMail();
      }
      else if (mode == SIGNED_AND_ENCRYPTED)
      {
        SMimeSigned signed;

        // sign the inner part
        signed = new SMimeSigned(new ByteArrayInputStream(buildBody()),
                                   SMimeSigned.IMPLICIT);
        signed.setCertificates(certificates);
        signed.addSignerInfo(signerInfo);

        if (secureRandom == null)
        {
          secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        out = new ByteArrayOutputStream();
        signed.writeTo(out);

        // Kept as bytes instead of being set as text, because they become the body of the MIME
        // entity that is encrypted next.
        body = Util.Base64Encode(out.toByteArray());

        // encrypt the signed part
        out.reset();
        // The buffer is reused: reset dropped the signed DER. This writer now builds a complete
        // signed-data MIME entity (headers, blank line, base64 body) as the plaintext of the
        // envelope.
        pr = new PrintWriter(out, true);

        pr.println("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
        pr.println("\tname=\"smime.p7m\"");
        pr.println("Content-Transfer-Encoding: base64");

        pr.println("Content-Disposition: attachment;");
        pr.println("\tfilename=\"smime.p7m\"");
        pr.println();
        pr.println(new String(body) + "\n");

        // The recipient decrypts first and then finds the signed entity. The signature therefore
        // covers only the inner text and cannot be seen without a recipient key.
        SMimeEncrypted encrypted = new SMimeEncrypted(
                                          new ByteArrayInputStream(out.toByteArray()),
                                        encryptionAlgorithm, keyLength);

        RecipientInfo[] recipientInfoArray = new RecipientInfo[recipientInfos.size()];

        recipientInfos.copyInto(recipientInfoArray);

        encrypted.setRecipientInfos(recipientInfoArray);

        if (secureRandom == null)
        {
          secureRandom = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        // Clears the inner entity so the enveloped DER is written alone into the same buffer.
        out.reset();
        encrypted.writeTo(out);

        bodyString = new String(Util.Base64Encode(out.toByteArray()));
        this.setText(bodyString);

        messageId = new byte[10];
        secureRandom.nextBytes(messageId);
        id = Util.toString(messageId);

        super.addAdditionalField("Message-ID: <" + id + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");

        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");

        result =  super.sendMail();

      }
      else
      {
        // Thrown inside the try, so the catch below wraps it again and the caller sees the message
        // prefixed with "Encryption Error: ".
        throw new SmtpException("Unsupported mode: " + mode);
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new SmtpException("Encryption Error: " + e.getMessage());
    }
    catch (Exception e)
    {
      // Every failure, including an SmtpException from super.sendMail, leaves as a new
      // SmtpException that carries only the message text.
      throw new SmtpException("Encryption Error: " + e.getMessage());
    }
    return result;
  }


  /**
   * Set algorithm and key size.
   * @param encryptionAlgorithm This must be one of:  RC2_CBC  or  DES_EDE3_CBC
   *      or some defined in iaik.asn1.structures.AlgorithmID or yours.
   *      In the last case, make sure that your key algorithm name matches the
   *      one of your keyGenerator!
   * @param keyLength the key length in bits
   */
  public void setEncryption(AlgorithmID encryptionAlgorithm, int keyLength)
  {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keyLength = keyLength;
  }


  /**
   * Set the sender and its certificate.
   * @param sender the name of the sender
   * @param senderAddress the E-Mail address of the sender
   * @param certificate The sender's certificate.
   * @param encryptionAlgorithm the algorithm used to encrypt the S/MIME message
   * @see iaik.cms.SecurityProvider
   */
  public void setFrom(String sender, String senderAddress, X509Certificate certificate, AlgorithmID encryptionAlgorithm)
  {
    setFrom(sender, senderAddress);

    recipientInfos.addElement(
      new KeyTransRecipientInfo(certificate, encryptionAlgorithm));
  }

  
  /**
   * Set the sender, its certificates and the signer information.
   * Only allowed in SIGNED or SIGNED_AND_ENCRYPTED mode.
   */
  public void setFrom(String from, String from_address, X509Certificate[] certs,
                      X509Certificate cert, X509Certificate receiver_cert, 
                      AlgorithmID encryptionAlgorithm, PrivateKey privKey, 
                      AlgorithmID digest_algorithm, AlgorithmID signatureAlgorithm)
    throws SMimeException
  {
    // The mode is fixed by the constructor, so a failed check cannot be fixed by a later call. For
    // ENCRYPTED mode the other setFrom overload applies.
    if ((mode == SIGNED) || (mode == SIGNED_AND_ENCRYPTED))
    {
      certificates = certs;
      setFrom(from, from_address);
    IssuerAndSerialNumber recipient_id = null;
      
      // Without a receiver certificate the standard attributes are built with a null identifier.
      if (null != receiver_cert) recipient_id=new IssuerAndSerialNumber(receiver_cert);
      Attribute[] standardAttributes =
        SMimeUtil.createStandardAttributes(recipient_id, true);
    
      SignerInfo signerInfo1 = new SignerInfo(
                                    new IssuerAndSerialNumber(cert),
                                    digest_algorithm, signatureAlgorithm, privKey);

      signerInfo1.setSignedAttributes(standardAttributes);

      // Replaces the signer from any earlier call; sendMail adds only this one.
      signerInfo = signerInfo1;
    
      if (mode == SIGNED_AND_ENCRYPTED)
      {
        // The receiver certificate becomes a recipient only when both it and the algorithm are
        // given. Recipients from addTo, addCc and addBcc are kept as well.
        if (null != receiver_cert && null != encryptionAlgorithm)
          recipientInfos.addElement(new KeyTransRecipientInfo(receiver_cert, encryptionAlgorithm));
      }
    }
    else
    {
      // Unchecked, so callers handling only the declared SMimeException will not catch it.
      throw new IllegalArgumentException("Mode has to be SMimeMailer.SIGNED or SMimeMailer.SIGNED_AND_ENCRYPTED!");
    }
  }

  
  /**
   * Sets the secure random generator.
   * @param secureRandom the secure random
   */
  public void setSecureRandom(SecureRandom secureRandom)
  {
    // Passing null brings back the lazy provider lookup in sendMail.
    this.secureRandom = secureRandom;
  }


  /**
   * This gives the mail as a String.
   */
  public String toString()
  {
   StringBuffer out = new StringBuffer();

   out.append("S/MIME EMail type: ");
   switch (mode)
   {
     case ENCRYPTED: out.append("ENCRYPTED\n");
                     break;
     case SIGNED: out.append("SIGNED\n");
                     break;
     case SIGNED_AND_ENCRYPTED: out.append("SIGNED_AND_ENCRYPTED\n");
                     break;
     default: out.append("undefined\n");
   }

   out.append("Content encryption algorithm: ");
   // Prints "none" if setEncryption was never called, whatever the mode.
   out.append((encryptionAlgorithm == null ? "none" : encryptionAlgorithm.getName()) + "\n");
   out.append("Key length [bits]: ");
   out.append(keyLength + "\n\n");
   out.append(super.toString());
   return out.toString();
  }

}
