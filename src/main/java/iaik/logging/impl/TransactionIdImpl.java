package iaik.logging.impl;

import iaik.logging.TransactionId;

/**
 * <p>Default <code>TransactionId</code>: the given prefix followed by a number
 * counted up for each new instance, e.g. <code>pki-7</code>.</p>
 */

public class TransactionIdImpl implements TransactionId {

    /** Number of the last transaction id built. */
    private static long counter_ = 0;

    /** The id written into the log entries. */
    private final String logId_;

    /**
     * Constructs a new transaction id with the given prefix.
     *
     * @param prefix The prefix of the id, e.g. the name of the module.
     */

    public TransactionIdImpl(String prefix) {

        long number;

        synchronized (TransactionIdImpl.class) {

            number = ++counter_;

        }

        logId_ = prefix + "-" + number;

    }

    public String getLogID() {

        return logId_;

    }

    public String toString() {

        return logId_;

    }

}
