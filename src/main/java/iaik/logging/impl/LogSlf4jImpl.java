package iaik.logging.impl;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import iaik.logging.Log;
import iaik.logging.TransactionId;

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
 * <p>Entries are passed to a wrapped Log4j <code>Logger</code>
 * at the level (<code>DEBUG</code>, <code>INFO</code>,
 * <code>WARN</code>, <code>ERROR</code> and <code>FATAL</code>
 * respectively) matching the method called.</p>
 *
 */

public class LogSlf4jImpl implements Log {
    
    /**
     * Set once by a constructor. It wraps the org.apache.log4j Logger API directly.
     */
    Logger logger ;

    private String nodeId = null;

    /**
     * Constructs a log adapter wrapping the Log4j Logger of the given class.
     */

    protected LogSlf4jImpl(Class clazz){

      // Log4j returns the same Logger for the same name, so adapters for one class share its level
      // and appenders.
      logger = Logger.getLogger(clazz);

    }


    /**
     * Constructs a log adapter wrapping the Log4j Logger with the given name.
     */

    protected LogSlf4jImpl(String name){

        logger = Logger.getLogger(name);

    }


    /**
	 * Sends a log message (along with optional <code>transactionId</code>
	 * reference) to the wrapped Log4j <code>logger</code>
	 * at the <code>DEBUG<code> level. The constructed message is of the 
	 * format:<p>
	 * <br><NodeId>: <TransactionId>: <Log message></p>
	 *  
	 * @param transactionId The transaction with which this entry should
	 *  be associated, or <code>null</code>
	 * @param message The message to be logged
	 * @param t A <code>Throwable</code> object to be passed
	 *  with this log entry
     */
    
