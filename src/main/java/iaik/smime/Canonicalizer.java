package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interface for all content encoding canonicalization algorithms.
 */
public interface Canonicalizer {

  /**
   * Returns an input stream for reading the canonicalized input from the
   * original input stream "in". The boundary string can be necessary for some
   * canonicalization algorithms in order to decide where the input stream part
   * ends.
   *
   * @param in the original input stream.
   * @param boundary the boundary string.
   * @return an input stream for reading the canonicalized input.
   */
  public InputStream canonicalizeInputStream(LineInputStream in, String boundary);

  /**
   * Returns an output stream for writing the canonicalized output into the
   * original output stream "out".
   *
   * @param out the original output stream.
   * @param contentType the content type of the content to be written.
   * @param contentTransferEncoding the content transfer encoding of the content
   *          to be written; may be used to decide whether the output has to be
   *          canonicalized (e.g. not for "binary" encoding).
   * @return an output stream for writing the canonicalized output.
   */
  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType,
      String contentTransferEncoding);

}
