package iaik.smime;

import iaik.utils.Util;

/**
 * A <code>LineInputStream</code> on top of a <code>PushbackInputStream</code>
 * which is optimized for reading entire lines of text and handles different
 * line delimiters.
 */
class PushbackLineInputStream extends iaik.utils.LineInputStream {

  private static final byte[] CR_BYTES = new byte[]{(byte)'\r'};
  private static final byte[] LF_BYTES = new byte[]{(byte)'\n'};
  private static final byte[] CRLF_BYTES = new byte[]{(byte)'\r',(byte)'\n'};

  /**
   * The number of available bytes in the internal buffer.
   */
  private int available;

  /**
   * The internal byte buffer.
   */
  private byte[] buffer;

  /**
   * Denotes if the underlying input stream has reached EOF.
   */
  private boolean eof;
  
  /**
   * A flag indicating if this input stream has been closed.
   */
  private boolean closed;

  /**
   * The line delimiter for the buffered line.
   */
  private byte[] lineDelimiter;

  /**
   * The length of the buffered line.
   */
  private int lineLength = 0;

  /**
   * The start index of the buffered line.
   */
  private int lineStart = 0;

  /**
   * Denotes if this input stream is allowed to grow its buffer
   * if the initial size is too small.
   */
  private boolean growable;

  /**
   * The read position in the buffer.
   */
  private int readPos;

  /**
   * Creates a new <code>PushbackLineInputStream</code> using the given
   * <code>InputStream</code> and allocates an internal buffer of the
   * given size.
   * @param in The underlying <code>InputStream</code>. It is encapsulated
   *   into a <code>PushbackInputStream</code>.
   * @param initialSize The initial size of the buffer.
   */
  public PushbackLineInputStream(java.io.InputStream in, int initialSize)
  {
    super(new java.io.PushbackInputStream(in));
    buffer = new byte[initialSize];
    growable = true;
  }

  /**
   * Fills the buffer with available data and returns the number of
   * positions by which the unread data has been moved towards the
   * buffer start.
   */
  private int fillBuffer() throws java.io.IOException
  {
    int shift = 0;
    /* See if the underlying stream has reached EOF */
    if (!eof) {
      int writePos;
      if (available == 0) { /* We can reuse the whole buffer */
        shift = readPos;
        readPos = 0;
        writePos = 0;
      }
      else {
        /* The buffer might be full, check this */
        int end = readPos + available;
        if (end == buffer.length) {
          /* The buffer is full */
          if (readPos == 0) {
            /* cannot reuse buffer, create new one of double size */
            if (!growable) {
              /* growing is not allowed */
              return 0;
            }
            int oldLen = buffer.length;
            byte[] newBuffer = new byte[oldLen * 2];
            System.arraycopy(buffer, readPos, newBuffer, 0, oldLen);
            buffer = newBuffer;
            shift = 0;
            writePos = end;
          }
          else {
            /* Close the gap */
            System.arraycopy(buffer, readPos, buffer, 0, available);
            shift = readPos;
            readPos = 0;
            writePos = available;
          }
        }
        else {
          shift = 0;
          writePos = end;
        }
      }
      int numRead = buffer.length - writePos;
      numRead = in.read(buffer, writePos, numRead);
      if (numRead == -1) {
        eof = true;
      }
      else {
        available += numRead;
      }
    }
    return shift;
  }

  void setGrowable(boolean on) {
    growable = on;
  }

  /**
   * Returns the number of bytes that can be read from this input stream.
   * The <code>available</code> method of <code>PushbackLineInputStream</code>
   * returns the number of available bytes in the internal buffer or, if
   * there are none, the number of available bytes of the underlying stream.
   * @return The number of bytes that can be read.
   * @exception IOException In case of reading error.
   */
  public int available() throws java.io.IOException
  {
    int ret = 0;
    if (!closed) {
      ret = available;
      if ((ret <= 0) && !eof) {
        ret = in.available();
      }
    }
    return ret;
  }
  
  /**
   * Closes this stream.
   * @exception IOException If any I/O error occurs during close.
   */
  public void close() throws java.io.IOException {
    closed = true;
    available = 0;
    buffer = null;
    in.close();
  }

  /**
   * @see iaik.utils.LineInputStream#getBuffer()
   */
  public byte[] getBuffer() 
  {
    byte[] line = closed ? new byte[0] : new byte[lineLength];
    if (!closed) {
      // set returned line in its own buffer
      System.arraycopy(buffer, lineStart, line, 0, lineLength);
    }
    return line;
  }

  /**
   * Returns the delimiter that ended the line read immediately before calling
   * this method, or <code>null</code> if the line ended without a delimiter.
   * This value is not changed until the next call of <code>readLine</code>.
   * @see iaik.utils.LineInputStream#getLineDelimiter()
   */
  public byte[] getLineDelimiter()
  {
    return lineDelimiter;
  }

	/**
   * The <code>mark</code> method of <code>PushbackLineInputStream</code>
   * does nothing; mark/reset is not supported.
	 * @param readlimit This parameter is ignored.
	 */
	public void mark(int readlimit)
  {
  }
  
