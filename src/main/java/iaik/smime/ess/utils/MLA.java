package iaik.smime.ess.utils;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.mail.Part;

/**
 * Mail list agent: resolves the ESS layers (signed, enveloped, ...) of a message.
 */
public class MLA {

  /** Prefix of the log lines, or null. */
  private String logPrefix_;

  /** Where log lines go, or null for no logging. */
  private PrintWriter debugWriter_;

  /** The agent's own keys and certificates, for its enveloped and signed layers, or null. */
  private KeyDatabase keyDatabase_;

  /**
   * Creates a mail list agent.
   */
  public MLA() {
  }

  /**
   * Sets the stream to which debug messages are written.
   * @param prefix the prefix of every log line, may be null
   * @param debugOut the stream for debug output, null for none
   */
  public void setDebugStream(String prefix, OutputStream debugOut) {
    logPrefix_ = prefix;
    debugWriter_ = (debugOut == null) ? null : new PrintWriter(debugOut, true);
  }

  /**
   * Sets the agent's keys and certificates: an enveloped layer is opened with its key.
   * @param keyDatabase the keys (and certificates) of the agent
   */
  public void setKeyDatabase(KeyDatabase keyDatabase) {
    keyDatabase_ = keyDatabase;
  }

  /**
   * Parses the layers of the given message or body part.
   * @param part the part to be parsed
   * @param logName the name of the message in log lines, may be null
   * @return the layers of the part, the outermost first
   * @exception ESSLayerException if a layer cannot be parsed
   */
  public ESSLayers resolve(Part part, String logName) throws ESSLayerException {
    ESSLayers layers = new ESSLayers();
    layers.setLogger(logPrefix_, logName, debugWriter_);
    layers.setKeyDatabase(keyDatabase_);
    layers.setCertificateDatabase(keyDatabase_);
    layers.parsePart(part);
    return layers;
  }

}
