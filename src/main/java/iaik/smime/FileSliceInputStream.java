/*
 * Presents a byte range of a RandomAccessFile as an InputStream, seeking to its own tracked
 * position before every read, so reads stay correct even if the file pointer was moved through
 * getFile. mark and reset go through setMark and rewindTo, and markLimit bounds how far past the
 * mark a rewind is still honoured. Reads, skip and available run synchronized on the stream, and
 * they throw IOException after closeFile has set the closed flag.
 */
package iaik.smime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class FileSliceInputStream extends InputStream {

  private RandomAccessFile file; 
  private boolean closed; 

  private long fileLength;
  private long position;
  private long sliceStart;
  private long sliceEnd;
  private long markPosition;
  private long markLimit;


  
  public FileSliceInputStream(File file) throws IOException {
    // An end of -1 is clamped to the file length, so the whole file is readable.
    this(new RandomAccessFile(file, "r"), 0, -1);
  }


   
  public FileSliceInputStream(RandomAccessFile file, long start, long end) 
    throws IOException
  {
    if (file != null) {
      this.fileLength = file.length();
      // A negative start is clamped to 0 and a start beyond the file to its length; an end beyond
      // the file or a negative end becomes the file length. For example, length 100, start 10 and
      // end -1 give the slice 10..100.
      sliceStart = start >= 0 ? start : 0;
      if (sliceStart > fileLength) {
        sliceStart = fileLength;
      }
      position = start;
      markPosition = start;
      sliceEnd = fileLength > end ? end : fileLength;
      if (sliceEnd < 0) {
        sliceEnd = fileLength;
      }
      markLimit = sliceEnd;
      this.file = file;
      this.closed = false;
    }
    else {
      throw new NullPointerException("File must not be null!");
    }
  }


  private synchronized long remaining() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
    return sliceEnd - position;
  }

  long getEndOffset() {
    return sliceEnd;
  }
  
  synchronized void setMark(long mark, long limit) {
    
    // markLimit is mark + limit capped at sliceEnd, or sliceEnd when limit is negative. For
    // example, mark 10, limit 50 and sliceEnd 40 give markLimit 40.
    if (mark >= 0) { 
      if (mark <= fileLength) {
        markPosition = mark;
        markLimit = sliceEnd;
        if (limit >= 0) {
          markLimit = Math.min(mark + limit, sliceEnd);
        }
      }
      else {
        throw new IllegalArgumentException("Mark position must be < file"
                + " size");
      }
    }
    else {
      throw new IllegalArgumentException("Mark position must be >= 0");
    }
  }

  /**
   * With close false the stream only marks itself closed and leaves the RandomAccessFile open for
   * its holder; a failure from file.close escapes unchecked through rethrow.
   */
  void closeFile(boolean close) {
    try {
      if (close && (file != null)) {
        file.close();
      }
      closed = true;
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }


   
  /**
   * Rewinds to markPosition only while readLimit does not exceed markLimit; otherwise the position
   * is unchanged and false is returned.
   */
  synchronized boolean rewindTo(long readLimit) {
    boolean rewound = false;
    if (readLimit <= markLimit) {
      position = markPosition;
      rewound = true;
    }
    return rewound;
  }


  public synchronized int available() throws IOException {
    // Caps the remaining byte count at Integer.MAX_VALUE, since available returns an int.
    return (int) Math.min(remaining(), Integer.MAX_VALUE);
  }


   
  RandomAccessFile getFile() {
    return file;
  }


   
  long getPosition(){
	return position;
  }

  public void close() {
      closeFile(true);
  }


  public synchronized void mark(int readlimit) {
    setMark(position, readlimit);
  }


  public boolean markSupported() {
    return true;
  }


  public synchronized int read() throws IOException {
    int b;
    if (remaining() > 0) {
      file.seek(position);
      b = file.read();
      if (b != -1) {
        position++;
      }
    }
    else {
      b = -1;
    }
    return b;
  }


  public synchronized int read(byte[] buffer, int off, int len) 
    throws IOException
  {
    int n;
    if (len <= 0) {
      n = 0;
    }
    else {
      n = -1;
      // The count is capped by what is left in the slice, so a read never crosses sliceEnd, and -1
      // is returned once the slice is exhausted.
      int rem = available();
      if (rem > 0) {
        int count = Math.min(rem, len);
        file.seek(position);
        n = file.read(buffer, off, count);
        position += n;
      }
    }
    return n;
  }


  public synchronized void reset() {
    // Passes the current position, so reset only takes effect while reading has not gone past
    // markLimit; otherwise it silently does nothing.
    rewindTo(position);
  }


  public synchronized long skip(long n) throws IOException {

    long total = 0;

    if ((n > 0) && (remaining() > 0)) {
      // Skips by actually reading through a 2048-byte buffer in chunks, and returns early with the
      // count so far when the slice ends.
      byte[] buffer = new byte[2048];
      long skipped;
      while (total < n) {
        long toSkip = n - total;
        skipped = read(buffer, 0, (toSkip < 2048) ? (int) toSkip : 2048);

        if (skipped == -1) {
          return total;
        }

        total += skipped;
      }
    }

    return total;

  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
