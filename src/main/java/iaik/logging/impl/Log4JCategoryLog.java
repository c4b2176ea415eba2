package iaik.logging.impl;

import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.util.Enumeration;

/**
 * <p>Implementation of <code>iaik.logging.Log</code>
 * interface that stores additional context information
 * in each entry, including the <code>String</code> field
 * <code>nodeId</code> (a string identifying the node to which
 * the log file being constructed refers - e.g., a system name).</p>
 *
 * <p>In addition, an optional <code>TransactionId</code>
 * parameter is passed, allowing "connection" of the log entry
 * to a particular transaction.<p>
 *
 * <p>Entries are passed to a wrapped Log4j <code>Category</code>
 * with the <code>Priority</code> (<code>DEBUG</code>, <code>INFO</code>,
 * <code>WARN</code>, <code>ERROR</code> and <code>FATAL</code>
 * respectively) matching the method called.</p>
 */

public final class Log4JCategoryLog implements Log {
    /**
     * This is passed to Log4j as the wrapper class name, so location info (%C, %L) skips this
     * class and reports the real caller.
     */
    private final static String loggerName = Log4JCategoryLog.class.getName();

    /**
     * Stays null until setNodeId is called. While null, messages start with "null: ".
     */
    private String nodeId = null;


    /** The wrapped Log4j <code>Category</code>. */
    private Category logger = null;

    /**
     * The no transaction id string. Used as a replacement for a valid
     * transaction id when one could not be found.
     */

    public final static String NO_ID = "Null-ID";

    // Flag to check if the root category has been checked for appenders.
    private static boolean configured = false;

    // Layout pattern of the console appender added to an unconfigured root.
    private static String pattern = "%r [%t] %p %c{2} %x - %m%n";




    /**
     * Constructs a log adapter without a wrapped Log4j Category. If the
     * root category has no appenders yet, a console appender writing
     * to <code>System.err</code> is added to it.
     */

    public Log4JCategoryLog() {
        // This check runs only until one instance has set the static flag.
        if (!configured) ensureConfigured();
    	}
    

    /**
     * Constructs a log adapter wrapping the given Log4j Category. If the
     * root category has no appenders yet, a console appender writing
     * to <code>System.err</code> is added to it.
     * @param logger The <code>Category</code> to be wrapped.
     */

    public Log4JCategoryLog(Category logger) {

        if (!configured) ensureConfigured();
        
        this.logger = logger;
    }

    /**
     * Constructs a log adapter wrapping the Log4j Category with the given
     * name. If the root category has no appenders yet, a console appender
     * writing to <code>System.err</code> is added to it.
     * @param name The name of the <code>Category</code> to be wrapped.
     */

    public Log4JCategoryLog(String name) {

        if (!configured) ensureConfigured();
        
        this.logger = Category.getInstance(name);

    }


	/**
	 * This adds a System.err appender to the root category only if the root has none, so existing
	 * Log4j configuration is left alone. The flag is set either way, so the check never runs
	 * again.
	 */
	private void ensureConfigured() {
		
        Category root = Category.getRoot();

        // If the root already has some appenders, we guess that we should
        // not configure anything.

        Enumeration appenders = root.getAllAppenders();

        if (appenders == null || !appenders.hasMoreElements()) {

            // The layout is ms since start, [thread], priority, last two parts of the category
            // name, NDC, then the message. For example: "120 [main] INFO impl.Foo  - n1: Null-ID:
            // ok".
            ConsoleAppender console =  new ConsoleAppender(new PatternLayout(pattern), ConsoleAppender.SYSTEM_ERR);
             
            // The name lets this appender be looked up on the root by name.
            console.setName("commons-logging");
            
			root.addAppender(console);
        }
        
        configured = true;
        
	}

    /**
     * Sends a log message (along with optional <code>transactionId</code>
     * reference) to the wrapped Log4j <code>logger</code>
     * at the <code>DEBUG<code> level. The constructed message is of the
     * format:<p>
     * <br><Node ID>: <Transaction ID>: <Log message></p>
     *
     * @param transactionId The transaction with which this entry should
     *  be associated, or <code>null</code>
     * @param message The message to be logged
     * @param t A <code>Throwable</code> object to be passed
     *  with this log entry
     */

    public void debug(TransactionId transactionId, Object message, Throwable t) {

        // The message is built as "nodeId: id: message", for example "n1: T7: ok". The string is
        // built before Log4j checks the level, so guard costly messages with isDebugEnabled.
        if (transactionId != null) {

            // The parts are joined by string conversion, so a null message appears as "null".
            logger.log(loggerName, Priority.DEBUG, nodeId + ": " + transactionId.getLogID() + ": " + message, t);

        } else {

            // Cannot log a null ID

            logger.log(loggerName, Priority.DEBUG, nodeId + ": " + NO_ID + ": " + message, t);
        }
    }


    /**
     * Sends a log message (along with optional <code>transactionId</code>
     * reference) to the wrapped Log4j <code>logger</code>
     * at the <code>ERROR<code> level. The constructed message is of the
     * format:<p>
     * <br><NodeId>: <TransactionId>: <Log message></p>
     *
     * @param transactionId The transaction with which this entry should
     *  be associated, or <code>null</code>
     * @param message The message to be logged
     * @param t A <code>Throwable</code> object to be passed
     *  with this log entry
     */

    public void error(TransactionId transactionId, Object message, Throwable t) {

        // Same layout as debug, at ERROR.
        if (transactionId != null) {

            logger.log(loggerName, Priority.ERROR, nodeId + ": " + transactionId.getLogID() + ": " + message, t);

        } else {

            // Cannot log a null ID

            logger.log(loggerName, Priority.ERROR, nodeId + ": " + NO_ID + ": " + message, t);
        }
    }



