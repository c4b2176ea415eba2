package iaik.logging;

/**
 *
 * This class defines the exception throwable under certain
 * configuration failure conditions.
 *
 *
 *
 */

public class LogConfigurationException extends RuntimeException {


    /** The root cause of this exception. */

    protected Throwable cause = null;


    /**
     * This constructor sets no message and no cause. LogFactory.configure throws it when the
     * config is null.
     */
    public LogConfigurationException() {}


    /**
     * Construct a <code>LogConfigurationException</code> with the specified
     * detail message.
     *
     * @param message The detail message for this exception
     */

    public LogConfigurationException(String message) {

        super(message);

    }


    /**
     * Construct a <code>LogConfigurationException</code> with the specified
     * detail message and root cause.
     *
     * @param message The detail message for this exception
     * @param cause The root cause of this exception
     */

    public LogConfigurationException(String message, Throwable cause) {

        super(message);

        // The cause is kept in this class's own field, and getCause below returns that field.
        this.cause = cause;

    }


    /**
     * Construct a <code>LogConfigurationException</code> with the specified
     * root cause.
     *
     * @param cause The root cause of this exception
     */

    public LogConfigurationException(Throwable cause) {

        // A null cause gives a null message. Otherwise the message is cause.toString().
        this((cause == null) ? null : cause.toString(), cause);

    }


    /**
     * Return the root cause of this exception, if any.
     */

    public Throwable getCause() {

        return (this.cause);

    }


}
