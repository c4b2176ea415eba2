package iaik.cms;

import iaik.utils.MacOutputStream;

import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * Implementation of the OutputStreamMacEngine interface.
 * 
 * This implementation uses an internal {@link MacOutputStream} to calculate a MAC
 * over the data passed through this stream which is simply forwarded to the underlying 
 * output stream. 
 */
class OutputStreamMacEngineImpl implements OutputStreamMacEngine {
  
  /**
   * The stream calculating the MAC. 
   */
  private MacOutputStream macStream = null;

  /**
   * The underlying output stream. 
   */
  private OutputStream outputStream = null;
 
  /**
   * The MAC used.
   */
  private Mac mac = null;
  
  /**
   * Create the stream calculating a MAC over data passed through to the given underlying 
   * output stream.
   * 
   * @param output the underlying stream where the data will be written to
   * @param mac the MAC to be used
   */
  public OutputStreamMacEngineImpl(OutputStream output, Mac mac) {
    this.outputStream = output;
    this.mac = mac;
  }
  
  /**
   * {@inheritDoc}
   */
  public byte[] getMac() {
    // doFinal resets the Mac, so a second call covers only the data written after the first.
    return this.mac.doFinal();
  }

  /**
   * {@inheritDoc}
   */
  public OutputStream getOutputStream() {
    // Built once and reused so that every write updates the same Mac.
    if (this.macStream == null) {
      // create mac stream on demand
      this.macStream = new MacOutputStream(this.outputStream, this.mac);
    }
    return this.macStream;
  }

}
