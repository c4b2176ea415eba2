package iaik.smime;

import iaik.utils.LineInputStream;
import iaik.utils.Util;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;

class BoundaryInputStream extends FilterInputStream {

  private static final byte[] EMPTY_BYTES = new byte[0];

  private byte[] boundaryBytes;

  /**
   * Holds the line delimiter and the bytes read while checking for the
   * boundary, as long as they have not been returned to the reader.
   */
  private byte[] buffer;

  private int bufferStart;

  private int bufferEnd;

  private boolean closed;

  private boolean eofReached;

  private byte[] singleByte;

  private byte[] pendingBytes = EMPTY_BYTES;

  /**
   * Creates a new <code>BoundaryInputStream</code> which is used for reading the
   * contents of MIME multiparts.
   * @param in The underlying <code>InputStream</code>, which has to be a
   *   <code>LineInputStream</code>.
   * @param boundary The boundary string of the multipart.
   */
  public BoundaryInputStream(LineInputStream in, String boundary) {
    super(in);
    boundaryBytes = Util.toASCIIBytes("\r\n--" + boundary);
    buffer = new byte[boundaryBytes.length + 2];
    bufferStart = 1;
    bufferEnd = 0;
    eofReached = false;
    singleByte = new byte[1];
  }

  private byte readByte() throws IOException
  {
    int r;
    byte b;
    if (bufferStart == bufferEnd) {
      // buffered bytes consumed --> return the byte that ended the boundary check
      b = buffer[bufferStart]; bufferStart = 1; bufferEnd = 0;
    }
    else {
      r = in.read();
      if (r == -1) {
        eofReached = true;
        throw new EOFException("Unexpetced EOF without reaching boundary!");
      }
      b = (byte) r;
    }
    return b;
  }

  /**
   * Checks if the byte <code>b</code> and the following bytes match the
   * boundary string after its leading line delimiter. If not, the buffered
   * bytes are copied into <code>dest</code>.
   * @param b the first byte after the line delimiter.
   * @return the number of inserted bytes.
   */
  private int scanBoundary(byte b, byte[] dest, int off, int length) throws IOException
  {
    int count = 0;
    int offset = off;
    int actLen = length;

    bufferEnd = 0; // set to the mismatch position within the loop

    int j;
    for (j=2; j<boundaryBytes.length; j++) {
      buffer[j] = b;
      if (b != boundaryBytes[j]) {
        // no boundary --> copy from buffer
        bufferEnd = j;
        count = copyBuffered(dest, offset, actLen);
        break; // no boundary
      }
      int r = in.read();
      if (r == -1) {
        eofReached = true;
        throw new EOFException("Unexpected EOF during reading boundary!");
      }
      b = (byte) r;
    }
    if (j == boundaryBytes.length) {
      // boundary found: read rest of boundary LineInputStream
      ((LineInputStream) in).readLine();
      eofReached = true;
    }
    return count;
  }

  private int copyBuffered(byte[] dest, int off, int length)
  {
    int count = 0;
    int available = bufferEnd - bufferStart;
    if (available > 0) {
      int actLen = Math.min(length, available);
      System.arraycopy(buffer, bufferStart, dest, off, actLen);
      bufferStart += actLen;
      count = actLen;
    }
    return count;
  }

	/**
	 * Closes this stream.
   * @exception IOException If any I/O error occurs during close.
	 */
	public void close() throws IOException {
	  closed = true;
    in.close();
    buffer = null;
	}

  /**
   * The <code>mark</code> method of <code>BoundaryInputStream</code> does
   * nothing; mark/reset is not supported.
   * @param readlimit This parameter is ignored.
   */
	public void mark(int readlimit)
  {
  }
  
  /**
   * Tests if this input stream supports the <code>mark</code> and
   * <code>reset</code> methods. The <code>markSupported</code> method of
   * <code>BoundaryInputStream</code> always returns <code>false</code>.
   */
  public boolean markSupported() {
    return false;
  }

	/**
	 * Reads the next byte of data from the input stream. The value byte is
	 * returned as an <code>int</code> in the range 0 to 255. If no byte is
	 * available because the end of the stream has been reached or the stream
	 * has been closed, the value -1 is returned. This method blocks until
	 * input data is available, the end of the stream is detected, or an
	 * exception is thrown.
	 * @return The next byte of data, or -1 if the end of the stream is reached.
   * @exception IOException If an I/O error occurs.
	 */
	public int read() throws IOException {
    if (closed) return -1;
    synchronized (singleByte) {
      while (true) {
        int r = read(singleByte, 0, 1);
        if (r == 0)
          continue;
        if (r > 0)
          r = 0xff & singleByte[0];
        return r;
      }
    }
	}

	/**
	 * Reads up to <code>length</code> bytes from the underlying
   * <code>LineInputStream</code> into the buffer <code>dest</code> starting
   * at the position <code>off</code>.
	 * @param dest The buffer into which the data is read.
	 * @param off The start offset of the data.
	 * @param length The maximum number of bytes to read.
	 * @return The number of bytes read or -1 if the end of the stream has
   *   been reached.
   */
	public int read(byte[] dest, int off, int length) throws IOException {
    if (closed) return -1;

    byte b;

    // copy from eventually buffered bytes
    int count = off + copyBuffered(dest, off, length);

    int actLen = Math.min(off + length, dest.length);
    if ((count >= actLen) || eofReached) {
      b = -1; // nothing to do
    }
    else {
      b = readByte();
      while (!eofReached) {
        if (b == '\r') {
          b = readByte();
          if (b == '\n') {
            buffer[0] = '\r';
            buffer[1] = '\n';
            b = readByte();
            bufferStart = 0;
            count += scanBoundary(b, dest, count, actLen-count);
          }
          else {
            buffer[1] = '\r';
            bufferStart = 1;
            count += scanBoundary(b, dest, count, actLen-count);
          }
        }
        else if (b == '\n') {
          buffer[1] = '\n';
          b = readByte();
          bufferStart = 1;
          count += scanBoundary(b, dest, count, actLen-count);
        }
        else {
          dest[count] = b;
          count++;
        }
        if (eofReached || (count >= actLen)) {
          break;
        }
        b = readByte();
      }
    }
    count -= off;
    if (count > 0) {
      return count;
    }
    if (b == -1) {
      return -1;
    }
    return count;
	}

	/**
   * This method always throws an <code>IOException</code> (not supported).
   *
   * @exception IOException Always
	 */
  synchronized public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

	public long skip(long n) throws IOException
  {
    if (closed) return 0;

    byte[] buf = new byte[2048];
    long skipped = 0;

    while (skipped < n) {
      long remaining = n - skipped;
      int len = (remaining < 2048) ? ((int)remaining) : 2048;
      long r = read(buf, 0, len);
      if (r == -1) {
        break;
      }
      skipped += r;
    }

    return skipped;
  }

}
