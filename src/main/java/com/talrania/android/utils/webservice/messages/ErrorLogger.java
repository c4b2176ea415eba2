package com.talrania.android.utils.webservice.messages;

import com.talrania.android.utils.logging.Log2;

/**
 * Where failures that a task reports through its result (or swallows to carry on) are logged.
 */
public class ErrorLogger {

    private static final Log2 log = Log2.getLogger(ErrorLogger.class);

    /** an expected failure, such as an HTTP or API error */
    public static void log(Throwable t) {
        if (log != null) {
            log.warn(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** an unexpected failure, logged with its stack trace */
    public static void logWithCause(Object message, Throwable cause) {
        if (log != null) {
            log.error(message, cause);
        }
    }
}
