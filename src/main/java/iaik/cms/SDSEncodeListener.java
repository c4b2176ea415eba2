package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;

/**
 * Listener that a SignedDataStream calls while it is encoded, e.g. to compute signatures
 * externally. Its digest algorithms are added to those computed over the content, and the content
 * read is copied to its output stream.
 */
public interface SDSEncodeListener {

  /**
   * Gets the digest algorithms the listener needs computed over the content.
   * @return the digest algorithms, or null
   */
  public AlgorithmID[] getDigestAlgorithms();

  /**
   * Gets a stream to which the content is copied while it is read, or null.
   * @return the output stream, or null
   */
  public OutputStream getOutputStream();

  /**
   * Called when the content has been read, before the signatures are computed.
   * @param signedData the SignedDataStream being encoded
   * @exception CMSException if the listener fails
   */
  public void beforeComputeSignature(SignedDataStream signedData) throws CMSException;

  /**
   * Called after the signatures have been computed.
   * @param signedData the SignedDataStream being encoded
   * @exception CMSException if the listener fails
   */
  public void afterComputeSignature(SignedDataStream signedData) throws CMSException;

}
