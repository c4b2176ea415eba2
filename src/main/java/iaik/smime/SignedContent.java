package iaik.smime;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * This class implements signed S/MIME content. This is either a multipart/signed message
 * with a detached signature, an application/pkcs7-mime message containing the signed data
 * (opaque), or a certs-only message carrying only certificates and CRLs.
 * <br><br>
 * Incoming messages are created by {@link #SignedContent(InputStream)}, {@link #SignedContent(DataSource)},
 * {@link #SignedContent(InputStream,Canonicalizer)} and {@link #SignedContent(DataSource,Canonicalizer)}
 * where {@link DataSource} or {@link InputStream} have to contain multipart/signed or
 * application/pkcs7-mime messages. To verify the signatures of an existing message, use one of the
 * verify methods.
 * <br><br>
 * Outgoing signed messages may be created by calling the constructors
 * {@link #SignedContent(boolean,Canonicalizer)}, {@link #SignedContent(boolean)},
 * {@link #SignedContent(boolean,String)} and {@link #SignedContent(CryptoContent, boolean)},
 * setting the content and adding one or more signers.
 */
public class SignedContent extends MimeMultipart implements CryptoContent, EOFListener
{
  /**
   * S/MIME type signed-data; used with the pkcs7-mime file name smime.p7m.
   */
  public final static String SIGNED_DATA = "signed-data";

  /**
   * Special type to transport only certificates. File name is smime.p7c.
   */
  public final static String CERTS_ONLY = "certs-only";

  private static boolean debugMode;

  static {
    debugMode = false;
    // Debug output needs both this class's flag and the CMS-wide debug mode.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  private CryptoContent content;
  private TransferEncodingHeaders contentHeaders;
  private DataHandler dataHandler;
  private MimeMessage mimeMessage;
  private boolean opaque = true;
  private int blockSize = 2048;
  private Canonicalizer canonicalizer;

  private boolean checkSMimeParts;

  private SMimeSigned signedData;
  private String smimeType;
  private boolean dirty;
  private static int lineBufferSize = 8192;
  private LineInputStream lineInput;
  private SecurityLabelHandler securityLabelHandler;

  /**
   * Generates a new SignedContent from the specified content. If opaque is true, an
   * application/pkcs7-mime signed-data message is created, otherwise a multipart/signed message.
   *
   * @param content the content to sign.
   * @param opaque if false, a multipart/signed message is created, otherwise an application/pkcs7-mime
   *        message is generated.
   *
   * @throws MessagingException if the content cannot be set.
   */
  public SignedContent(CryptoContent content, boolean opaque)
    throws MessagingException
  {
    // Only the opaque form gets an smime-type; multipart/signed has none.
    this(opaque, (opaque == true ? SIGNED_DATA : null));
    setContent(content, content.getContentType());
  }

  /**
   * Generates a new SignedContent by reading a multipart/signed or application/pkcs7-mime
   * message from an input stream. No canonicalizer is specified; for multipart/signed messages
   * the canonicalizer from the {@link SMimeParameters} is used.
   *
   * @param in input stream to read data from.
   *
   * @throws IOException if any I/O error occurs reading the data.
   */
  public SignedContent(InputStream in)
    throws IOException
  {
    this(in, null);
  }

  /**
   * Generates a new SignedContent by reading a multipart/signed or application/pkcs7-mime
   * message from an input stream using the specified canonicalizer. Usually you will use this
   * constructor to verify a signature on incoming data.
   *
   * @param in input stream to read data from.
   * @param canonicalizer the canonicalizer to be used to canonicalize the data.
   *
   * @throws IOException if any I/O error occurs reading the data.
   */
  public SignedContent(InputStream in, Canonicalizer canonicalizer)
    throws IOException
  {
    this(new MimePartDataSource(SMimeUtil.parseMimeMessage(in)), canonicalizer);
  }

  /**
   * Generates a new SignedContent by reading a multipart/signed or application/pkcs7-mime
   * message from the specified data source. No canonicalizer is specified; for multipart/signed
   * messages the canonicalizer from the {@link SMimeParameters} is used.
   *
   * @param ds data source to read data from.
   *
   * @throws IOException if any I/O error occurs reading the data.
   */
  public SignedContent(DataSource ds)
    throws IOException
  {
    this(ds, null);
  }

  /**
   * Generates a new SignedContent by reading a multipart/signed or
   * application/pkcs7-mime message from a data source using the specified
   * canonicalizer. Usually you will use this constructor
   * to verify a signature on incoming data.
   *
   * @param ds data source to read data from.
   * @param canonicalizer the canonicalizer to be used to canonicalize the data.
   *
   * @throws IOException if any I/O error occurs reading the data.
   */
  public SignedContent(DataSource ds, Canonicalizer canonicalizer)
    throws IOException
  {
    this.canonicalizer = canonicalizer;

    checkSMimeParts = SMimeParameters.getCheckForSMimeParts();

    try {
      // Keeping the original data source lets writeTo copy the received bytes unchanged. dirty
      // stays false here, so an unmodified parsed message is written verbatim.
      super.ds = ds;
      ContentType cType = new ContentType(ds.getContentType());
      super.contentType = cType.toString();

      if (cType.match("multipart/signed")) {
        opaque = false;
        String boundary = cType.getParameter("boundary");
        String micalgs = cType.getParameter("micalg");
        AlgorithmID[] digestAlgorithms = SecurityProvider.getSecurityProvider()
            .getMicAlgs(micalgs);
        // Rejected when the provider recognizes none of the micalg names.
        if (digestAlgorithms == null || digestAlgorithms.length == 0) {
          throw new IOException("Unknown MIC algorithm: " + micalgs);
        }

        // lineInput is kept as a field because notifyEOF continues reading from it after the
        // content stream has stopped at the boundary. lineBufferSize is read here, so
        // setLineBufferSize affects only instances built afterwards.
        lineInput = new PushbackLineInputStream(ds.getInputStream(), lineBufferSize);

        // Skips the preamble, so the content starts with the first body part.
        SMimeUtil.skipToBoundary(lineInput, boundary);

        if (this.canonicalizer == null) {
          this.canonicalizer = SMimeParameters.getCanonicalizer();
        }
        // The canonicalizer ends the content at the boundary. Reaching that end fires notifyEOF,
        // which reads the signature part from the same lineInput. So the signature is decoded only
        // after the whole content has streamed through the digest.
        NotifyEOFInputStream bodyIn = new NotifyEOFInputStream(this.canonicalizer
            .canonicalizeInputStream(lineInput, boundary));
        bodyIn.addEOFListener(this); // decodes the signature once the content has been read

        // The digest algorithms come from micalg because the content is hashed while it streams,
        // before any SignerInfo has been decoded.
        signedData = new SMimeSigned(bodyIn, digestAlgorithms);
      }
      else if (cType.match("application/x-pkcs7-mime") ||
               cType.match("application/pkcs7-mime")) {
        // pkcs7-mime without smime-type is treated as signed-data.
        smimeType = cType.getParameter("smime-type");
        if (smimeType == null) {
          // default
          smimeType = SIGNED_DATA;
        }

        signedData = new SMimeSigned(ds.getInputStream());
      }
      else {
        throw new IOException("Unknown mime type: " + contentType);
      }
    }
    catch (MessagingException me) {
      // Only the message text of the MessagingException is kept.
      throw new IOException("Error reading message content: " + me.toString());
    }
  }

  /**
   * Starts building a new signature. To sign data, use {@link #setContent(Object, String)} and
   * {@link #addSigner(SignerInfo)} or {@link #addSigner(PrivateKey,X509Certificate)} later.
   * If the boolean opaque parameter is true, a pkcs7-mime message is generated, otherwise
   * a multipart/signed message.
   *
   * @param opaque if false, a multipart/signed message is created, otherwise an application/pkcs7-mime
   *        message is generated.
   */
  public SignedContent(boolean opaque)
  {
    this(opaque, (String) null);
  }

  /**
   * Starts building a new signature. To sign data, use {@link #setContent(Object, String)} and
   * {@link #addSigner(SignerInfo)} or {@link #addSigner(PrivateKey,X509Certificate)} later.
   * If the boolean opaque parameter is true, a pkcs7-mime message is generated, otherwise
   * a multipart/signed message. The given canonicalizer is used for the signed body part
   * of a multipart/signed message.
   *
   * @param opaque if false, a multipart/signed message is created, otherwise an application/pkcs7-mime
   *        message is generated.
   * @param canonicalizer the canonicalizer to be used.
   *
   * @see #SignedContent(boolean) for constructor using no canonicalizer.
   */
  public SignedContent(boolean opaque, Canonicalizer canonicalizer)
  {
    this(opaque, (String) null);
    this.canonicalizer = canonicalizer;
  }

  /**
   * Starts building a new signature of the given S/MIME type. A certs-only message is
   * always opaque.
   *
   * @param opaque if message parts should be combined in a PKCS#7 signedData
   *        container or multipart/signed.
   * @param smimeType one of {@link #SIGNED_DATA},{@link #CERTS_ONLY} or null.
   */
  public SignedContent(boolean opaque, String smimeType)
  {
    // super("signed") builds a multipart/signed type with a fresh boundary. For opaque messages it
    // is replaced below.
    super("signed");
    this.opaque = opaque;
    // New content starts dirty, so writeTo always generates output instead of copying a source.
    dirty = true;

    checkSMimeParts = SMimeParameters.getCheckForSMimeParts();

    if (smimeType != null) {
      // Surrounding blanks are trimmed. An all-blank type adds no smime-type parameter.
      this.smimeType = smimeType.trim();
      if (this.smimeType.length() > 0) {
        if (CERTS_ONLY.equals(this.smimeType)) {
          // Certs-only carries no content part, so the field is set to opaque.
          this.opaque = true;
        }
      }
    }

    if (this.opaque == true) {

      signedData = new SMimeSigned(null, 1);

      ContentType contentType = new ContentType("application", SMimeParameters.mimeType, null);
      // Opaque messages are named smime.p7m, or smime.p7c for certs-only.
      contentType.setParameter("name", "smime.p7m");
      if (this.smimeType != null && this.smimeType.length() > 0) {
        contentType.setParameter("smime-type", this.smimeType);
        if (CERTS_ONLY.equals(this.smimeType)) {
          contentType.setParameter("name", "smime.p7c");
        }
      }

      super.contentType = contentType.toString();
    }
    else {

      // setContentInternal later casts signedData to JMailSMimeSigned for multipart/signed, so
      // this type is required here.
      signedData = new JMailSMimeSigned(null, 2);

      try {
        ContentType contentType = new ContentType(super.contentType);
        contentType.setParameter("protocol", SMimeParameters.signatureMimeType);
        // default hash
        contentType.setParameter("micalg", "sha1");
        super.contentType = contentType.toString();
      }
      catch (ParseException ex) {
        throw new InternalErrorException(ex);
      }
    }

  }

  /**
   * Parses the encapsulated content into a MimeMessage only once; later calls return the cached
   * handler. The security label is checked on every call that asks for it, before the content is
   * handed out. Reading the content is also what makes the signer information of a parsed message
   * available.
   */
  private DataHandler loadDataHandler(boolean processesESSSecurityLabel)
    throws MessagingException
  {
    if (processesESSSecurityLabel == true) {
      processSecurityLabel();
    }

    if (dataHandler == null && signedData != null) {
      InputStream dataIn = new BufferedInputStream(signedData.getInputStream());
      // With a temporary directory configured, the content is buffered through SMimeUtil first. An
      // IOException there is rethrown with only its message text.
      if (SMimeParameters.hasTempDirectory()) {
        try {
          dataIn = SMimeUtil.bufferContent(dataIn);
        }
        catch (IOException ex) {
          throw new MessagingException(ex.toString());
        }
      }
      mimeMessage = new MimeMessage(null, dataIn);
      dataHandler = mimeMessage.getDataHandler();

      SMimeParameters.setDataHandlerCommandMap(dataHandler);
    }

    return dataHandler;
  }

  /**
   * Does nothing without a handler or when there are no SignerInfos. Every signer must carry the
   * same ESSSecurityLabel, otherwise a runtime SecurityLabelException is thrown. getSignerInfos
   * may load the content, but with label processing off, so this does not recurse.
   */
  private void processSecurityLabel()
  {
    if (securityLabelHandler != null) {
      SignerInfo[] signerInfos = getSignerInfos();
      ESSSecurityLabel essSecurityLabel;

      if (signerInfos.length > 0) {
        try {
          essSecurityLabel = ESSUtil.getESSSecurityLabel(signerInfos);
        }
        catch (CodingException ex) {
          throw new SecurityLabelException("Error parsing ESSSecurityLabel attribute: " +
                                           ex.toString());
        }
        catch (ESSException ex) {
          throw new SecurityLabelException(
              "Not all SignerInfos contain the same ESSSecurityLabel attribute as required.");
        }

        securityLabelHandler.processESSSecurityLabel(essSecurityLabel, signerInfos);
      }
    }
  }

  private void setContentInternal(DataHandler dh, boolean copyHeaders,
      boolean updateEncoding, boolean setIdentifier, Enumeration headers)
    throws MessagingException
  {
    if (dh == null) {
      throw new NullPointerException("Cannot set null content!");
    }

    dh = SMimeContent.unwrapMimePartHandler(dh);
    SMimeParameters.setDataHandlerCommandMap(dh);

    // With checking enabled, any multipart except multipart/signed must be an SMimeMultipart. A
    // stream returned as content is closed again either way.
    if (checkSMimeParts == true) {
      String dhContentType = dh.getContentType();
      if (dhContentType.startsWith("multipart") &&
          !dhContentType.startsWith("multipart/signed")) {
        Object o = null;
        try {
          o = dh.getContent();
          if (!(o instanceof SMimeMultipart)) {
            throw new SMimeRuntimeException(
                "Please use SMimeMultipart instead of MimeMultipart!");
          }
        }
        catch (IOException ex) {
          throw new SMimeRuntimeException("Error accessing content: " + ex.toString());
        }
        finally {
          if (o != null && o instanceof InputStream) {
            try {
              ((InputStream) o).close();
            }
            catch (IOException ex2) {
              ;
            }
          }
        }
      }
    }

    // Stored before branching, because the opaque branch below reads the field rather than dh.
    this.dataHandler = dh;

    if (copyHeaders) {
      this.content = SMimeParameters.extractCryptoContent(dh);
    }

    dirty = true;
    if (opaque) {
      // An opaque message without a type is labelled signed-data on first content set.
      if (smimeType == null) {
        smimeType = SIGNED_DATA;
        ContentType contentType = new ContentType(super.contentType);
        contentType.setParameter("smime-type", smimeType);
        super.contentType = contentType.toString();
      }

      /* check first if this is already MimeMessage */
      boolean isMessage = false;
      // Content that already is a MimeMessage is used as is, keeping its own headers, instead of
      // being wrapped in a new message.
      if (dataHandler.getContentType().startsWith("message")) {
        Object o = null;
        try {
          // access content checks for MimeMessage instance
          o = dataHandler.getContent();
          if (o instanceof MimeMessage) {
            mimeMessage = (MimeMessage) o;
            isMessage = true;
          }
        }
        catch (IOException ex) {
          throw new MessagingException(ex.getMessage());
        }
        finally {
          if (o != null && o instanceof InputStream) {
            try {
              ((InputStream) o).close();
            }
            catch (IOException ex2) {
              ;
            }
          }
        }
      }

      if (isMessage == false) {
        mimeMessage = new MimeMessage((javax.mail.Session) null);
        mimeMessage.setDataHandler(dh);
      }

      if (headers != null) {
        while (headers.hasMoreElements()) {
          javax.mail.Header header = (javax.mail.Header) headers.nextElement();
          mimeMessage.setHeader(header.getName(), header.getValue());
        }
      }

      if (contentHeaders != null && updateEncoding == true) {
        SMimeUtil.copyHeaders(mimeMessage, contentHeaders.getHeaders(), false);
      }

      if (content != null) {
        content.setHeaders(mimeMessage);
      }

      if (setIdentifier == true) {
        mimeMessage.saveChanges();
      }

      // saveChanges on the wrapper adds Message-ID and Mime-Version. They are removed so they do
      // not end up inside the signed entity. A supplied message keeps its own.
      if (isMessage == false) {
        // Write content will add these header as soon
        // as you call save changes again.
        mimeMessage.removeHeader("Message-ID");
        mimeMessage.removeHeader("Mime-Version");
      }
    }
    else {
      // The signature part's data handler wraps signedData, so the signature is produced when this
      // part is written.
      MimeBodyPart signature = new MimeBodyPart();
      String mimeType = SMimeParameters.signatureMimeType;
      ContentType contentType = new ContentType(mimeType);
      contentType.setParameter("name", "smime.p7s");

      DataHandler dhs = new DataHandler(signedData, contentType.toString());
      SMimeParameters.setDataHandlerCommandMap(dhs);

      signature.setDataHandler(dhs);
      signature.setDisposition("attachment");
      signature.setFileName("smime.p7s");
      signature.setHeader("Content-Transfer-Encoding", "base64");

      // The body part is bound to the JMailSMimeSigned created by the constructor and is written
      // with the canonicalizer. That cast holds only for multipart/signed instances.
      SMimeBodyPart body = new SMimeBodyPart(dataHandler, (JMailSMimeSigned) signedData);
      body.setCanonicalizer(canonicalizer);

      if (headers != null) {
        while (headers.hasMoreElements()) {
          javax.mail.Header header = (javax.mail.Header) headers.nextElement();
          body.setHeader(header.getName(), header.getValue());
        }
      }

      if (contentHeaders != null && updateEncoding == true) {
        SMimeUtil.copyHeaders(body, contentHeaders.getHeaders(), false);
      }

      if (content != null) {
        content.setHeaders(body);
      }

      ((JMailSMimeSigned) signedData).setBodyPart(body);
      super.addBodyPart(body, 0);
      super.addBodyPart(signature, 1);
      super.updateHeaders();
    }
  }

  // Sets the micalg parameter of a multipart/signed content type to the digest algorithms in use.
  private void updateMicAlg()
  {
    try {
      if (!opaque) {
        AlgorithmID[] digestAlgs = signedData.getDigestAlgorithms();
        // SHA-1 alone is already the default micalg
        if (digestAlgs == null || (digestAlgs.length == 1 && digestAlgs[0].equals(AlgorithmID.sha1))) {
          return;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < digestAlgs.length; i++) {
          if (i > 0) {
            buf.append(",");
          }
          String name = digestAlgs[i].getImplementationName();
          if (name == null) {
            // no implementation name known for this algorithm
            name = digestAlgs[i].getAlgorithm().getName();
          }
          if (name != null) {
            buf.append(name.toLowerCase());
          }
        }
        ContentType contentType = new ContentType(super.contentType);
        contentType.setParameter("micalg", buf.toString());
        super.contentType = contentType.toString();
      }
    }
    catch (ParseException ex) {
      // should not occur
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Changes the line buffer size used for detecting headers. A value less than or
   * equal to 0 resets the size to 8192.
   *
   * @param size line buffer size for detecting headers.
   */
  public static void setLineBufferSize(int size)
  {
    // A value of zero or less restores the 8192 default for all later parsed messages.
    if (size <= 0)
      size = 8192;
    lineBufferSize = size;
  }

  // body parts are managed internally; parts added from outside are ignored
  public void addBodyPart(BodyPart part)
  {
  }

  public void addBodyPart(BodyPart part, int index)
  {
  }

  /**
   * Adds another, already built signer to this SignedContent.
   *
   * @param signer The signer that should be added.
   */
  public void addSigner(SignerInfo signer)
  {
    // Each added signer may change micalg. It also marks the content dirty, so writeTo regenerates
    // the message.
    signedData.addSignerInfo(signer);
    updateMicAlg();
    dirty = true;
  }

  /**
   * Adds another signer to this SignedContent using the given private key and certificate.
   *
   * @param signerKey the signer's private key.
   * @param signerCertificate the signer's certificate.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate)
  {
    signedData.addSigner(signerKey, signerCertificate, null, false);
    updateMicAlg();
    dirty = true;
  }

  /**
   * Adds another signer to this SignedContent using the specified
   * signature and hash algorithm.
   *
   * @param signerKey the signers private key.
   * @param signerCertificate the signers certificate.
   * @param serviceID the identifier of the digital signature algorithm used
   *        for the signature.
   * @param micAlgorithm the message digest algorithm used to hash the content.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      AlgorithmID serviceID, AlgorithmID micAlgorithm)
  {
    signedData.addSigner(signerKey, signerCertificate, serviceID, micAlgorithm,
        (X509Certificate) null, false);
    updateMicAlg();
    dirty = true;
  }

  /**
   * Adds another signer to this SignedContent using the specified certificate identifier.
   *
   * @param signerKey the signers private key.
   * @param signerCertificate the signers certificate.
   * @param algorithmId identifies the digital signature algorithm used
   *        for the signature.
   * @param micAlgorithm the message digest algorithm to be used for hashing the message
   *        content.
   * @param signerIdentifier the identifier for the signature certificate.
   * @param addCertificate whether or not to include the certificate.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      AlgorithmID algorithmId, AlgorithmID micAlgorithm, CertificateIdentifier signerIdentifier, boolean addCertificate)
  {
    signedData.addSigner(signerKey, signerCertificate, algorithmId, micAlgorithm,
        signerIdentifier, addCertificate);
    updateMicAlg();
    dirty = true;
  }

  /**
   * Adds another signer to this SignedContent using the specified signature and
   * hash algorithm and an additional certificate.
   *
   * @param signerKey the signers private key.
   * @param signerCertificate the signers certificate.
   * @param algorithmId identifies the digital signature algorithm used
   *        for the signature.
   * @param micAlgorithm the message digest algorithm to be used for hashing the message
   *        content.
   * @param certificate an additional certificate, or null.
   * @param addCertificate whether or not to include the additional certificate.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      AlgorithmID algorithmId, AlgorithmID micAlgorithm, X509Certificate certificate, boolean addCertificate)
  {
    signedData.addSigner(signerKey, signerCertificate, algorithmId, micAlgorithm,
        certificate, addCertificate);
    updateMicAlg();
    dirty = true;
  }

  /**
   * Adds another signer to this SignedContent using the specified
   * signature and hash algorithm. The given attributes will be included in the
   * signedAttributes field of the SignerInfo.
   *
   * @param signerKey the signers private key.
   * @param signerCertificate the signers certificate.
   * @param algorithmId the identifier of the digital signature algorithm used
   *        for the signature.
   * @param micAlgorithm the message digest algorithm to use for hashing the message
   *        content.
   * @param signedAttributes specifies additional signed attributes that should be
   *        included in the SignerInfo, or null.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      AlgorithmID algorithmId, AlgorithmID micAlgorithm, Attribute[] signedAttributes)
  {
    signedData.addSigner(signerKey, signerCertificate, algorithmId, micAlgorithm, signedAttributes);
    updateMicAlg();
    dirty = true;
  }

  /**
   * Adds another signer to this SignedContent. If an additional certificate is specified
   * it may be included in the signed object.
   *
   * @param signerKey the signers private key.
   * @param signerCertificate the signers certificate.
   * @param signerCertificateChain an additional certificate, or null.
   * @param addCrls only applies if an additional certificate is specified.
   */
  public void addSigner(PrivateKey signerKey, X509Certificate signerCertificate,
      X509Certificate signerCertificateChain, boolean addCrls)
  {
    // CRLs are included only together with an additional certificate.
    signedData.addSigner(signerKey, signerCertificate,
        signerCertificateChain,
        signerCertificateChain != null && addCrls);
    updateMicAlg();
    dirty = true;
  }

  public void checkForSMimeParts(boolean check)
  {
    this.checkSMimeParts = check;
  }

  public void clearAllSigners()
  {
    try {
      // Failures are ignored; micalg and dirty are left as they were.
      signedData.setSignerInfos(new SignerInfo[0]);
    }
    catch (Exception ex) {
      ;
    }
  }

  /**
   * For parsed messages the CRLs, certificates and SignerInfos are often only known after the
   * content has been read. An empty result with no content loaded yet therefore triggers a load
   * and a second query. Load errors are swallowed, and null becomes an empty array.
   */
  public X509CRL[] getCRLs()
  {
    X509CRL[] crls = null;
    if (signedData != null) {
      crls = signedData.getCRLs();
      if (crls.length == 0 && dataHandler == null) {
        // forces loading data handler & signer information
        try {
          loadDataHandler(false);
        }
        catch (Exception ex) {
          if (debugMode) {
            ex.printStackTrace();
          }
        }

        crls = signedData.getCRLs();
      }
    }

    return crls == null ? new X509CRL[0] : crls;
  }

  /**
   * Gets the certificate contained in this SignedContent with the
   * specified SignerIdentifier.
   *
   * @param signerIdentifier the signerIdentifier describes the certificate.
   *
   * @return the desired certificate, or null if the certificate is not
   *         contained in this SignedContent.
   */
  public X509Certificate getCertificate(CertificateIdentifier signerIdentifier) throws CMSException
  {
    X509Certificate result = null;
    if (signedData != null) {
      // Unlike the other getters, this loads the content when no certificates are present,
      // whatever the lookup would return.
      if (dataHandler == null && signedData.getCertificates().length == 0) {
        // forces loading data handler & signer information
        try {
          loadDataHandler(false);
        }
        catch (Exception ex) {
          if (debugMode) {
            ex.printStackTrace();
          }
        }
      }

      result = signedData.getCertificate(signerIdentifier);
    }
    return result;

  }

  public Certificate[] getCertificates()
  {
    Certificate[] certs = null;
    if (signedData != null) {
      certs = signedData.getCertificates();
      if (certs.length == 0 && dataHandler == null) {
        // forces loading data handler & signer information
        try {
          loadDataHandler(false);
        }
        catch (Exception ex) {
          if (debugMode) {
            ex.printStackTrace();
          }
        }

        certs = signedData.getCertificates();
      }
    }

    return certs == null ? new Certificate[0] : certs;
  }

  public Object getContent()
    throws IOException, MessagingException
  {
    DataHandler dh = loadDataHandler(true);
    return dh != null ? dh.getContent() : null;
  }

  public InputStream getContentInputStream()
    throws MessagingException, IOException
  {
    processSecurityLabel();
    InputStream in = null;

    // Without a data handler the stream comes straight from signedData, so reading it consumes the
    // signed content.
    if (dataHandler == null) {
      in = signedData.getInputStream();
    }
    else if (mimeMessage == null) {
      // In multipart/signed mode a data handler is set but mimeMessage never is, so this path is
      // reached there.
      throw new NullPointerException("No content to read!");
    }
    else {

      PartWriterThread partWriter = null;
      try {
        PipedOutputStream pipedOut = new PipedOutputStream();
        in = new PipedInputStream(pipedOut);

        // The writer thread fills the pipe concurrently. The caller has to keep reading the
        // returned stream, otherwise the writer blocks once the pipe buffer is full.
        partWriter = new PartWriterThread(mimeMessage, pipedOut);
        partWriter.start();
      }
      finally {
        if (partWriter != null) {
          Throwable ex = partWriter.getException();
          if (ex != null) {
            throw new IOException("Error reading content: " + ex.toString());
          }
        }
      }
    }

    return in;
  }

  public DataHandler getDataHandler()
    throws MessagingException
  {
    return loadDataHandler(true);
  }

  public InputStream getInputStream()
    throws IOException, MessagingException
  {
    DataHandler dh = getDataHandler();
    return dh != null ? dh.getInputStream() : null;
  }

  /**
   * Unset types are reported as signed-data, also for multipart/signed.
   */
  public String getSMimeType()
  {
    if (smimeType == null) {
      smimeType = SIGNED_DATA;
    }
    return smimeType;
  }

  public SecurityLabelHandler getSecurityLabelHandler()
  {
    return securityLabelHandler;
  }

  public SignerInfo[] getSignerInfos()
  {
    SignerInfo[] signerInfos = null;
    if (signedData != null) {
      signerInfos = signedData.getSignerInfos();
      if (signerInfos.length == 0 && dataHandler == null) {
        // forces loading data handler & signer information
        try {
          loadDataHandler(false);
        }
        catch (Exception ex) {
          if (debugMode) {
            ex.printStackTrace();
          }
        }

        signerInfos = signedData.getSignerInfos();
      }
    }

    return signerInfos == null ? new SignerInfo[0] : signerInfos;
  }

  /**
   * Called once the canonicalized content reaches the boundary, with lineInput positioned at the
   * signature part's headers. Header lines are read up to the first empty line. Any line
   * mentioning content-transfer-encoding selects the encoding by substring, so
   * "Content-Transfer-Encoding: BASE64" gives base64. If no such line is found, 7bit is used.
   */
  public void notifyEOF()
    throws IOException
  {
    String line;
    String contentEncoding = "7bit";

    // Skip headers...
    do {
      line = lineInput.readLine();
      if (line == null) {
        throw new IOException("Unexpected end of stream: missing signature part!");
      }
      String lcLine = line.toLowerCase();

      if (lcLine.indexOf("content-transfer-encoding") != -1) {
        if (lcLine.indexOf("binary") != -1) {
          contentEncoding = "binary";
        }
        else if (lcLine.indexOf("base64") != -1) {
          contentEncoding = "base64";
        }
        else if (lcLine.indexOf("8bit") != -1) {
          contentEncoding = "8bit";
        }
        else if (lcLine.indexOf("quoted-printable") != -1) {
          contentEncoding = "quoted-printable";
        }
      }

      if (debugMode) {
        System.out.println(line);
      }
    } while (line.length() > 0);

    try {
      // The rest of the stream is the signature part body. It is transfer-decoded before the
      // SignedData parser sees it.
      signedData.decode(MimeUtility.decode(lineInput, contentEncoding));
    }
    catch (CMSException ex) {
      throw new IOException("SignedData decoding error: " + ex.toString());
    }
    catch (MessagingException ex) {
      throw new IOException("Error in content transfer encoding: " + ex.toString());
    }
  }

  public void setBlockSize(int size)
  {
    blockSize = size;
    if (signedData != null) {
      signedData.setBlockSize(blockSize);
    }
  }

  public void setCRLs(X509CRL[] crls)
  {
    signedData.setCRLs(crls);
    dirty = true;
  }

  public void setCertificates(Certificate[] certificates)
  {
    signedData.setCertificates(certificates);
    dirty = true;
  }

  /**
   * A Part contributes its data handler and all its headers. If its type is missing, the given
   * type is set first. Any failure falls back to wrapping the object itself in a new DataHandler
   * with the given type.
   */
  public void setContent(Object content, String type)
    throws MessagingException
  {
    boolean processed = false;

    if (content instanceof javax.mail.Part) {
      try {
        Part cPart = (Part) content;

        DataHandler dh = cPart.getDataHandler();
        if (dh != null) {
          if (cPart.getContentType() == null) {
            cPart.setHeader("Content-Type", type);
          }
          setContentInternal(dh, true, true, true, ((javax.mail.Part) content).getAllHeaders());
          processed = true;
        }
      }
      catch (Exception ex) {
        if (debugMode) {
          System.out.println("Error setting content data handler: ");
          ex.printStackTrace();
        }
        processed = false;
      }
    }

    if (processed == false) {
      // A CryptoContent is kept so its setHeaders is applied to the inner part.
      if (content instanceof CryptoContent) {
        this.content = (CryptoContent) content;
      }
      else {
        this.content = null;
      }
      setContentInternal(new DataHandler(content, type), false, true, true, null);
    }
  }

  public void setContent(Multipart content)
    throws MessagingException
  {
    // Only a nested SignedContent is kept as CryptoContent; other multiparts contribute no extra
    // headers.
    if (content instanceof SignedContent) {
      this.content = (SignedContent) content;
    }
    else {
      this.content = null;
    }
    setContentInternal(new DataHandler(content, content.getContentType()), false, true, true, null);
  }

  public void setContentContentHeaders(Header[] headers)
  {
    if (contentHeaders == null) {
      contentHeaders = new TransferEncodingHeaders();
    }

    // Headers are copied only when they changed. In multipart/signed mode the target is the first
    // part, and only when exactly two parts exist; otherwise the wrapper message is used.
    if (contentHeaders.setHeaders(headers)) {
      dirty = true;

      InternetHeaders h = contentHeaders.getHeaders();
      if (h != null) {
        MimePart part = mimeMessage;
        if (opaque == false) {
          // first body part is our content
          try {

            if (super.getCount() == 2) {
              part = (MimePart) super.getBodyPart(0);
            }
          }
          catch (Exception ex) {
            if (debugMode) {
              System.out.println("Cannot set content content headers: ");
              ex.printStackTrace();
            }
          }
        }

        try {
          SMimeUtil.copyHeaders(part, h, true);
        }
        catch (MessagingException ex) {
          throw new SMimeRuntimeException("Error setting header: " + ex.toString(), ex);
        }
      }
    }
  }

  public void setContentContentTransferEncoding(String name)
  {
    if (contentHeaders == null) {
      contentHeaders = new TransferEncodingHeaders();
    }

    if (contentHeaders.setContentTransferEncoding(name)) {
      dirty = true;

      MimePart part = mimeMessage;
      if (opaque == false) {
        // first body part is our content
        try {
          if (super.getCount() == 2) {
            part = (MimePart) super.getBodyPart(0);
          }
        }
        catch (Exception ex) {
          if (debugMode) {
            System.out.println("Cannot set content content transfer encoding: ");
            ex.printStackTrace();
          }
        }
      }

      try {
        if (part != null) {
          part.setHeader("Content-Transfer-Encoding", name);
          if (part instanceof MimeMessage) {
            // saveChanges refreshes the wrapper's derived headers after the encoding change.
            mimeMessage.saveChanges();
          }
        }
      }
      catch (MessagingException ex) {
        throw new SMimeRuntimeException("Error setting header: " + ex.toString(), ex);
      }
    }
  }

  public void setDataHandler(DataHandler dh)
    throws MessagingException
  {
    setContentInternal(dh, true, true, true, null);
  }

  /**
   * Sets the disposition, file name and transfer encoding headers of the given part
   * if this content is opaque.
   */
  public void setHeaders(javax.mail.Part p)
  {
    try {
      if (opaque) {
        p.setDisposition(javax.mail.Part.ATTACHMENT);
        if (CERTS_ONLY.equals(smimeType)) {
          p.setFileName("smime.p7c");
        }
        else {
          p.setFileName("smime.p7m");
        }
        p.setHeader("Content-Transfer-Encoding", "base64");
      }
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Sets a security label handler. If a handler is registered, it processes the
   * ESSSecurityLabel attribute of the signer infos before the content is accessed.
   *
   * @param securityLabelHandler the handler used to process ESS security labels.
   */
  public void setSecurityLabelHandler(SecurityLabelHandler securityLabelHandler)
  {
    this.securityLabelHandler = securityLabelHandler;
  }

  public void setText(String content)
    throws MessagingException
  {
    setDataHandler(new DataHandler(content, "text/plain"));
  }

  /**
   * This keeps the content type built by the constructor and updateMicAlg. Body-part headers are
   * updated only by the explicit super.updateHeaders call in setContentInternal.
   */
  protected void updateHeaders()
  {
    // overwrite - do not call super.updateHeaders();
  }

  /**
   * Verifies the signature using the given trusted certificate.
   *
   * @param trustedCA the trusted certificate.
   *
   * @return the SignerInfo of the verified signature.
   *
   * @throws CMSSignatureException if the signature cannot be verified.
   */
  public SignerInfo verify(X509Certificate trustedCA)
    throws CMSSignatureException
  {
    // A certs-only message has no signature, so verification is refused.
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw (new CMSSignatureException("S/MIME message contains only certificates!"));
    }

    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData parsed!");
    }
    // Load errors are ignored here even when no SignerInfo was parsed. The failure then surfaces
    // from signedData.verify.
    if (dataHandler == null) {
      // forces loading data handler & signer information
      try {
        loadDataHandler(false);
      }
      catch (Exception ex) {
        if (debugMode) {
          ex.printStackTrace();
        }
      }
    }
    return signedData.verify(trustedCA);
  }

  /**
   * Verifies the signature of the first signerInfo.
   *
   * @return the certificate that was used to create the signature of this
   *         SignedContent and is contained in this SignedContent, or null, if the
   *         SignedContent does not contain the certificate.
   *
   * @throws CMSSignatureException if the signature cannot be verified.
   */
  public X509Certificate verify()
    throws CMSSignatureException
  {
    return verify(0);
  }

  /**
   * Returns the certificate of the signer specified in the signerInfo
   * structure with the specified number and verifies the signature of this signerInfo.
   *
   * @param signerInfoNumber the signerInfo number to verify, started with 0. Most messages
   *                         contain only one signerInfo.
   *
   * @return the certificate that was used to create the signature of this signerInfo
   *         and is contained in this SignedContent, or null, if the
   *         SignedContent does not contain the certificate.
   *
   * @throws CMSSignatureException if the signature cannot be verified.
   */
  public X509Certificate verify(int signerInfoNumber)
    throws CMSSignatureException
  {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw (new CMSSignatureException("S/MIME message contains only certificates!"));
    }

    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }
    if (dataHandler == null) {
      // forces loading data handler & signer information
      try {
        loadDataHandler(false);
      }
      catch (Exception ex) {
        if (debugMode) {
          ex.printStackTrace();
        }
        // A load failure is rethrown only when no SignerInfo was parsed. Otherwise verification
        // proceeds with what is already there.
        if (signedData.getSignerInfos().length == 0) {
          throw new CMSSignatureException(ex);
        }
      }
    }
    return signedData.verify(signerInfoNumber);
  }

  /**
   * Verifies the signature of the first signerInfo using the given public key.
   *
   * @param signerPublicKey the public key from the signer whose signature of the
   *        SignedData object shall be verified.
   *
   * @throws CMSSignatureException if the signature cannot be verified.
   */
  public void verify(PublicKey signerPublicKey)
    throws CMSSignatureException
  {
    verify(signerPublicKey, 0);
  }

  /**
   * Verifies the signature of the signerInfo with the specified number
   * using the specified signer public key.
   *
   * @param signerPublicKey the public key from the signer whose signature of the
   *        SignedData object shall be verified.
   * @param signerInfoNumber the signerInfo number to verify, started with 0. Most messages
   *                         contain only one signerInfo.
   *
   * @throws CMSSignatureException if the signature cannot be verified.
   */
  public void verify(PublicKey signerPublicKey, int signerInfoNumber)
    throws CMSSignatureException
  {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw (new CMSSignatureException("S/MIME message contains only certificates!"));
    }

    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }
    if (dataHandler == null) {
      // forces loading data handler & signer information
      try {
        loadDataHandler(false);
      }
      catch (Exception ex) {
        if (debugMode) {
          ex.printStackTrace();
        }
        if (signedData.getSignerInfos().length == 0) {
          throw new CMSSignatureException(ex);
        }
      }
    }
    signedData.verify(signerPublicKey, signerInfoNumber);
  }

  public void writeTo(OutputStream out)
    throws IOException, MessagingException
  {
    PartWriterThread partWriter = null;

    // after a change the original data source is no longer written
    if (dirty) {
      // Once anything has changed, ds is dropped for good, so even a failed write later will not
      // fall back to the original bytes.
      super.ds = null;
    }

    if (super.ds != null) {
      InputStream dsIn = super.ds.getInputStream();
      if (dsIn != null) {
        try {
          Utils.copyStream(dsIn, out, new byte[8192]);
        }
        finally {
          if (dsIn != null) {
            try {
              dsIn.close();
            }
            catch (IOException ex) {
              ;
            }
          }
        }
        return;
      }
    }

    if (opaque) {
      InputStream in = null;

      // A certs-only message needs at least one certificate or CRL.
      if (CERTS_ONLY.equals(smimeType)) {
        if ((signedData.getCertificates() == null || signedData.getCertificates().length == 0) &&
            (signedData.getCRLs() == null || signedData.getCRLs().length == 0)) {
          throw new IOException("Cannot create certs-only message. No certificates or crls are set!");
        }
      }
      else {

        if (dataHandler == null || mimeMessage == null) {
          throw new NullPointerException("Cannot send message! No content data available!");
        }

        if (signedData == null) {
          throw new NullPointerException("Cannot sign message! Missing signer information!");
        }

        // The content is written by a separate thread into a pipe while signedData reads the other
        // end and signs it. Previous signatures are cleared before the new input is set.
        PipedOutputStream pipedOut = new PipedOutputStream();
        in = new PipedInputStream(pipedOut);

        partWriter = new PartWriterThread(mimeMessage, pipedOut);
        partWriter.start();

        signedData.clearSignatures(false, true);
        signedData.setInputStream(in);
      }

      dirty = false;
      try {
        signedData.writeTo(out, blockSize);
      }
      catch (Exception ex) {
        throw new MessagingException(ex.toString());
      }
      finally {
        // Closing the reading end keeps the writer thread from blocking on a full pipe when
        // signing stops early. Errors recorded by the writer are reported after the SignedData
        // error, if any.
        if (in != null) {
          in.close();
          in = null;
        }

        if (partWriter != null) {
          Throwable partWriterException = partWriter.getException();
          if (partWriterException != null) {
            throw new MessagingException(partWriterException.toString());
          }
        }
      }

    }
    else {
      if (signedData != null) {
        // The block size is reapplied before both parts are written. Writing the signature part
        // generates the signature.
        signedData.setBlockSize(blockSize);
      }
      dirty = false;
      super.writeTo(out);
    }
  }

}
