/*
 * Reads a file through a buffered slice stream and can hand out further streams over sub-ranges of
 * the same file, as SharedInputStream requires. A root stream opened on a File records in
 * sharedStreams every stream created from it or from its children. position holds the absolute
 * file offset reached so far, while base and end bound the slice. Closing the root closes every
 * registered stream and the source, while closing a child only unregisters it. A root flagged with
 * setDeleteOnFinalize removes its file when finalized.
 */
package iaik.smime;

import iaik.cms.DebugCMS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.SharedInputStream;

/**
 * This class implements the SharedInputStream interface.</P>
 * It supports sharing of data from a file. Multiple
 * instances of this kind of stream share the underlying
 * data. This is more efficient than separately re-opening
 * the file.
 * 
 * @see java.io.RandomAccessFile
 * @see javax.mail.internet.SharedInputStream
 */
public class SharedFileInputStream extends BufferedInputStream implements SharedInputStream
{
  private static boolean debug = false;
   static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * Also held as super.in; it is set to null on close, and most methods check it first.
   */
  private FileSliceInputStream source;
  /**
   * Absolute file offset of the next byte to be delivered, advanced by reads and skips.
   */
  private long position;
  /**
   * Absolute offset where this slice starts; 0 for a root.
   */
  private long base; 
  private long end; 
  private File file;
  private Vector sharedStreams;
  private SharedFileInputStream parent;
  private boolean deleteOnFinalize; 
  private static int bufferSize = 2048;


  public SharedFileInputStream(File file) throws IOException
  {
    this(file, bufferSize);
  }


  public SharedFileInputStream(File file, int bufSize) throws IOException {
    super(new FileSliceInputStream(file), bufSize);
    
    // The source is created inside the super call, so it is read back from super.in.
    this.source = (FileSliceInputStream)super.in;
    this.position = 0;
    this.base = 0;
    this.end = this.source.getEndOffset();
    this.file = file;
    if (debug) {
      System.out.println("Create shared file input stream for reading from " + file.getName());
    }
    // Only a root gets a list, and children leave sharedStreams null. This works because newStream
    // always registers new streams with the root.
    this.sharedStreams = new Vector();
  }


  private SharedFileInputStream(RandomAccessFile rndFile, File file, long base, 
      long end, int bufSize, SharedFileInputStream parent) throws IOException {
    // A child shares the RandomAccessFile of the stream it came from but reads only between base
    // and end.
    super(new FileSliceInputStream(rndFile, base, end), bufSize);
    this.source = (FileSliceInputStream)super.in;
    this.file = file;
    this.base = base;
    this.position = base;
    this.end = this.source.getEndOffset();
    this.parent = parent;
    this.parent.sharedStreams.addElement(this);
  }

  void setDeleteOnFinalize(boolean deleteOnFinalize) {
    this.deleteOnFinalize = deleteOnFinalize;
  }

  public synchronized int available() throws IOException {
    if (this.source == null) {
      throw new IOException("Stream already closed!");
    }
    return super.available();
  }


  public void close() {
    if (this.source != null) {
      // only the parent should close all shared streams
      if (this.parent == null) {
	// Each closed child removes itself from this vector, so a copy is enumerated instead; a
	// failure closing one child does not stop the others.
	Enumeration e = ((Vector)this.sharedStreams.clone()).elements();
	while (e.hasMoreElements()) {
	  try {
	    ((SharedFileInputStream)e.nextElement()).close();
	  } catch(Exception ex) { }
	}
	this.sharedStreams.removeAllElements();
	// Only the root passes true to closeFile, and only after its children are closed.
	this.source.closeFile(true);
      } else {
	this.parent.sharedStreams.removeElement(this);
	this.source.closeFile(false);
      }
      this.source = null;
    }
  }


  protected void finalize() throws Throwable {
    super.finalize();
    // The stream is closed before the file is deleted; errors while deleting are ignored.
    close();
    if ((this.file != null) && (deleteOnFinalize)) {
      if (debug) {
	System.out.println("FINALIZATTION, DELETING " + this.file.getName());
      }
      try {
	if (this.file.exists()) {
	  boolean deleted = this.file.delete();
	  if (debug) {
	    System.out.println(this.file.getName() + " deleted: " + deleted);
	  }
	}
      } catch(Throwable t) {
	if (debug) {
	  System.err.println("Error deleting file: " + this.file.getName());
	  t.printStackTrace();
	}
      }
    }
  }
  
  
  public synchronized long getPosition() {
      // Position relative to the slice: a child with base 100 that has read 5 bytes reports 5.
      return this.position - this.base;
  }


  public synchronized void mark(int readLimit) {
    if (this.source == null) {
      throw new RuntimeException("Cannot mark poition of already closed stream!");
    }
    
    // The mark is stored by the source at the absolute offset, not in BufferedInputStream's own
    // buffer.
    this.source.setMark(this.position, readLimit);
  }


  public boolean markSupported() {
    return true;
  }


  /*
   * @see SharedInputStream#newStream(long, long).
   */
  public InputStream newStream(long start, long end) {
    if (this.source == null) {
      throw new RuntimeException("Cannot create new stream from already closed stream!");
    }
    
    if (start < 0) {
      throw new IllegalArgumentException("start (" + start + ") must not be negative!");
    }

    // start and end are relative to this stream's slice, and end -1 means up to this stream's end.
    // On a child with base 100, newStream(10, 20) covers absolute offsets 110 to 120.
    long absStart = this.base + start;
    long absEnd = (end == -1) ? this.end : end + this.base;
    
    try {
      // New streams are always registered with the root, so closing the root also reaches streams
      // derived from children.
      return (InputStream)new SharedFileInputStream(this.source.getFile(), this.file, absStart, absEnd, 
						    super.buf.length, (this.parent == null) ? this : this.parent);
    } catch(Exception ex) {
      throw new RuntimeException("Error creating new shared stream: " + ex.toString());
    }
  }
  
  
  public synchronized int read() throws IOException
  {
    if (this.source == null) {
      throw new IOException("Cannot read from already closed stream!");
    }
    int byteRead = super.read();
    // position advances only when a byte was delivered, not at end of stream.
    if (byteRead != -1) {
      this.position++;
    }
    return byteRead;
  }


  public synchronized int read(byte[] buff, int off, int len) throws IOException
  {
    if (this.source == null) {
      throw new IOException("Cannot read from already closed stream!");
    }
    int numRead = super.read(buff, off, len);
    if (numRead > 0) {
      this.position += numRead;
    }

    return numRead;
  }


  public synchronized void reset()
  {
    if (this.source == null) {
      throw new RuntimeException("Cannot reset already closed stream!");
    }
    // If the source still holds the mark, the buffered bytes are dropped and position follows the
    // source. Otherwise position and the buffer stay as they are.
    boolean stillMarked = this.source.rewindTo(this.position);
    if (stillMarked) {
      // discard the buffered data and continue at the source's position
      super.pos = 0;
      super.count = 0;
      this.position = this.source.getPosition();
    }
  }


  /*
   * @see java.io.InputStream#skip(long) 
   */
  public synchronized long skip(long skip) throws IOException {

    if (this.source == null) {
      throw new IOException("Cannot skip data from already closed stream!");
    }
    // Only a positive skip count moves position.
    long n = super.skip(skip);
    
    if (n > 0) {
      this.position += n;
    } 
    return n;

  }

}
