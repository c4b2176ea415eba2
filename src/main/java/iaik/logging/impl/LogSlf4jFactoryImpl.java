package iaik.logging.impl;

import iaik.logging.Log;
import iaik.logging.LogFactory;

import java.net.URL;
import java.util.Hashtable;

/**
 * <p>{@code LogFactory} implementation returning {@code LogSlf4jImpl}
 * instances. Unless the system property "log4j.configuration" or
 * "log4j.properties" is set, Log4j is pointed to the file
 * "iaik/pki/logger.properties" found on the class path.
 * </p>
 * 
 * 
 */

@SuppressWarnings({ "rawtypes", "unchecked" })
public class LogSlf4jFactoryImpl extends LogFactory {
    
        
    // Class and String keys share this table without colliding. Entries stay until release.
    private Hashtable instances = new Hashtable();

    private String logFileUrl ;

    // ---------------------------------------------------------- Constructors


    /** Constructs a new instance of <code>LogSlf4jFactoryImpl</code>. */
    
    public LogSlf4jFactoryImpl() {

        // Locate the logger properties file on the class path and keep its URL

        URL resource = LogSlf4jFactoryImpl.class.getClassLoader().getResource("iaik/pki/logger.properties");

        // If the resource is not on the class path, no property is set and Log4j keeps its own
        // default lookup.
        if (resource != null) {
            // The resource URL is used as is, e.g.
            // file:/app/classes/iaik/pki/logger.properties.
            logFileUrl = resource.toExternalForm();

            String log4jConfiguration = System.getProperty("log4j.configuration");
            String log4jProperties = System.getProperty("log4j.properties");

            // An explicitly set property wins. Log4j reads this property when it first
            // initialises, so it only matters if set before the first Logger lookup.
            if (log4jConfiguration == null && log4jProperties == null)
                // make log4j use this properties file
                System.setProperty("log4j.configuration", logFileUrl);
        }
    }

    // ---------------------------------------------------------- LogFactory Methods

	/**
	 * Returns a LogSlf4jImpl instance, cached per class.
	 * 
	 * @param clazz Class for which a suitable Log name will be derived
	 *  
	 * @exception LogConfigurationException if a suitable <code>Log</code>
	 *  instance cannot be returned
	 */

    public Log getInstance(Class clazz)  
    {
    	Log instance = (Log) instances.get(clazz);
    	
    	if (instance == null){    		
    		
    		instance = new LogSlf4jImpl(clazz);
        	// node_id_ is copied only when the Log is created. The cached Log keeps that value.
        	instance.setNodeId(node_id_);
    		
    		instances.put(clazz, instance);    		         
    	}
        
        return instance;
    }

    
	/**
	 * Returns a LogSlf4jImpl instance, cached per name.
	 * 
	 * @param name Name of the requested <code>Log</code> instance
	 *
	 */

    public Log getInstance(String name){
    	
        Log instance = (Log) instances.get(name);
        
    	if (instance == null){
    		
    		instance = new LogSlf4jImpl(name);
    		instance.setNodeId(node_id_);
    		
    		instances.put(name, instance);    		
    	
    	}
        
        return instance;
    }

    
    /** Releases internal references of log instances held by this factory. */
    
	public void release()  {
				
		instances.clear();
	
	}

	 
}
