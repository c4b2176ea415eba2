package iaik.pki;

import iaik.pki.utils.Constants;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class is the base exception class of the pki module.
 */
public class PKIException extends Exception {
  /**
   * The intro string to be shown before a wrapped throwable.
   */
  public static final String WRAP_STRING = Constants.LINE_SEPARATOR +
                                    "---- Wrapping the following ----" +
                                    Constants.LINE_SEPARATOR;

  /**
   * Prefix of the id within the message.
   */
  public static final String ID = "ID: ";

  /**
   * The wrapped throwable.
   */
  protected Throwable wrappedThrowable_ = null;
  /**
   * Unique ID of this exception.
   */
  protected String id_;

  /**
   * Private constructor without any parameters.
   */
  @SuppressWarnings("unused")
  private PKIException() {
    // doesn't do anything outside super class
    super();
  }
  
  /**
   * Constructs a new <code>PKIException</code> with
   * the specified message and cause.
   * <p>The given id is prepended to the message and
   * is later on available via <code>getUniqueId()</code>.</p>
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public PKIException(String message, Throwable cause, String id) {
    // make message unique with id
    super(getMessage(message, id));
    // The cause is kept here rather than passed to the super constructor; the printStackTrace
    // overloads below print it after this exception's own trace.
    wrappedThrowable_ = cause;
    id_ = id;
  }

  /**
   * Static because it builds the text handed to the super constructor. With id "X:4" and message
   * "m" the result is "ID: X:4 : m"; a null id returns the message unchanged, and a null message
   * with an id gives "ID: X:4 : null".
   */
  protected static String getMessage(String message, String id) {
    String msgStr;
    if (id != null) {
      StringBuffer buffer = new StringBuffer(ID).append(id);
      buffer.append(" : ").append(message);
      msgStr = buffer.toString();
    } else {
      msgStr = message;
    }
    return msgStr;
  }

  /**
   * Returns the unique id of this error.
   *
   * @return the unique id of this error
   */
  public String getUniqueId() {
    return id_;
  }

  /**
   * Prints the stacktrace of this <code>PKIException</code>
   * to the system error stream <code>System.err</code>.
   *
   * @see java.io.PrintStream
   * @see #printStackTrace(java.io.PrintStream s)
   * @see #printStackTrace(java.io.PrintWriter s)
   */
  public void printStackTrace() {
    // The cast selects the PrintStream overload, because a bare null would match both overloads;
    // that overload then falls back to System.err.
    printStackTrace((PrintStream) null);
  }

  /**
   * Prints the stacktrace of this <code>PKIException</code>
   * to given stream.
   * <p>If the given stream is <code>null</code>,
   * the system error stream <code>System.err</code> is used.</p>
   *
   * @param   s <code>PrintStream</code> to use for output
   *
   * @see java.io.PrintStream
   * @see #printStackTrace()
   * @see #printStackTrace(java.io.PrintWriter s)
   */
  public void printStackTrace(PrintStream s) {
    PrintStream logStream = ((s == null) ? System.err : s);
    // The writer flushes on every println.
    printStackTrace(new PrintWriter(logStream, true));
  }

  /**
   * Prints the stacktrace of this <code>PKIException</code>
   * to given writer.
   *
   * @param   s <code>PrintWriter</code> to use for output
   *
   * @see java.io.PrintWriter
   * @see #printStackTrace()
   * @see #printStackTrace(java.io.PrintStream s)
   */
  public void printStackTrace(PrintWriter s) {
    // Locking on the writer keeps this trace and the wrapped one together when several threads
    // print to it; s must not be null.
    synchronized (s) {
      super.printStackTrace(s);
      // print wrapped Throwable also
      if (wrappedThrowable_ != null) {
        s.println(WRAP_STRING);
        wrappedThrowable_.printStackTrace(s);
      }
    }
  }
}
