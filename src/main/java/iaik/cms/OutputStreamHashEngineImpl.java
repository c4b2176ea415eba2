package iaik.cms;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/**
 * Implementation of the OutputStreamHashEngine interface.
 * 
 * This implementation uses an internal {@link DigestOutputStream} to calculate a hash 
 * over the data passed through this stream which is simply forwarded to the underlying 
 * output stream. 
 */
class OutputStreamHashEngineImpl implements OutputStreamHashEngine {

  /**
   * The stream calculating the hash. 
   */
  private DigestOutputStream digestStream = null;

  /**
   * The underlying output stream. 
   */
  private OutputStream outputStream = null;
 
  /**
   * The message digest used.
   */
  private MessageDigest digest = null;
  
  /**
   * Create the stream hashing data passed through to the given underlying output stream.
   * 
   * @param output the underlying stream where the data will be written to
   * @param algorithm the message digest to be used
   */
  public OutputStreamHashEngineImpl(OutputStream output, MessageDigest algorithm) {
    this.outputStream = output;
    this.digest = algorithm;
  }
  
  /**
   * {@inheritDoc}
   */
  public byte[] getHash() {
    // digest() resets the digest. Call this after all data has been written, and only once per
    // message.
    return this.digest.digest();
  }

  /**
   * {@inheritDoc}
   */
  public OutputStream getOutputStream() {
    // Created on first use and reused, so all writes pass through one wrapper into one digest.
    if (this.digestStream == null) {
      // create digest stream on demand
      this.digestStream = new DigestOutputStream(this.outputStream, this.digest);
    }
    return this.digestStream;
  }

}
