package iaik.pki;

import iaik.pki.utils.Constants;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class is the base exception class of the pki module (unchecked exceptions).
 */
public class PKIRuntimeException extends RuntimeException {
  /**
   * The intro string to be shown before a wrapped throwable.
   */
  public static final String WRAP_STRING = Constants.LINE_SEPARATOR +
                                    "---- Wrapping the following ----" +
                                    Constants.LINE_SEPARATOR;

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
  private PKIRuntimeException() {
    // doesn't do anything outside super class
    super();
  }

  /**
   * Constructs a new <code>PKIRuntimeException</code> with
   * the specified message and cause.
   * <p>The given id is prepended to the message and
   * is later on available via <code>getUniqueId()</code>.</p>
   *
   * @param message the msg text, may be null
   * @param cause the cause throwable, may be null
   * @param id unique id of this error
   */
  public PKIRuntimeException(String message, Throwable cause, String id) {
    // make message unique with id
    super(getMessage(message, id));
    // The cause is stored here instead of in the super constructor, and the printStackTrace
    // overloads below print it after this trace.
    wrappedThrowable_ = cause;
    id_ = id;
  }

  /**
   * Static because its result is the argument to the super constructor. With id "X:9" and message
   * "m" it yields "ID: X:9 : m"; a null id leaves the message as it is, and a null message with an
   * id gives "ID: X:9 : null".
   */
  protected static String getMessage(String message, String id) {
    String msgStr;
    if (id != null) {
      StringBuffer buffer = new StringBuffer("ID: ").append(id);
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
   * Prints the stacktrace of this <code>PKIRuntimeException</code>
   * to the system error stream <code>System.err</code>.
   *
   * @see java.io.PrintStream
   * @see #printStackTrace(java.io.PrintStream s)
   * @see #printStackTrace(java.io.PrintWriter s)
   */
  public void printStackTrace() {
    // The cast is needed to choose the PrintStream overload, as a bare null would be ambiguous
    // between the two; that overload substitutes System.err.
    printStackTrace((PrintStream) null);
  }

  /**
   * Prints the stacktrace of this <code>PKIRuntimeException</code>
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
    printStackTrace(new PrintWriter(logStream, true));
  }

  /**
   * Prints the stacktrace of this <code>PKIRuntimeException</code>
   * to given writer.
   *
   * @param   s <code>PrintWriter</code> to use for output
   *
   * @see java.io.PrintWriter
   * @see #printStackTrace()
   * @see #printStackTrace(java.io.PrintStream s)
   */
  public void printStackTrace(PrintWriter s) {
    // Holding the writer's lock keeps both traces contiguous when other threads write to it; s
    // must not be null.
    synchronized (s) {
      super.printStackTrace(s);
      // print wrapped Throwable also
      if (wrappedThrowable_ != null) {
        // Uses the PKIException constant, whose text equals this class's own WRAP_STRING.
        s.println(PKIException.WRAP_STRING);
        wrappedThrowable_.printStackTrace(s);
      }
    }
  }
}
