package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * A CMS <code>SignedData</code> that keeps its content in memory.
 */
public class SignedData extends SignedDataStream implements Content {

  private EncapsulatedContentInfo contentInfo;

  /**
   * The content of this <code>SignedData</code>.
   */
  byte[] content;

  /**
   * Creates empty <code>SignedData</code> object.
   */
  protected SignedData() {
    // A negative block size makes toASN1Object use a definite-length SEQUENCE unless the caller
    // passes a positive one.
    blockSize_ = -1;
  }

  /**
   *
   * @param o The ASN.1 structure
   * @exception CMSParsingException if this is no valid <code>SignedData</code>
   */
  public SignedData(ASN1Object o) throws CMSParsingException {
    this(o, null);
  }

  /**
   *
   * @param o The ASN.1 structure
   * @param securityProvider_
   * @exception CMSParsingException if this is no valid <code>SignedData</code>
   */
  public SignedData(ASN1Object o, SecurityProvider securityProvider_)
      throws CMSParsingException {
    this();
    // The provider is assigned before decode so that it is already in place while decoding.
    this.securityProvider_ = securityProvider_;
    decode(o);
  }

  /**
   * Creates a new empty <code>SignedData</code> object of the specified type.
   *
   * @param contentOID The type of the <code>SignedData</code>object.
   */
  public SignedData(ObjectID contentOID) {
    super(contentOID);
    blockSize_ = -1;
  }

  /**
   *
   * @param in the InputStream containing the DER-encoded <code>SignedData</code>.
   * @exception CMSParsingException if this is no valid <code>SignedData</code>
   */
  public SignedData(InputStream in) throws CMSParsingException {
    this(in, null);
  }

  /**
   *
   * @param in the InputStream containing the DER-encoded <code>SignedData</code>.
   * @param securityProvider_
   * @exception CMSParsingException if this is no valid <code>SignedData</code>
   */
  public SignedData(InputStream in, SecurityProvider securityProvider_)
      throws CMSParsingException {

    this();
    this.securityProvider_ = securityProvider_;
    decode(in);
  }

