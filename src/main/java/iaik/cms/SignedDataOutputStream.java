/*
 * Writes a CMS SignedData structure as BER with indefinite lengths while the content streams
 * through it. The constructor fixes the content type and mode. Signer infos, certificates and CRLs
 * are added next. The first write or flush emits the header, after which the version and the
 * digest algorithm set in the encoding no longer change. In implicit mode content bytes are
 * embedded; in explicit mode they go to a NullOutputStream; in both they first pass one hash
 * engine per enabled digest algorithm held in DigestVector. close ends the content, appends
 * certificates, revocation info and SignerInfos, and closes the target unless pass-through close
 * is off.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class SignedDataOutputStream extends OutputStream implements DigestContentStream {

  /**
   * Content bytes are embedded in the encapsulated content info; EXPLICIT leaves them out, so only
   * their digests end up in the structure.
   */
  public final static int IMPLICIT = 1;

  public final static int EXPLICIT = 2;

  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  /**
   * Set once the header octets have gone out; version or digest algorithm changes made afterwards
   * no longer reach the encoding.
   */
  private boolean headerWritten;

  /**
   * Set at the very start of close, so a close that fails part way still counts as closed and a
   * second close returns at once.
   */
  private boolean closed;

  /**
   * SignedData version written in the header; kept current by updateVersion and addSignerInfo.
   */
  private int version = 1;

  /**
   * Digest algorithms of all registered signers, in adding order; written as the digestAlgorithms
   * SET and supplying the hash engines that wrap contentStream.
   */
  private DigestVector digestAlgorithms = new DigestVector();

  private Vector signerInfos = new Vector();

  private int contentMode = IMPLICIT;

  private CertificateSet certificateSet = new CertificateSet();

  private RevocationInfoChoices revocationInfoChoices = new RevocationInfoChoices();

  /**
   * When true, close also closes outputStream.
   */
  private boolean passThroughClose = true;

  private ObjectID contentType;

  private OutputStream outputStream;

  /**
   * Head of the chain content bytes are written to: the innermost stream is the sink chosen by
   * mode, wrapped by one hash engine stream per enabled digest algorithm.
   */
  private OutputStream contentStream;

  private SecurityProvider securityProvider;

  private SignedDataOutputStream() {
    // nothing to do
  }

  /**
   * No security provider is given, so hash engines later come from
   * SecurityProvider.getSecurityProvider().
   */
  public SignedDataOutputStream(OutputStream outputStream, int contentMode) {
    this(outputStream, ObjectID.cms_data, contentMode, null);
  }

  public SignedDataOutputStream(OutputStream outputStream, ObjectID contentType,
      int contentMode) {
    this(outputStream, contentType, contentMode, null);
  }

  public SignedDataOutputStream(OutputStream outputStream, ObjectID contentType,
      int contentMode, SecurityProvider securityProvider) {
    this();

    if (outputStream == null) {
      throw new NullPointerException("Output stream must not be null!");
    }

    // Only IMPLICIT (1) and EXPLICIT (2) pass; any other value, such as 0, is rejected before any
    // field is assigned.
    if (!(contentMode == IMPLICIT || contentMode == EXPLICIT)) {
      throw new IllegalArgumentException("Illegal mode specification: " + contentMode
          + "! Expected " + IMPLICIT + " (" + "implicit" + ") or " + EXPLICIT + " ("
          + "explicit" + ")");
    }
    this.contentType = contentType;
    this.outputStream = outputStream;

    // The content sink is fixed here; hash engines are wrapped around it later by addSignerInfo.
    contentStream = (contentMode == IMPLICIT) ? (OutputStream) new DataOutputStream(
        outputStream, false) : (OutputStream) new NullOutputStream();
    this.contentMode = contentMode;

    if (!this.contentType.equals(ObjectID.cms_data)) {
      // non-data content type => version 3
      version = 3;
    }

    this.securityProvider = securityProvider;
  }

  /**
   * Lets the inner DigestVector read the provider in use when it creates hash engines.
   */
  static SecurityProvider securityProviderOf(SignedDataOutputStream stream) {
    return stream.securityProvider;
  }

  /**
   * Recomputes the version from scratch: 5 if other certificate or revocation formats are present;
   * otherwise 3 or 4 by the attribute certificate type the set reports; otherwise 3 if any
   * SignerInfo has version 3 or the content type is not data; otherwise 1. For example, data
   * content, plain certificates and version 1 signers give 1, and adding a version 3 signer gives
   * 3.
   */
  private void updateVersion() {
    version = 1;
    if (certificateSet.containsOtherCertificates()
        || revocationInfoChoices.containsOtherRevocationInfos()) {
      version = 5;
    } else {
      // look for AttributeCertificates
      int certType = certificateSet.getAttributeCertificateType();
      if (certType == 1) {
        version = 3;
      } else if (certType == 2) {
        version = 4;
      }

      if (version < 3) {
        // look for SignerInfos with version 3
        Enumeration en = signerInfos.elements();
        while (en.hasMoreElements()) {
          SignerInfo signerInfo = (SignerInfo) en.nextElement();
          if (signerInfo.getVersion() == 3) {
            version = 3;
            break;
          }
        }
      }

      if ((version < 3) && (!contentType.equals(ObjectID.cms_data))) {
        version = 3;
      }
    }
  }

  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * Emits the start of SignedData: an indefinite-length SEQUENCE (0x30 0x80), the DER version
   * INTEGER, the DER SET of digest algorithms, then the opening of EncapsulatedContentInfo with
   * its content type OID. In implicit mode the indefinite-length [0] tag (0xA0 0x80) for the
   * content follows. Each opening is closed later in close by two zero end-of-contents octets.
   * After one successful run, later calls do nothing.
   */
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      try {
        outputStream.write(new byte[] {(byte) 0x30, (byte) 0x80});
        outputStream.write(DerCoder.encode(new INTEGER(version)));
        outputStream.write(DerCoder.encode(ASN.createSetOf(digestAlgorithms
            .getAlgorithms())));
        outputStream.write(new byte[] {(byte) 0x30, (byte) 0x80});
        outputStream.write(DerCoder.encode(contentType));
        if (contentMode == IMPLICIT) {
          outputStream.write(new byte[] {(byte) 0xA0, (byte) 0x80});
        }
        headerWritten = true;
      } catch (CodingException ce) {
        throw new IOException(ce.toString());
      }
    }
  }

  /**
   * Null or empty arrays change nothing; otherwise the CRLs join the existing revocation info and
   * the version is recomputed.
   */
  public void addCRLs(X509CRL crls[]) {
    if ((crls != null) && (crls.length > 0)) {
      revocationInfoChoices.addRevocationInfos(crls);
      updateVersion();
    }
  }

  /**
   * Null or empty arrays change nothing; otherwise the certificates join the set and the version
   * is recomputed.
   */
  public void addCertificates(Certificate[] certificates) {
    if ((certificates != null) && (certificates.length > 0)) {
      certificateSet.addCertificates(certificates);
      updateVersion();
    }
  }

  /**
   * Links the SignerInfo to this stream as its content, gives it this stream's provider if it has
   * none, and registers its digest algorithm. A SignerInfo that already carries a signature value
   * counts as read only: its algorithm is listed but disabled, so no hash engine is added for it.
   * Call this before writing content, since bytes written earlier pass no engine created here and
   * the header may already be out.
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
    signerInfo.setContent(this);
    if (signerInfo.getSecurityProvider() == null) {
      signerInfo.setSecurityProvider(securityProvider);
    }

    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    boolean readOnly = (signerInfo.getSignatureValue() != null);
    // addAlgorithm returns true only for a new or re-enabled algorithm, so each algorithm gets one
    // engine. Two unsigned SHA-256 signers: the first wraps the stream, the second gets false and
    // shares that engine. A presigned SHA-1 signer followed by an unsigned SHA-1 one: a disabled
    // entry is added, then re-enabled and wrapped.
    if (digestAlgorithms.addAlgorithm(digestAlgorithm, !readOnly) && (!readOnly)) {
      // update the content stream for the added digest algorithm
      contentStream = digestAlgorithms.wrapStream(contentStream, false);
    }

    signerInfos.addElement(signerInfo);

    // Only raises the version here; the full recomputation is left to updateVersion.
    if ((version < 3) && (signerInfo.getVersion() == 3)) {
      version = 3;
    }
  }

  /**
   * Writes the rest in order: the header if it is still missing; the content chain closed;
   * end-of-contents for the [0] content tag in implicit mode, then for EncapsulatedContentInfo;
   * certificates as [0] and revocation info as [1] when not empty; the DER SET of SignerInfos; and
   * the final end-of-contents octets.
   */
  public void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;

    writeHeader();
    // Ends the content chain before any closing octets go to outputStream.
    contentStream.close();
    if (contentMode == IMPLICIT) {
      outputStream.write(new byte[2]);
    }
    // write the END_OF_CONTENTS octets for the EncapsulatedContentInfo tag
    outputStream.write(new byte[2]);

    try {
      // certificates
      if ((certificateSet != null) && (!certificateSet.isEmpty())) {
        outputStream.write(DerCoder.encode(new CON_SPEC(0, certificateSet.toASN1Object(),
            true)));
      }
      // RevocationInfo
      if ((revocationInfoChoices != null) && (!revocationInfoChoices.isEmpty())) {
        outputStream.write(DerCoder.encode(new CON_SPEC(1, revocationInfoChoices
            .toASN1Object(), true)));
      }
      // write the SignerInfos
      outputStream.write(DerCoder.encode(ASN.createSetOf(signerInfos)));
      // write the END_OF_CONTENTS octets for the SignedData tag
      outputStream.write(new byte[2]);
      if (passThroughClose) {
        outputStream.close();
      }
    } catch (CodingException ce) {
      throw new IOException(ce.toString());
    }
  }

  /**
   * Forces the header out even if no content has been written yet, then flushes the content chain.
   */
  public void flush() throws IOException {
    checkNotClosed();
    writeHeader();
    contentStream.flush();
  }

  /**
   * Returns the stored or computed digest; throws NoSuchAlgorithmException if no signer registered
   * the algorithm. A computed value is cached at first read, so it covers only the content written
   * up to then.
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
    return digestAlgorithms.getDigestValue(digestAlgorithm);
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * Replaces rather than adds; null or empty removes all revocation info. The version is
   * recomputed either way.
   */
  public void setCRLs(X509CRL crls[]) {
    if ((crls == null) || (crls.length == 0)) {
      revocationInfoChoices.removeAllRevocationInfos();
    } else {
      revocationInfoChoices.setRevocationInfos(crls);
    }
    updateVersion();
  }

  /**
   * Null empties the current set in place; a non-null set is kept by reference, so later changes
   * to it show in the output.
   */
  public void setCertificateSet(CertificateSet certificateSet) {
    if (certificateSet == null) {
      this.certificateSet.removeAllCertificates();
    } else {
      this.certificateSet = certificateSet;
    }
    updateVersion();
  }

  public void setCertificates(Certificate[] certificates) {
    if ((certificates == null) || (certificates.length == 0)) {
      certificateSet.removeAllCertificates();
    } else {
      certificateSet.setCertificates(certificates);
    }
    updateVersion();
  }

  /**
   * Supplies a digest value directly, for example in explicit mode when the content is hashed
   * elsewhere. It takes precedence because getHash computes only when no value is stored. The
   * algorithm must already be registered through a SignerInfo.
   */
  public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest)
      throws NoSuchAlgorithmException {
    digestAlgorithms.setDigestValue(digestAlgorithm, digest);
  }

  public void setPassThroughClose(boolean passthrough) {
    this.passThroughClose = passthrough;
  }

  public void setRevocationInfoChoices(RevocationInfoChoices revocationInfoChoices) {
    if (revocationInfoChoices == null) {
      this.revocationInfoChoices.removeAllRevocationInfos();
    } else {
      this.revocationInfoChoices = revocationInfoChoices;
    }
    updateVersion();
  }

  /**
   * Also hands the provider to SignerInfos that have none; engines already created keep the
   * provider they were made with.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;

    // set the securityProvider on all SignerInfos
    if (signerInfos != null) {
      Object[] signerInfoArray = Util.toArray(signerInfos);
      for (int i = 0; i < signerInfoArray.length; i++) {
        SignerInfo signerInfo = (SignerInfo) signerInfoArray[i];
        if (signerInfo.getSecurityProvider() == null) {
          signerInfo.setSecurityProvider(this.securityProvider);
        }
      }
    }
  }

  /**
   * Clears the signer list and adds each non-null entry through addSignerInfo, so digest
   * registration and stream wrapping work as for single adds; the digest algorithm list is not
   * cleared.
   */
  public void setSignerInfos(SignerInfo[] signerInfosArray) throws NoSuchAlgorithmException {
    signerInfos.removeAllElements();
    if (signerInfosArray != null) {
      for (int i = 0; i < signerInfosArray.length; i++) {
        if (signerInfosArray[i] != null) {
          addSignerInfo(signerInfosArray[i]);
        }
      }
    }
    updateVersion();
  }

  public String toString() {
    return toString(false);
  }

  public String toString(boolean withSignerInfos) {
    StringBuffer buffer = new StringBuffer();

    // first: the version
    buffer.append("Version: " + version + "\n");

    // print out the digest algorithms
    AlgorithmID[] digestAlgs = digestAlgorithms.getAlgorithms();
    if (digestAlgs.length > 0) {
      buffer.append("DigestAlgorithms: ");
      for (int i = 0; i < digestAlgs.length; i++) {
        buffer.append(digestAlgs[i].getName() + ",");
      }
      // Drops the comma after the last algorithm name.
      buffer.setLength(buffer.length() - 1);
      buffer.append("\n");
    }

    // output the contentType
    buffer.append("EncapsulatedContentInfo: {\n");
    StringBuffer utilBuffer = new StringBuffer();
    utilBuffer.append("ContentType: " + contentType.getName());
    utilBuffer.append((contentMode == IMPLICIT) ? ", content included\n"
        : ", no content\n");
    Utils.printIndented(utilBuffer.toString(), true, buffer);

    if ((certificateSet != null) && (!certificateSet.isEmpty())) {
      buffer.append(certificateSet);
    }
    if ((revocationInfoChoices != null) && (!revocationInfoChoices.isEmpty())) {
      buffer.append(revocationInfoChoices);
    }

    // output the SignerInfos
    buffer.append("SignerInfos: " + signerInfos.size() + "\n");
    if (withSignerInfos) {
      Enumeration en = signerInfos.elements();
      int counter = 1;
      while (en.hasMoreElements()) {
        buffer.append("SignerInfo " + counter++ + ": {\n");
        Utils.printIndented(((SignerInfo) en.nextElement()).toString(true), true,
            buffer);
        buffer.append("\n}\n");
      }
    }

    return buffer.toString();
  }

  /**
   * Only the low 8 bits of b are written, as the OutputStream contract requires.
   */
  public void write(int b) throws IOException {
    checkNotClosed();
    write(new byte[] { (byte) (b & 0xFF) }, 0, 1);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Writes the header on first use, then sends the bytes through the hash engines into the content
   * sink.
   */
  public void write(byte[] bytes, int offset, int length) throws IOException {
    checkNotClosed();
    writeHeader();
    contentStream.write(bytes, offset, length);
  }

  /**
   * Vector of DigestEntry objects, read through Vector's protected elementCount and elementData;
   * lookups match by implementation name via DigestEntry.equals, and addAlgorithm keeps one entry
   * per name.
   */
  class DigestVector extends Vector {

    /**
     * Linear search that throws NoSuchAlgorithmException rather than returning null when nothing
     * matches.
     */
    private DigestEntry findEntry(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
      for (int i = 0; i < elementCount; i++) {
        DigestEntry entry = (DigestEntry) elementData[i];
        if (entry.equals(digestAlgorithm)) {
          return entry;
        }
      }

      throw new NoSuchAlgorithmException("No such MessageDigest: " + digestAlgorithm.getName());
    }

    /**
     * Wraps originalStream with a hash engine stream for each enabled entry that needs one, each
     * new engine wrapping the previous result, and returns the outermost stream. With readOnly
     * false only entries lacking an engine are wrapped; with readOnly true every enabled entry
     * gets a new engine. Without a provider the global one is used, and any engine creation
     * failure becomes NoSuchAlgorithmException.
     */
    OutputStream wrapStream(OutputStream originalStream, boolean readOnly)
        throws NoSuchAlgorithmException {
      OutputStream result = originalStream;

      if (result != null) {
        SecurityProvider secProvider = SignedDataOutputStream
            .securityProviderOf(SignedDataOutputStream.this);
        if (secProvider == null) {
          secProvider = SecurityProvider.getSecurityProvider();
        }

        for (int i = 0; i < elementCount; i++) {
          DigestEntry entry = (DigestEntry) elementData[i];
          if (entry.isEnabled() && (readOnly || (entry.engine == null))) {
            try {
              entry.engine = secProvider.getOutputStreamHashEngine(entry.algorithm, result);
              result = entry.engine.getOutputStream();
            } catch (Exception ex) {
              throw new NoSuchAlgorithmException(ex.toString());
            }
          }
        }
      }
      return result;
    }

    void setDigestValue(AlgorithmID algorithm, byte[] digest) throws NoSuchAlgorithmException {
      findEntry(algorithm).setHash(digest);
    }

    /**
     * Turns findEntry's exception into false.
     */
    boolean hasAlgorithm(AlgorithmID digestAlgorithm) {
      try {
        findEntry(digestAlgorithm);
        return true;
      } catch (Exception ex) {
        // swallow, not found
      }
      return false;
    }

    /**
     * Returns true when a new entry is added with the given flag, or when a disabled entry is
     * enabled; false when the entry exists and is already enabled, or when enable is false.
     */
    boolean addAlgorithm(AlgorithmID digestAlgorithm, boolean enable) {
      boolean result = true;
      if (!hasAlgorithm(digestAlgorithm)) {
        DigestEntry entry = new DigestEntry(digestAlgorithm);
        entry.setEnabled(enable);

        addElement(entry);
      } else {
        if (enable) {
          try {
            DigestEntry entry = findEntry(digestAlgorithm);
            if (!entry.isEnabled()) {
              entry.setEnabled(enable);
              return result;
            }
          } catch (NoSuchAlgorithmException ex) {
            // swallow, false is returned below
          }
        }

        result = false;
      }
      return result;
    }

    AlgorithmID[] getAlgorithms() {
      AlgorithmID[] result = new AlgorithmID[elementCount];
      for (int i = 0; i < elementCount; i++) {
        DigestEntry entry = (DigestEntry) elementData[i];
        result[i] = entry.algorithm;
      }
      return result;
    }

    byte[] getDigestValue(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
      return findEntry(digestAlgorithm).getHash();
    }
  } // class DigestVector

  // a digest algorithm together with its hash engine and computed digest value;
  // compares equal to entries or AlgorithmIDs with the same implementation name
  class DigestEntry {

    AlgorithmID algorithm;

    /**
     * Hash engine whose output stream is part of the content chain; stays null while the entry is
     * disabled or until wrapStream creates it.
     */
    OutputStreamHashEngine engine;

    /**
     * Digest value, either set explicitly or computed and cached by getHash.
     */
    byte[] hash;

    /**
     * False for algorithms registered only by already signed SignerInfos; wrapStream skips such
     * entries.
     */
    boolean enabled = true;

    DigestEntry() {
    }

    DigestEntry(AlgorithmID algorithm) {
      this();
      this.algorithm = algorithm;
    }

    void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    void setHash(byte[] hash) {
      this.hash = hash;
    }

    boolean isEnabled() {
      return enabled;
    }

    /**
     * Computes once and then caches. It needs an engine with an output stream; without one it
     * throws CMSRuntimeException. Content written after the first call does not change the result.
     */
    byte[] getHash() {
      if (hash == null) {
        if (engine == null) {
          throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
        }
        OutputStream engineStream = engine.getOutputStream();
        if (engineStream == null) {
          throw new CMSRuntimeException(
              "Cannot calculate message digest value. OututStream not set yet!");
        }
        hash = engine.getHash();
      }
      return hash;
    }

    /**
     * Compares implementation names; any exception, such as from a null algorithm, yields false.
     */
    public boolean equals(Object other) {
      try {
        if (other instanceof DigestEntry) {
          return algorithm.getImplementationName().equals(
              ((DigestEntry) other).algorithm.getImplementationName());
        } else {
          if (other instanceof AlgorithmID) {
            return algorithm.getImplementationName().equals(
                ((AlgorithmID) other).getImplementationName());
          }
        }
      } catch (Exception ex) {
        // swallow, will return false
      }
      return false;
    }

    public int hashCode() {
      return algorithm.getAlgorithm().hashCode();
    }
  } // class DigestEntry

} // class SignedDataOutputStream