    /**
     * Sends a log message (along with optional <code>transactionId</code>
     * reference) to the wrapped Log4j <code>logger</code>
     * at the <code>FATAL<code> level. The constructed message is of the
     * format:<p>
     * <br><Node ID>: <TRANSACTION ID>: <Log message></p>
     *
     * @param transactionId The transaction with which this entry should
     *  be associated, or <code>null</code>
     * @param message The message to be logged
     * @param t A <code>Throwable</code> object to be passed
     *  with this log entry
     */

    public void fatal(TransactionId transactionId, Object message, Throwable t) {

        // Same layout as debug, at FATAL.
        if (transactionId != null) {

            logger.log(loggerName, Priority.FATAL, nodeId + ": " + transactionId.getLogID() + ": " + message, t);

        } else {

            // Cannot log a null ID

            logger.log(loggerName, Priority.FATAL, nodeId + ": " + NO_ID + ": " + message, t);

        }

    }


    /**
     * @return The <code>String nodeId</code>
     */

    public String getNodeId(){

        return nodeId;

    }


    /**
     * Sends a log message (along with optional <code>transactionId</code>
     * reference) to the wrapped Log4j <code>logger</code>
     * at the <code>INFO<code> level. The constructed message is of the
     * format:<p>
     * <br><Node ID>: <TRANSACTION ID>: <Log message></p>
     *
     * @param transactionId The transaction with which this entry should
     *  be associated, or <code>null</code>
     * @param message The message to be logged
     * @param t A <code>Throwable</code> object to be passed
     *  with this log entry
     */

    public void info(TransactionId transactionId, Object message, Throwable t) {

        // Same layout as debug, at INFO.
        if (transactionId != null) {

            logger.log(loggerName, Priority.INFO, nodeId + ": " + transactionId.getLogID() + ": " + message, t);

        } else {

            // Cannot log a null ID

            logger.log(loggerName, Priority.INFO, nodeId + ": " + NO_ID + ": " + message, t);

        }

    }


    /**
     * Tests to see if the Log4j <code>logger</code> is enabled for
     * <code>DEBUG<code>.
     *
     * @return The response from a call to
     *  <code>Category.isDebugEnabled()</code>
     *  on the wrapped Log4j <code>Category</code>.
     */

    public boolean isDebugEnabled() {

        // Debug and info use Category's own shortcut methods. The other levels go through
        // isEnabledFor.
        return logger.isDebugEnabled();

    }


    /**
     * Tests to see if the Log4j <code>logger</code> is enabled for
     * <code>ERROR<code>.
     *
     * @return The response from a call to
     *  <code>Category.isEnabledFor(Priority)</code>
     *  on the wrapped Log4j <code>Category</code> with
     *  <code>Priority.ERROR</code> passed in as a parameter.
     */

    public boolean isErrorEnabled() {

        return logger.isEnabledFor(Priority.ERROR);

    }


    /**
     * Tests to see if the Log4j <code>logger</code> is enabled for
     * <code>FATAL<code>.
     *
     * @return The response from a call to
     *  <code>Category.isEnabledFor(Priority)</code>
     *  on the wrapped Log4j <code>Category</code> with
     *  <code>Priority.FATAL</code> passed in as a parameter.
     */

    public boolean isFatalEnabled() {

        return logger.isEnabledFor(Priority.FATAL);

    }


    /**
     * Tests to see if the Log4j <code>logger</code> is enabled for
     * <code>INFO<code>.
     *
     * @return The response from a call to
     *  <code>Category.isInfoEnabled()</code>
     *  on the wrapped Log4j <code>Category</code>.
     */

    public boolean isInfoEnabled() {

        return logger.isInfoEnabled();

    }


    /**
     * Tests to see if the Log4j <code>logger</code> is enabled for
     * <code>WARN<code>.
     *
     * @return The response from a call to
     *  <code>Category.isEnabledFor(Priority)</code>
     *  on the wrapped Log4j <code>Category</code> with
     *  <code>Priority.WARN</code> passed in as a parameter.
     */

    public boolean isWarnEnabled() {

        return logger.isEnabledFor(Priority.WARN);

    }


    /**
     * Sets the <code>String nodeId</code> field.
     *
     * @param nodeId The string to be stored in the
     *  <code>nodeId</code> field - can be <code>null</code>.
     */

    public void setNodeId(String nodeId){

        // This is read on every log call. Factories share one cached Log per class or name, so the
        // change reaches every holder of that Log.
        this.nodeId = nodeId;

    }


    /**
     * Sends a log message (along with optional <code>transactionId</code>
     * reference) to the wrapped Log4j <code>logger</code>
     * at the <code>WARN<code> level. The constructed message is of the
     * format:<p>
     * <br><Node ID>: <Transaction ID>: <Log message></p>
     *
     * @param transactionId The transaction with which this entry should
     *  be associated, or <code>null</code>
     * @param message The message to be logged
     * @param t A <code>Throwable</code> object to be passed
     *  with this log entry
     */

    public void warn(TransactionId transactionId, Object message, Throwable t) {

        // Same layout as debug, at WARN.
        if (transactionId != null) {

            logger.log(loggerName, Priority.WARN, nodeId + ": " + transactionId.getLogID() + ": " + message, t);

        } else {

            // Cannot log a null ID

            logger.log(loggerName, Priority.WARN, nodeId + ": " + NO_ID + ": " + message, t);

        }

    }

}
