package iaik.logging;

import java.util.Properties;

/**
 * This interface defines the methods required to
 * configure the <code>LogFactory</code>, prior
 * to construction. Implementations of this interface
 * must implement the method <code>getFactory()</code>
 * which specifies the class name of the particular log
 * factory to be used.
 *
 * The <code>getFactory()</code> should, by default, return
 * the class name of the <code>LogFactory</code> sub
 * class of the implementation library -- e.g.,
 * <code>LoggerSlf4jConfigImpl</code> returns the name of
 * <code>LogSlf4jFactoryImpl</code> as the result of
 * <code>getFactory()</code>. However, this method may also
 * choose from among multiple available factories.
 *
 *
 */

public interface LoggerConfig {


    /**
     * Return a <code>String</code> specifying a class
     * name for the <code>LogFactory</code> sub class
     * used to create instances of the implementation
     * <code>Log</code> class.
     *
     */

    String getFactory();


    /**
     * Return a (possibly empty) <code>String</code>
     * used for logger and report identification.
     *
     */

    String getNodeId();


    /**
     * Return a (possibly empty) <code>Properties</code>
     * object specifying the configuration properties
     * supplied to the particular implementation library
     * used.
     *
     */

    Properties getProperties();

}