    public void debug(TransactionId transactionId, Object message, Throwable t) {
    	    	
    	// The message is built as "nodeId: id: message", for example "n1: T7: ok". Unlike
    	// Log4JCategoryLog, a null transaction drops the middle part and gives "n1: ok".
    	if (transactionId != null){
    		// No wrapper class name is passed here, unlike Log4JCategoryLog. Log4j location
    		// patterns therefore report this class.
    		logger.debug(nodeId + ": " + transactionId.getLogID() + ": " + message, t);    		
    	}
    	
    	else { // Cannot log a null ID
    		logger.debug(nodeId + ": " + message, t);    		    		    		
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
    	if (transactionId != null){
    		logger.error(nodeId + ": " + transactionId.getLogID() + ": " + message, t);    		
    	}
    	
    	else { // Cannot log a null ID
    		logger.error(nodeId + ": " + message, t);    		    		    		
    	}
    
    }
    

    /**
	 * Sends a log message (along with optional <code>transactionId</code>
	 * reference) to the wrapped Log4j <code>logger</code>
	 * at the <code>FATAL<code> level. The constructed message is of the 
	 * format:<p>
	 * <br><NodeId>: <TRANSACTION ID>: <Log message></p>
	 *  
	 * @param transactionId The transaction with which this entry should
	 *  be associated, or <code>null</code>
	 * @param message The message to be logged
	 * @param t A <code>Throwable</code> object to be passed
	 *  with this log entry
     */
    
    public void fatal(TransactionId transactionId, Object message, Throwable t) {

    	// Same layout as debug, at FATAL.
    	if (transactionId != null){
    		logger.fatal(nodeId + ": " + transactionId.getLogID() + ": " + message, t);    		
    	} else { // Cannot log a null ID
    		logger.fatal(nodeId + ": " + message, t);    		    		    		
    	}
    
    }

    
    /**
	 * @return The <code>String nodeId</code>
     */
    
    public String getNodeId() {
     
        return nodeId;
   
    }
    
    
	/**
	 * Sends a log message (along with optional <code>transactionId</code>
	 * reference) to the wrapped Log4j <code>logger</code>
	 * at the <code>INFO<code> level. The constructed message is of the 
	 * format:<p>
	 * <br><NodeId>: <TRANSACTION ID>: <Log message></p>
	 *  
	 * @param transactionId The transaction with which this entry should
	 *  be associated, or <code>null</code>
	 * @param message The message to be logged
	 * @param t A <code>Throwable</code> object to be passed
	 *  with this log entry
     */

    public void info(TransactionId transactionId, Object message, Throwable t) {

    	// Same layout as debug, at INFO.
    	if (transactionId != null){
    		logger.info(nodeId + ": " + transactionId.getLogID() + ": " + message, t);    		
    	} else { // Cannot log a null ID
    		logger.info(nodeId + ": " + message, t);    		    		    		
    	}

    }

    
	/**
	 * Tests to see if the Log4j <code>logger</code> is enabled for
	 * <code>DEBUG<code>.
	 * 
	 * @return The response from a call to 
	 *  <code>Logger.isDebugEnabled()</code>
	 *  on the wrapped Log4j <code>Logger</code>.
     */

    public boolean isDebugEnabled(){
    
		return logger.isDebugEnabled();

    }
    
    
	/**
	 * Tests to see if the Log4j <code>logger</code> is enabled for
	 * <code>ERROR<code>.
	 * 
	 * @return The response from a call to 
	 *  <code>Logger.isEnabledFor(Priority)</code>
	 *  on the wrapped Log4j <code>Logger</code> with
	 *  <code>Level.ERROR</code> passed in as a parameter.  
     */
    

    public boolean isErrorEnabled(){
    
		return logger.isEnabledFor(Level.ERROR);

    }
    

	/**
	 * Tests to see if the Log4j <code>logger</code> is enabled for
	 * <code>FATAL<code>.
	 * 
	 * @return The response from a call to 
	 *  <code>Logger.isEnabledFor(Priority)</code>
	 *  on the wrapped Log4j <code>Logger</code> with
	 *  <code>Level.FATAL</code> passed in as a parameter.
     */

    public boolean isFatalEnabled(){

		return logger.isEnabledFor(Level.FATAL);

    }
    
    
	/**
	 * Tests to see if the Log4j <code>logger</code> is enabled for
	 * <code>INFO<code>.
	 * 
	 * @return The response from a call to 
	 *  <code>Logger.isInfoEnabled()</code>
	 *  on the wrapped Log4j <code>Logger</code>.
     */

    public boolean isInfoEnabled(){

		return logger.isInfoEnabled();

    }
    
    
	/**
	 * Tests to see if the Log4j <code>logger</code> is enabled for
	 * <code>WARN<code>.
	 * 
	 * @return The response from a call to 
	 *  <code>Logger.isEnabledFor(Priority)</code>
	 *  on the wrapped Log4j <code>Logger</code> with
	 *  <code>Level.WARN</code> passed in as a parameter.
     */

    public boolean isWarnEnabled() {

		return logger.isEnabledFor(Level.WARN);

    }
    
    /**
	 * Sets the <code>String nodeId</code> field.
	 * 
	 * @param nodeId The string to be stored in the 
	 *  <code>nodeId</code> field - can be <code>null</code>.
     */

    public void setNodeId(String nodeId) {

        // This is read on every log call. The factory shares one cached adapter per class or name,
        // so every holder sees the change.
        this.nodeId = nodeId;

    }

    

	/**
	 * Sends a log message (along with optional <code>transactionId</code>
	 * reference) to the wrapped Log4j <code>logger</code>
	 * at the <code>WARN<code> level. The constructed message is of the 
	 * format:<p>
	 * <br><NodeId>: <Transaction ID>: <Log message></p>
	 *  
	 * @param transactionId The transaction with which this entry should
	 *  be associated, or <code>null</code>
	 * @param message The message to be logged
	 * @param t A <code>Throwable</code> object to be passed
	 *  with this log entry
     */
    
    public void warn(TransactionId transactionId, Object message, Throwable t) {

    	// Same layout as debug, at WARN.
    	if (transactionId != null){
    		logger.warn(nodeId + ": " + transactionId.getLogID() + ": " + message, t);    		
    	} else { // Cannot log a null ID
    		logger.warn(nodeId + ": " + message, t);    		    		    		
    	}
    
    }
    
}
