package iaik.logging;

/**
 * This interface defines the methods required by an object to
 * log a message. This interface should be used to define the signature
 * of wrapper classes and abstract classes. The wrapper class may
 * then be configured to use a particular logging or messaging mechanism.
 *
 * The <code>TransactionId</code> class provides a means for correlating
 * log entries. Consequently, at present all log messages must be associated
 * with a <code>TransactionId</code>. If no correlation is required
 * (or possible) the <code>TransactionId</code> parameter should be
 * passed as <code>null</code>. The underlying logging system should
 * deal with this gracefully.
 *
 *
 */

public interface Log {

    /**
     * Every logging method takes a TransactionId that may be null. Implementations must still
     * write the entry without it instead of failing.
     */
    public void debug(TransactionId t, Object message, Throwable ex);

    public void error(TransactionId t, Object message, Throwable ex);

    public void fatal(TransactionId t, Object message, Throwable ex);

    /**
     * The shown implementations prefix every message with this value. It may be null or empty.
     */
    public String getNodeId();

    public void info(TransactionId t, Object message, Throwable ex);

    public boolean isDebugEnabled();

    public boolean isErrorEnabled();

    public boolean isFatalEnabled();

    public boolean isInfoEnabled();

	public boolean isWarnEnabled();

    public void setNodeId(String node_id);

    public void warn(TransactionId t, Object message, Throwable ex);

}
