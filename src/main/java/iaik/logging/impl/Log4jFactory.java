package iaik.logging.impl;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

import iaik.logging.Log;
import iaik.logging.LogFactory;

import java.util.Hashtable;

/**
 * <p>The <code>LogFactory</code> implementation returns instances
 * of the <code>Log4JCategoryLog</code> implementation class.</p>
 * 
 * <p>If no Log4j properties have been configured at the time of
 * construction of this instance, the Log4j <code>BasicConfigurator</code>
 * is invoked, ensuring a minimum level of logging.</p>
 * 
 * 
 */

public final class Log4jFactory extends LogFactory {
    
        
    /**
     * Class keys and String name keys share this table. A Class never equals a String, so the two
     * kinds of key never collide.
     */
    private Hashtable instances = new Hashtable();


    // ---------------------------------------------------------- Constructors


    /** Constructs a new instance of <code>Log4jFactory</code>. */
    
    public Log4jFactory() {
    	            
		// Without configured properties, fall back to the Log4j
		// BasicConfigurator.
		
		if (properties_ == null || properties_.isEmpty()){
			
	    	// A factory is built once per class loader that gets its own factory, so the basic
	    	// configuration is applied only while the root logger has no appender yet.
	    	if (!Category.getRoot().getAllAppenders().hasMoreElements())
	    		BasicConfigurator.configure();
	    	
	    	System.err.println("No Log4j properties! Using BasicConfigurator!");
			
		} else {
			// The properties are applied only here. A later configure reaches Log4j only once
			// releaseAll lets a new factory be built.
			PropertyConfigurator.configure(properties_);
		}    	
    }


    // ---------------------------------------------------------- LogFactory Methods

	/**
	 * Returns a Log4JCategoryLog instance, cached per class.
	 * 
	 * @param clazz Class for which a suitable Log name will be derived
	 *  
	 * @exception LogConfigurationException if a suitable <code>Log</code>
	 *  instance cannot be returned
	 */

    public Log getInstance(Class clazz)
    {
    	// Lookup and insert are separate steps. LogFactory.getLog's lock keeps them together for
    	// its callers.
    	Log instance = (Log) instances.get(clazz);
    	
    	if (instance == null){    		
    		
    		instance = new Log4JCategoryLog(Category.getInstance(clazz));
        	// node_id_ is read only when the Log is created. A cached Log keeps its earlier value.
        	instance.setNodeId(node_id_);
    		
    		instances.put(clazz, instance);    		         
    	}
        
        return instance;
    }

    
	/**
	 * Returns a Log4JCategoryLog instance, cached per name.
	 * 
	 * @param name Name of the requested <code>Log</code> instance
	 *
	 */

    public Log getInstance(String name){
    	
        Log instance = (Log) instances.get(name);
        
    	if (instance == null){
    		
    		instance = new Log4JCategoryLog(Category.getInstance(name));
    		instance.setNodeId(node_id_);
    		
    		instances.put(name, instance);    		
    	
    	}
        
        return instance;
    }

    
    /** Releases internal references of log instances held by this factory. */
    
	public void release() {
				
		// Logs already handed out keep working. Only the cache is emptied, so the next request
		// creates a new Log.
		instances.clear();
	
	}

	
}
