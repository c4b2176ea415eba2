package iaik.smime;

import iaik.cms.DebugCMS;

import java.io.OutputStream;

import javax.mail.Part;

/**
 * This thread writes a <code>javax.mail.Part</code>
 * into an <code>OutputStream</code>.
 */
class PartWriterThread extends Thread {

  private static boolean debugEnabled = false; 

  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }

  /**
   * The exception of the write process.
   */
  Exception exception;

  /**
   * The part to write.
   */
  Part part;

  /**
   * The OutputStream to write the part to.
   */
  OutputStream output;

  /**
   * Creates a new <code>PartWriterThread</code> with the given parameters.
   * @param part The part to write.
   * @param output The <code>OutputStream</code>.
   */
  public PartWriterThread(Part part, OutputStream output)
  {
    super("MessagePipe");
    this.part = part;
    this.output = output;
  }

  public Exception getException() {
    return exception;
  }

  /**
   * Invoked by <code>this.start()</code>.
   */
  public void run()
  {
    try {
      part.writeTo(output);
    }
    catch (Exception e) {
      exception = e;
      if (debugEnabled)
        System.out.println("Writer exception: " + exception);
    }
    finally {
      try {
        output.flush();
        output.close();
      } catch (Exception e) {}
    }
  }

}