  /**
   * Creates a new <code>SignedData</code> from the specified content.
   * The content type (the object id) in this <code>SignedData</code> is
   * set to <code>cms_data</code>!
   *
   * @param content The content to be signed.
   * @param mode The processing mode: <code>EXPLICIT</code>
   *             or <code>IMPLICIT</code>
   */
  public SignedData(byte[] content, int mode) {
    this();
    // Only the two known modes are accepted; anything else fails before any field is set.
    if (mode != EXPLICIT && mode != IMPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode
          + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT
          + " (explicit)");
    }
    this.content = content;
    this.mode_ = mode;
    this.contentType_ = ObjectID.cms_data;
  }

  /**
   * Creates a new <code>SignedData</code> from the specified content.
   *
   * @param content The content to be signed.
   * @param contentType The type of the content.
   * @param mode The processing mode: <code>EXPLICIT</code>
   *             or <code>IMPLICIT</code>
   */
  public SignedData(byte[] content, ObjectID contentType, int mode) {
    this();
    if (mode != EXPLICIT && mode != IMPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode
          + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT
          + " (explicit)");
    }
    this.content = content;
    this.mode_ = mode;
    this.contentType_ = contentType;
    // Any encapsulated type other than data raises the version to 3.
    if (!this.contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 3;
    }
  }

  /**
   * Detached <code>SignedData</code> constructor. The content is only used
   * for computing the digests; the mode is set to explicit.
   *
   * @param content The (actual) content to be hashed.
   * @param digests Indicates for which mechanisms the digests of the content
   *        shall be computed.
   * @exception NoSuchAlgorithmException if one of the given algorithms is not supported.
   */
  public SignedData(byte[] content, AlgorithmID[] digests)
      throws NoSuchAlgorithmException {
    this(content, digests, null);
  }

  /**
   * Detached <code>SignedData</code> constructor with provider. The content
   * is only used for computing the digests; the mode is set to explicit.
   *
   * @param content The (actual) content to be hashed.
   * @param digests Indicates for which mechanisms the digests of the content
   *        shall be computed.
   * @param securityProvider_ The security provider to be used.
   * @exception NoSuchAlgorithmException if one of the given algorithms is not
   *            supported.
   */
  public SignedData(byte[] content, AlgorithmID[] digests,
      SecurityProvider securityProvider_) throws NoSuchAlgorithmException {
    this();
    this.securityProvider_ = securityProvider_;
    this.content = content;
    // Detached: toASN1Object embeds content only in IMPLICIT mode, so this content is only hashed.
    this.mode_ = EXPLICIT;
    this.contentType_ = ObjectID.cms_data;
    this.digests.addAllAlgorithms(digests);
    // This computes the hashes of the content for every registered digest algorithm. It can throw
    // NoSuchAlgorithmException for an unsupported algorithm.
    updateVersion();
  }

  /**
   * Computes the digests of the content for the registered digest algorithms.
   *
   * @throws NoSuchAlgorithmException if a digest algorithm is not supported
   */
  private void updateVersion() throws NoSuchAlgorithmException {
    this.digests.computeHashes(this.content, true);
  }

  /**
   * Adds a <code>SignerInfo</code> to this <code>SignedData</code>.
   *
   * @see iaik.cms.SignedDataStream#addSignerInfo(iaik.cms.SignerInfo)
   */
  @Override
  public void addSignerInfo(SignerInfo si) {
    try {
      // The signer info is bound to this object before any digest or signature work. If it has no
      // provider, it inherits this object's provider.
      si.setContent(this);
      if (si.getSecurityProvider() == null) {
        si.setSecurityProvider(this.securityProvider_);
      }
      // check for previously computed digests
      AlgorithmID digestAlg = si.getDigestAlgorithm();
      // An algorithm that already has a digest is not hashed again.
      if (!this.digests.containsAlgorithm(digestAlg)) {
        // A digest is computed here only when the content is in memory and the signer info has no
        // signature value yet. Otherwise the algorithm is just registered without a digest.
        if ((this.content != null) && (si.getSignatureValue() == null)) {
          // We've got the content in memory and the SignerInfo
          // has been freshly created and needs to be computed.
          // Therefore the digests must be computed too, right now.
          SecurityProvider securityProvider_ = this.securityProvider_;
          if (securityProvider_ == null) {
            securityProvider_ = SecurityProvider.getSecurityProvider();
          }
          byte[] digest =
            securityProvider_.getHash(digestAlg, this.content);
          this.digests.putHash(digestAlg, digest);
        } else {
          // only register the algorithm, its digest is not computed here
          this.digests.addAlgorithmWithFlag(digestAlg, false);
        }
      }

      if (this.content != null) {
        // We can sign immediately
        try {
          // Signing happens at once when the content is present; without content, no signature is
          // computed here.
          si.calculateSignature();
        } catch (CMSException ce) {
          // The CMSException is turned into NoSuchAlgorithmException. The outer catch then passes
          // it on unchanged, even though this method declares no checked exception.
          throw new NoSuchAlgorithmException("Error computing signature value: "
              + ce.toString());
        }
      }

      // The signer info is added only after signing succeeded. A failed signature can still leave
      // its digest algorithm registered.
      this.signerInfos_.addElement(si);
      // The version is raised to 3 by a version-3 signer info and is never lowered.
      if (this.version_ < 3 && si.getVersion() == 3) {
        this.version_ = 3;
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Decodes the ASN.1 structure as DER to this <code>SignedData</code>
   *
   * @param o The ASN.1 structure
   * @exception CMSParsingException
   */
  @Override
  public void decode(ASN1Object o) throws CMSParsingException {
    // re-encode the object and decode it from a stream
    try {
      // Re-encoding to DER lets both decode variants share the single stream parser.
      decode(new ByteArrayInputStream(DerCoder.encode(o)));
    } catch (Exception e) {
      // decode(InputStream) may pass on an undeclared IOException
      if (e instanceof IOException) {
        throw new CMSParsingException(e.getMessage());
      }
      throw rethrow(e);
    }
  }

  /**
   * Decodes the (DER-encoded) content.
   *
   * @param in stream containing the content
   * @exception CMSParsingException if this is no valid <code>SignedData</code>
   */
  @Override
  public void decode(InputStream in) throws CMSParsingException {
    try {
      if (!(in instanceof DerInputStream)) {
        in = new DerInputStream(in);
      }

      // the content info may be prefixed
      DerInputStream contentInfo = ((DerInputStream) in).readSequence();
      // Universal tag 6 is OBJECT IDENTIFIER, which means a ContentInfo wrapper. A bare SignedData
      // starts with the version INTEGER instead.
      int next = contentInfo.nextTag();
      // universal tag 6: OBJECT IDENTIFIER
      if (next == 6) {
        // assume that it is a content info
        if (!contentInfo.readObjectID().equals(ObjectID.cms_signedData)) {
          throw new CMSParsingException("Content type not SignedData!");
        }
        // The [0] wrapper of the ContentInfo is opened to reach the inner SignedData SEQUENCE.
        thisObject_ = contentInfo.readContextSpecific().readSequence();
      } else {
        thisObject_ = contentInfo;
      }

      // The fields must be read in encoding order: version, digest algorithms, then the
      // encapsulated content info.
      version_ = thisObject_.readInteger().intValue();

      try {
        // DerCoder.decode consumes the next element, the SET of digest algorithm identifiers.
        this.digests.addAllAlgorithms((AlgorithmID[]) ASN.parseSequenceOf(
            DerCoder.decode(thisObject_), AlgorithmID.class));
      } catch (CodingException ce) {
        throw new IOException("Error parsing digest algorithms!");
      }

      // process content info (conditionally)
      this.contentInfo = new EncapsulatedContentInfo(thisObject_);

      this.contentType_ = this.contentInfo.getContentType();

      // With no embedded content the object is treated as detached, so the mode is set to
      // EXPLICIT.
      if (!this.contentInfo.hasContent()) {
        this.mode_ = EXPLICIT;
        notifyEOF();
      } else {
        this.content = this.contentInfo.getContent();
        try {
          // Embedded content is hashed right away for all digest algorithms that were read.
          updateVersion();
        } catch (NoSuchAlgorithmException nsae) {
          throw new CMSParsingException(nsae.getMessage());
        }
        notifyEOF();
      }
    } catch (Throwable t) {
      // Checked and unchecked throwables pass through unchanged, including IOExceptions this
      // method does not declare.
      throw rethrow(t);
    }
  }

  /**
   * Returns the included content or <code>null</code> if there is none.
   *
   * @return The included content or <code>null</code>.
   */
  public byte[] getContent() {
    return this.content;
  }

  /**
   * Returns this <code>SignedData</code> in its DER-encoded form.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), out);
      return out.toByteArray();
    } catch (IOException ioe) {
      throw new CMSException(ioe.getMessage());
    }
  }

  /**
   * Returns an <code>InputStream</code> for reading the content of this
   * <code>SignedData</code>.
   *
   * @return a stream on the content, or <code>null</code> if there is no
   *         content.
   *
   * @see iaik.cms.SignedData#SignedData(byte[], int)
   * @see iaik.cms.SignedData#SignedData(byte[], ObjectID, int)
   * @see iaik.cms.SignedData#setContent(byte[])
   */
  @Override
  public InputStream getInputStream() {
    if (this.content == null) {
      return null;
    }

    // Each call returns a fresh stream over the same array; the bytes are not copied.
    return new ByteArrayInputStream(this.content);
  }

  /**
   * <p>
   * Sets the content and computes its digests. Errors during the digest
   * computation are ignored.
   * </p>
   * <p>
   * Note that this setter keeps a reference of the content passed.
   * </p>
   *
   * @param content the new content
   *
   * @see iaik.cms.SignedData#SignedData(byte[], int)
   * @see iaik.cms.SignedData#SignedData(byte[], ObjectID, int)
   * @see iaik.cms.SignedData#setInputStream(InputStream)
   */
  public void setContent(byte[] content) {
    this.content = content;
    try {
      // The content is assigned before hashing, so it stays set even when hashing fails.
      this.digests.computeHashes(content, true);
    } catch (Exception ignore) {
      // errors are ignored
    }
  }

  /**
   * Sets the input stream and buffers the content read from it.
   *
   * @param inputStream The new input stream.
   *
   * @see iaik.cms.SignedData#SignedData(byte[], int)
   * @see iaik.cms.SignedData#SignedData(byte[], ObjectID, int)
   * @see iaik.cms.SignedData#setContent(byte[])
   */
  @Override
  public void setInputStream(InputStream inputStream) {
    // The superclass stores the stream first; the copy below reads from inputStream_, not directly
    // from the parameter.
    super.setInputStream(inputStream);
    // A null stream leaves the current content unchanged.
    if (inputStream != null) {
      // Buffer the content
      try {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The whole stream is read into memory and is exhausted afterwards.
        Utils.copyStream(this.inputStream_, bout, null);
        this.content = bout.toByteArray();
      } catch (Exception ignore) {
        // rethrow as internal error
        throw new InternalErrorException("Error reading from stream!", ignore);
      }
    }
  }

  /**
   * Returns this <code>SignedData</code> object as an ASN.1 object.
   *
   * @param useBlockSize  The block size for the encoding; if negative, the
   *            block size of this object is used. If positive, the
   *            SEQUENCE is encoded with indefinite length.
   * @return The ASN.1 representation.
   * @exception CMSException
   */
  @Override
  protected ASN1Object toASN1Object(int useBlockSize) throws CMSException {
    if (useBlockSize < 0) {
      // Constructors set -1 here, so by default the encoding has definite length.
      useBlockSize = this.blockSize_;
    }
    // The content is embedded only in IMPLICIT mode; otherwise only the content type is written.
    // The rebuilt contentInfo is also what toString prints afterwards.
    if ((this.mode_ == IMPLICIT) && (this.content != null)) {
      this.contentInfo = new EncapsulatedContentInfo(this.content,
          this.contentType_);
      contentInfo.setBlockSize(useBlockSize);
    } else {
      this.contentInfo = new EncapsulatedContentInfo(this.contentType_);
    }

    // A positive block size selects indefinite-length encoding for the outer SEQUENCE.
    SEQUENCE signedObject = new SEQUENCE(useBlockSize > 0);
    try {
      signedObject.addComponent(new INTEGER(this.version_));
      signedObject.addComponent(
          ASN.createSetOf(this.digests.getAlgorithms()));
      signedObject.addComponent(this.contentInfo.toASN1Object());
      // Certificates use [0] and CRLs use [1], both implicit. Each is left out when it is null or
      // empty, and they must follow the content info and precede the signer infos.
      if ((this.certSet_ != null) && !this.certSet_.isEmpty()) {
        // make it implicit;
        signedObject.addComponent(
            new CON_SPEC(0, this.certSet_.toASN1Object(), true));
      }
      if ((this.crls_ != null) && !this.crls_.isEmpty()) {
        // make it implicit;
        signedObject.addComponent(
            new CON_SPEC(1, this.crls_.toASN1Object(), true));
      }
      signedObject.addComponent(ASN.createSetOf(this.signerInfos_));
    } catch (CodingException ce) {
      throw new CMSException(ce.toString());
    }

    return signedObject;
  }

  /**
   * Returns a human-readable representation of this <code>SignedData</code>.
   *
   * @param includeContent whether the content info and the signer infos
   *            are printed in detail
   * @return A human-readable representation.
   */
  @Override
  public String toString(boolean includeContent) {
    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append("Version: ")
                .append(this.version_)
                .append("\n");
    AlgorithmID[] algIds = this.digests.getAlgorithms();
    if (algIds.length > 0) {
      stringBuffer.append("DigestAlgorithms: ");
      for (int i = 0; i < algIds.length; i++) {
        stringBuffer.append(algIds[i].getName())
                    .append(",");
      }
      // This removes the trailing comma, so "A,B," becomes "A,B". It only runs when at least one
      // algorithm was appended.
      stringBuffer.setLength(stringBuffer.length() - 1);
      stringBuffer.append("\n");
    }
    stringBuffer.append("EncapsulatedContentInfo: {\n");
    if (this.contentInfo != null) {
      String contentinfoString = this.contentInfo.toString(includeContent);
      Utils.printIndented(contentinfoString, true, stringBuffer);
    }
    stringBuffer.append("\n}\n");
    if ((this.certSet_ != null) && !this.certSet_.isEmpty()) {
      stringBuffer.append(this.certSet_);
    }
    if ((this.crls_ != null) && !this.crls_.isEmpty()) {
      stringBuffer.append(this.crls_);
    }
    stringBuffer.append("SignerInfos: ")
                .append(this.signerInfos_.size())
                .append("\n");

    if (includeContent) {
      Enumeration signerInfos = this.signerInfos_.elements();
      // safe casts, elements constraint!!!
      SignerInfo si;
      // Signer infos are numbered from 1 in insertion order.
      int sii = 1;
      while (signerInfos.hasMoreElements()) {
        stringBuffer.append("SignerInfo ").append(sii).append(": {\n");
        si = (SignerInfo) signerInfos.nextElement();
        Utils.printIndented(si.toString(true), true, stringBuffer);
        stringBuffer.append("\n}\n");
        sii++;
      }
    }

    return stringBuffer.toString();
  }

  /**
   * Throws the given throwable unchanged, also if it is a checked exception
   * that the calling method does not declare.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast is erased, so the original throwable is thrown as it is. Callers write
    // "throw rethrow(t)" so that the compiler sees the method end.
    throw (T) thrown;
  }

}
