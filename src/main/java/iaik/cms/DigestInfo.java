package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/**
 * The PKCS#1 DigestInfo that is padded and encrypted to form an RSA signature:
 * <pre>
 * DigestInfo ::= SEQUENCE {
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   digest OCTET STRING }
 * </pre>
 */
public class DigestInfo {

  /** The digest algorithm. */
  private AlgorithmID digestAlgorithm_;

  /** The digest value. */
  private byte[] digest_;

  /**
   * Creates a DigestInfo for the given digest.
   * @param digestAlgorithm the algorithm that computed the digest
   * @param digest the digest value
   */
  public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
    digestAlgorithm_ = digestAlgorithm;
    digest_ = digest;
  }

  /**
   * Parses a DER encoded DigestInfo.
   * @param encoding the DER encoding
   * @exception CodingException if the encoding is not a DigestInfo
   */
  public DigestInfo(byte[] encoding) throws CodingException {
    ASN1Object obj = DerCoder.decode(encoding);
    if (obj.countComponents() != 2) {
      throw new CodingException("Invalid DigestInfo: " + obj.countComponents() + " components!");
    }
    digestAlgorithm_ = new AlgorithmID(obj.getComponentAt(0));
    ASN1Object digest = obj.getComponentAt(1);
    if (!(digest instanceof OCTET_STRING)) {
      throw new CodingException("Invalid DigestInfo: digest is no OCTET STRING!");
    }
    digest_ = (byte[]) digest.getValue();
  }

  /**
   * Checks whether this DigestInfo was computed with the given digest algorithm (parameters
   * are not compared).
   * @param digestAlgorithm the expected digest algorithm
   * @return true if the algorithm OIDs match
   */
  public boolean checkDigestAlgorithm(AlgorithmID digestAlgorithm) {
    return digestAlgorithm_.equals(digestAlgorithm, true);
  }

  /**
   * Gets the digest value.
   * @return the digest value
   */
  public byte[] getDigest() {
    return digest_;
  }

  /**
   * Returns the DER encoding of this DigestInfo.
   * @return the DER encoding
   */
  public byte[] toByteArray() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(digestAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(digest_));
    return DerCoder.encode(seq);
  }

}
