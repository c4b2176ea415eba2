package iaik.logging.impl;

import iaik.logging.LoggerConfig;

import java.util.Properties;

/**
 * <p>Implementation of {@code iaik.logging.LoggerConfig} that
 * simply returns:</p>
 * <ul>
 * <li>The class name of {@code iaik.logging.impl.LogSlf4jFactoryImpl} from
 *     the method {@code getFactory()};</li>
 * <li>{@code null} from the method {@code getProperties()}.</li>
 * <li>The empty {@code String} as the return from
 *     {@code getNodeId()}.</li>
 * </ul>
 * 
 * 
 */

public class LoggerSlf4jConfigImpl implements LoggerConfig {

    
	/**Returns the fully qualified class name of the implementation class
     * of {@code LogFactory} to be used.
     * 
     * @return  The fully qualified class name of
     * {@code LogSlf4jFactoryImpl}.
     */
	
	public String getFactory(){
		
		// LogFactory.newFactory loads the class by this name, so LogSlf4jFactoryImpl must keep a
		// public no-arg constructor.
		return LogSlf4jFactoryImpl.class.getName();
		
	}
	

	/**Returns always an empty node id.
	 *  
	 * @return  An empty {@code String}.
	 */
	
	
	public String getNodeId(){
		
		// With an empty id every message begins with ": ", for example ": T7: ok".
		return "";
		
	}
	
	
	/**Returns always null, so no properties are passed on.
	 * 
	 * @return null.
	 */
	public Properties getProperties(){
		
		// LogSlf4jFactoryImpl never reads the properties. Null matters only if a Log4jFactory is
		// built, which then falls back to BasicConfigurator.
		return null;
		
	}
	
	
	
    
    
}