  /**
   * Tests if this input stream supports the <code>mark</code> and
   * <code>reset</code> methods. The <code>markSupported</code> method of
   * <code>PushbackLineInputStream</code> always returns <code>false</code>.
   */
  public boolean markSupported() {
    return false;
  }

	/**
	 * Reads the next byte of data from the input stream. The value byte is
	 * returned as an <code>int</code> in the range 0 to 255. If no byte is
	 * available because the end of the stream has been reached, the value
	 * -1 is returned. This method blocks until input data is available, the
	 * end of the stream is detected, or an exception is thrown.
	 * @return The next byte of data, or -1 if the end of the stream is reached.
	 */
	public int read() throws java.io.IOException
  {
    int b = -1;

    if (!closed) {
      if (!eof && (available <= 0))
        fillBuffer();
      if (available > 0) {
        b = 0xff & buffer[readPos++];
        available--;
      }
    }
    return b;
  }

	/**
	 * Reads up to <code>len</code> bytes of data from the input stream into
	 * an array of bytes. An attempt is made to read as many as len bytes,
   * but a smaller number may be read, possibly zero. The number of bytes actually
   * read is returned as an integer.
   * <p>
	 * This method blocks until input data is available, end of file is detected,
   * or an exception is thrown.
	 * @param b The array of bytes.
	 * @param off The offset into the array at which the data is written.
	 * @param len The maximum number of bytes to read.
   * @return The total number of bytes read, or -1 of end of stream is reached.
	 */
	public int read(byte[] b, int off, int len) throws java.io.IOException
  {
    int ret = -1;
    if (!closed) {
      if (!eof && ((available <= 0) || (available < len)))
        fillBuffer();
      if (available > 0) {
        ret = (available < len) ? available : len;
        System.arraycopy(buffer, readPos, b, off, ret);
        readPos += ret;
        available -= ret;
      }
    }
    return ret;
	}


  /**
   * Reads a line of text. A line is terminated by a '\r' (carriage return)
   * character, a '\n' (newline) character, or a carriage return character
   * immediately followed by a newline character.
	 * @return A String containing the contents of the line, excluding the
   *   line delimiter, or null if the end of the stream has been reached.
	 */
	public String readLine()
  {
    try {
    String str = null;
    if (!closed && !(eof && (available == 0))) {

      lineDelimiter = null;

      // We use two buffer pointers. <code>lineStart</code> is the fixed start of
      // the line and the <code>pos</code> variable is running along the buffer until
      // the end-of-line is reached. After reading the line we have to set the
      // local <code>readPos</code> to the position of the next not-read byte!
      lineStart = readPos;
      lineLength = 0;
      int pos = readPos; // *is* intended, use this value for now
      int increment = 0;
      int offset = 0;
      for (; !eof || (offset<available); offset++) {
        if (offset == available) {
          pos -= fillBuffer();
          // refill method: readPos is set back to 0 after shift, so we have
          // to decrease returned position to have a start of line here
          // check again for exhausted buffer
          if (offset == available) {
            break;
          }
        }
        byte b = buffer[pos+offset];
        if (b == '\r') {
          if (offset+1 == available) {
            // look ahead branch
            int next = in.read();
            if (next != -1) {
              if (next == '\n') {
                // line terminated by CRLF
                lineDelimiter = CRLF_BYTES;
                increment = 1;
              }
              else {
                // just push back the next byte
                ((java.io.PushbackInputStream) in).unread(next);
                lineDelimiter = CR_BYTES;
                increment = 1;
              }
            }
            else { // EOF reached
              lineDelimiter = CR_BYTES;
              increment = 1;
            }
          }
          else if (buffer[pos+offset+1] == '\n') {
            increment = 2;
            lineDelimiter = CRLF_BYTES;
          }
          else {
            lineDelimiter = CR_BYTES;
            increment = 1;
          }
          break;
        }
        else if (b == '\n') {
          lineDelimiter = LF_BYTES;
          increment = 1;
          break;
        }
      }
      str = Util.toASCIIString(buffer, pos, offset);

      readPos += offset + increment;
      available -= (offset + increment);

      // set dangling offset
      lineStart = pos;
      lineLength = offset;
    }
    return str;
    }
    catch (java.io.IOException e) {
      throw sneakyThrow(e);
    }
  }


	/**
   * This method always throws an <code>IOException</code> (not supported).
   *
   * @exception IOException Always.
	 */
  synchronized public void reset() throws java.io.IOException
  {
    throw new java.io.IOException("mark/reset not supported");
  }

	public long skip(long n) throws java.io.IOException
  {
    int skipped = 0;
    if ((n > 0) && !closed) {
      skipped = (int) Math.min(n, Integer.MAX_VALUE);
      if (!eof && (available <= 0))
        fillBuffer();
      if (available > 0) {
        skipped = (available < skipped) ? available : skipped;
        // just set readPos accordingly
        readPos += skipped;
        available -= skipped;
      }
      else skipped = 0;
    }
    return skipped;
  }

  /**
   * Rethrows the given exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

}
