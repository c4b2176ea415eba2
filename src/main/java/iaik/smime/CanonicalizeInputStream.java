package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Canonicalization of input. The underlying stream is read line by line until
 * the line "--" + boundary is reached, which is treated as the end of input.
 * Line delimiters are replaced by "\r\n", except within "binary" encoded body
 * parts of a nested multipart: after a "Content-Transfer-Encoding: binary"
 * header and the following empty line the original line delimiters are kept
 * until the next boundary of the nested multipart or the next non-binary
 * "Content-Transfer-Encoding" header is read. It is assumed that
 * "Content-Transfer-Encoding" headers and "boundary=..." parameters are each on
 * one line.
 */
public class CanonicalizeInputStream extends FilterInputStream {

  /**
   * The byte sequence used at the end of the line.
   */
  private final static byte[] CRLF = new byte[] {
      13, 10
  };

  /**
   * If true, line delimiters are replaced by "\r\n".
   */
  private boolean lineBreakPending = true;

  /** this flag indicates if one already read a line or not */
  private boolean firstLine = true;

  /**
   * The boundary ("--" prefixed) of the nested multipart currently parsed, or
   * null if none has been read yet.
   */
  private String boundary = null;

  /**
   * The line ("--" + boundary) that marks the end of the input.
   */
  private String boundaryMarker = null;

  /**
   * Buffer for the lines that have been filtered (canonicalized).
   */
  private byte[] buffer = new byte[1024];

  /**
   * Indicates the end of input.
   */
  private boolean endOfInput;

  /**
   * Indicates that this stream has been closed.
   */
  private boolean closed;

  /**
   * This variable is an indicator for available bytes to read from buffer.
   */
  private int bufferedCount;

  /** position in buffer where to start reading next data */
  private int readOffset;

  /** flag showing if actually a binary content is parsed */
  private boolean binaryContent = false;

  /** the line delimiter to be written next */
  private byte[] lineDelimiterBytes;

  /**
   * Creates an instance of this algorithm that reads data from the given input
   * stream <code>in</code>.
   * 
   * @param in the input stream this class is filtered for
   * @param boundaryMarker the boundary that marks the end of the input
   */
  public CanonicalizeInputStream(LineInputStream in, String boundaryMarker) {
    super(in);
    // The end test in fillBuffer compares whole lines for equality, so only a line exactly "--" +
    // boundary ends the input; a line with a longer suffix does not.
    this.boundaryMarker = "--" + boundaryMarker;
    lineDelimiterBytes = CRLF;
  }

  /**
   * If a "boundary=..." parameter has been found then extract the boundary from
   * this header.
   */
  private String parseBoundary(String contentTypeLine) {
    // The offset 9 is the length of "boundary=". For the line `boundary="abc"` the result is
    // "--abc", the same as for boundary=abc.
    String toReturn = contentTypeLine.substring(contentTypeLine.toLowerCase().indexOf("boundary=") + 9).trim();
    // Now check if quotes surrounding the boundary have to be removed or not
    int length = toReturn.length();
    if (toReturn.startsWith("\"") && toReturn.endsWith("\"")) {
      toReturn = "--" + toReturn.substring(1, length - 1);
    } else { // there are no quotes
      toReturn = "--" + toReturn;
    }
    return toReturn;
  }

  /** Puts the contents of "inputData" into the buffer. */
  private void appendToBuffer(byte[] inputData) {
    // When everything buffered has been consumed, writing restarts at index 0 so the free space in
    // front is reused.
    if (bufferedCount == 0) { // the cursor can be made to the beginning
      readOffset = 0;
    }
    int inputDataLength = inputData.length;

    // enlarge buffer if necessary
    if (readOffset + bufferedCount + inputDataLength > buffer.length) {
      // The new size is at least the old size plus the new data, so the append below always fits.
      // For example, 1024 bytes with 100 to add gives 2248. Offsets are preserved, so bytes stay
      // at readOffset.
      byte[] tmpBuffer = new byte[(buffer.length + inputDataLength) * 2];
      System.arraycopy(buffer, readOffset, tmpBuffer, readOffset, bufferedCount);
      buffer = tmpBuffer;
    }
    System.arraycopy(inputData, 0, buffer, readOffset + bufferedCount, inputDataLength);
    bufferedCount += inputDataLength;
  }

  /**
   * Returns the number of buffered bytes. If no bytes are buffered, lines are
   * read from the underlying stream as long as it has bytes available.
   * 
   * @exception IOException if underlying stream returns IOException on available()
   *              or fillBuffer()
   * @see #fillBuffer()
   */
  @Override
  public int available() throws IOException {
    if (closed) {
      return 0;
    }
    if (bufferedCount > 0) {
      return bufferedCount;
    }

    // has no buffered data, now try to get some
    while (!endOfInput && (bufferedCount <= 0) && (in.available() > 0)) {
      fillBuffer();
    }
    return bufferedCount;
  }

