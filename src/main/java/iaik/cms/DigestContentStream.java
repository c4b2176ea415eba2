package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * A content that supplies the message digest of its data to the SignerInfos signing it
 * (SignedDataStream, SignedDataOutputStream).
 */
public interface DigestContentStream {

  /**
   * Gets the message digest computed over the content with the given digest algorithm.
   * @param digestAlgorithm the digest algorithm
   * @return the message digest value
   * @exception NoSuchAlgorithmException if no digest was computed with this algorithm
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException;

}
