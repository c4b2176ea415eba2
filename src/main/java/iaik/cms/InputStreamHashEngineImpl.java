package iaik.cms;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * Implementation of the InputStreamHashEngine interface.
 * 
 * This implementation uses an internal {@link DigestInputStream} to calculate a hash 
 * over the data read from it.
 */
class InputStreamHashEngineImpl implements InputStreamHashEngine {

  /**
   * The stream calculating the hash. 
   */
  private DigestInputStream digestStream = null;

  /**
   * The underlying input stream. 
   */
  private InputStream inputStream = null;
 
  /**
   * The message digest used.
   */
  private MessageDigest digest = null;
  
  /**
   * Create the stream hashing data passed through for reading from it.
   * 
   * @param input the input stream that this stream passes (and hashes) 
   *   data from when data is read from it.
   * @param algorithm the message digest to be used
   */
  public InputStreamHashEngineImpl(InputStream input, MessageDigest algorithm) {
    this.inputStream = input;
    this.digest = algorithm;
  }
  
  /**
   * {@inheritDoc}
   */
  public byte[] getHash() {
    // digest() resets the digest, so a second call returns the hash of only the data read after
    // the first. Call it once, after the stream has been read to the end.
    return this.digest.digest();
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getInputStream() {
    // Built once and reused, so every caller reads through the same wrapper and all data reaches
    // one digest.
    if (this.digestStream == null) {
      // create digest stream on demand
      this.digestStream = new DigestInputStream(this.inputStream, this.digest);
    }
    return this.digestStream;
  }

}