  /**
   * The underlying <code>in stream</code> will be asked to close.
   * 
   * @exception IOException if "in.close()" throws IOException.
   */
  @Override
  public void close() throws IOException {
    closed = true;
    in.close();
    buffer = null;
  }

  /** Not implemented */
  @Override
  public void mark(int read_limit) {}

  /** Is always false because mark/reset isn't supported */
  @Override
  public boolean markSupported() {
    return false;
  }

  /**
   * Reads one byte.
   * 
   * @return an int value of the byte read or -1 if the end of input has been
   *         reached or the stream is closed.
   */
  @Override
  public int read() throws IOException {
    if (closed) {
      return -1;
    } else {
      byte[] buffer = new byte[1];
      int result = 0;
      do {
        // A zero-byte result is retried; only -1 or one byte ends the loop.
        result = read(buffer, 0, 1);
      } while (result == 0);

      if (result > 0) {
        result = (buffer[0] & 0xff);
      }

      return result;
    }
  }

  /**
   * Reads a maximum of "length" bytes from "this" and writes its data into the
   * byte-array out, beginning at "start". If no bytes are buffered, lines are
   * read from the underlying stream until some data is buffered or the end of
   * input is reached.
   * 
   * @param out the array where to write data to.
   * @param start the begin to write data from.
   * @param length the maximum of bytes to write into the array.
   * @return the number of bytes read or -1 if closed or the end of input has
   *         been reached.
   * @exception IOException if the underlying stream throws an IOException
   */
  @Override
  public int read(byte[] out, int start, int length) throws IOException {
    if (closed) {
      return -1;
    }

    // read lines until there is buffered data
    while ((bufferedCount <= 0) && !endOfInput) {
      fillBuffer();
    }

    // endOfInput is only set by a fillBuffer call that buffered nothing, so no pending bytes are
    // lost here.
    if (endOfInput || (bufferedCount <= 0)) {
      return -1;
    } else { // bufferedCount > 0

      // At most the bytes currently buffered are returned, even if more were requested.
      if (bufferedCount <= length) {
        length = bufferedCount;
      }

      System.arraycopy(buffer, readOffset, out, start, length);
      bufferedCount -= length;
      readOffset += length;
      return length;
    }
  }

  /** Not supported. */
  @Override
  synchronized public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

  /**
   * This implementation of skip doesn't guarantee to skip the number of bytes
   * requested.
   */
  @Override
  public long skip(long n) throws IOException {
    if (closed || (n == 0)) {
      return 0;
    }

    int sLength = 1024;
    byte[] skipArray = new byte[sLength];

    long result = 0;
    do {
      // Only one read is done, so at most 1024 bytes and at most the bytes buffered from one line
      // are skipped per call.
      result = read(skipArray, 0, (int)Math.min(n, sLength));
    } while (result == 0);

    if (result == -1) {
      result = 0;
    }

    return result;
  }

  /**
   * Reads the next line from the underlying stream and appends the delimiter
   * of the previous line and the new line to the buffer. Reading the boundary
   * marker line (or the end of the underlying stream) ends the input.
   */
  private void fillBuffer() throws IOException {
    if (endOfInput) {
      return;
    }

    // The cast holds because the constructor only accepts a LineInputStream.
    String actualLine = ((LineInputStream)in).readLine();

    if ((actualLine == null) || actualLine.equals(boundaryMarker)) {
      // The delimiter held back from the previous line is dropped, because the line break before a
      // boundary belongs to the boundary.
      endOfInput = true;
      binaryContent = false;
      lineBreakPending = true;
    } else { // the end of the data has not been reached
      // a boundary of the nested multipart ends a binary part
      if ((boundary != null) && !binaryContent && actualLine.startsWith(boundary)) {
        lineBreakPending = true;
      }

      String lowerCase = actualLine.toLowerCase();
      // The boundary test comes first, so a line containing both "boundary=" and
      // "content-transfer-encoding" only updates the boundary.
      if (lowerCase.indexOf("boundary=") != -1) {
        this.boundary = parseBoundary(actualLine);
      } else if (lowerCase.indexOf("content-transfer-encoding") != -1) {
        if (lowerCase.indexOf("binary") != -1) {
          binaryContent = true;
        } else {
          // if it was set to binary before, it has to be set to false here
          binaryContent = false;
          lineBreakPending = true;
        }
      }

      // append the delimiter of the previous line
      if (!firstLine && (lineDelimiterBytes != null)) {
        appendToBuffer(lineDelimiterBytes);
      }
      firstLine = false;

      appendToBuffer(((LineInputStream)in).getBuffer());

      if (lineBreakPending) {
        // A last line without a delimiter gets none appended, rather than an added CRLF.
        lineDelimiterBytes = (((LineInputStream)in).getLineDelimiter() != null) ? CRLF : null;
      } else {
        lineDelimiterBytes = ((LineInputStream)in).getLineDelimiter();
      }

      // the empty line after the headers of a binary part starts its content
      if (binaryContent && (actualLine.length() == 0)) {
        binaryContent = false;
        lineBreakPending = false;
      }
    }
  }
}
