package iaik.logging;

/**
 * Correlates log entries that belong to one transaction. The <code>Log</code>
 * implementations write the value of <code>getLogID()</code> between the node id
 * and the message of every entry.
 */

public interface TransactionId {

    /**
     * Returns the id written into each log entry of this transaction.
     */

    public String getLogID();

}
