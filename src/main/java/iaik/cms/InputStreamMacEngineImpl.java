package iaik.cms;

import iaik.utils.MacInputStream;

import java.io.InputStream;

import javax.crypto.Mac;

/**
 * Implementation of the InputStreamMacEngine interface.
 * 
 * This implementation uses an internal {@link MacInputStream} to calculate a MAC
 * over the data read from it.
 */
class InputStreamMacEngineImpl implements InputStreamMacEngine {

  /**
   * The stream calculating the MAC. 
   */
  private MacInputStream macStream = null;

  /**
   * The underlying input stream. 
   */
  private InputStream inputStream = null;
 
  /**
   * The MAC used.
   */
  private Mac mac = null;
  
  /**
   * Create the stream calculating a MAC over data passed through for reading from it.
   * 
   * @param input the input stream that this stream passes (and MACs) 
   *   data from when data is read from it.
   * @param mac the MAC to be used
   */
  public InputStreamMacEngineImpl(InputStream input, Mac mac) {
    this.inputStream = input;
    this.mac = mac;
  }
  
  /**
   * {@inheritDoc}
   */
  public InputStream getInputStream() {
    // Built once so that all reads update the same Mac.
    if (this.macStream == null) {
      // create mac stream on demand
      this.macStream = new MacInputStream(this.inputStream, this.mac);
    }
    return this.macStream;
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getMac() {
    // doFinal resets the Mac, so only the first call covers all the data. Read the stream to the
    // end before calling.
    return this.mac.doFinal();
  }

}
