package iaik.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <p>Factory for creating <code>Log</code> instances.</p>
 *
 */

public abstract class LogFactory {

    /** The fully qualified class name of the fallback <code>LogFactory</code> implementation class to use. */

    protected static final String DEFAULT_FACTORY =
        "iaik.logging.impl.Log4jFactory";

    // ------------------------------------------------------- Static Variables

    /** The previously constructed <code>LogFactory</code> instances, keyed by the <code>ClassLoader</code> with which it was created. */

    protected static Hashtable factories = new Hashtable();

    /**
     * This is set only by configure and read only when a factory is first built for a class
     * loader. It must be set before the first getFactory call to take effect.
     */
    protected static String factory_name_ = null;

    /**
     * Log4jFactory reads this in its constructor. Null or empty there means Log4j's
     * BasicConfigurator is used.
     */
    protected static Properties properties_ = null;

    /**
     * This is copied into each Log when a factory first creates it. Logs already cached keep the
     * value they were created with.
     */
    protected static String node_id_ = null;

    // ---------------------------------------------------------- Constructors


    /** This constructor is protected to hide it from API users. */

    protected LogFactory() {}


    // --------------------------------------------------------- Static Methods

    /**
     * Returns the previously constructed <code>LogFactory</code> instance,
     * if any, associated with the specified class loader.
     *
     * @param classLoader <code>ClassLoader</code> for which to return
     * a <code>LogFactory</code> instance
     */

    private static LogFactory getCachedFactory(ClassLoader classLoader) {

        // A null loader is never cached, so every lookup with it builds a fresh factory.
        if (classLoader == null) {

            return (null);

        } else {

            return ((LogFactory) factories.get(classLoader));

        }

    }


    /**
     * Caches the specified <code>LogFactory</code> instance, associated
     * with the specified class loader.
     *
     * @param classLoader <code>ClassLoader</code> with which to cache the
     * specified <code>LogFactory</code> instance
     * @param logFactory <code>LogFactory</code> instance to be cached
     */

    private static void cacheFactory(ClassLoader classLoader, LogFactory logFactory) {

        // Nulls are skipped because Hashtable rejects null keys and values.
        if (classLoader != null && logFactory != null) {

            factories.put(classLoader, logFactory);

        }

    }


    /**
     * <p>Configure the <code>LogFactory</code> based on the
     * <code>LoggerConfig</code> instance passed as a parameter.</p>
     *
     * <p>Stores the factory class name, the properties and the node id
     * supplied by the passed <code>LoggerConfig</code> instance in the
     * <code>factory_name_</code>, <code>properties_</code> and
     * <code>node_id_</code> fields.</p>
     *
     * @exception LogConfigurationException if <code>config</code> is
     *  <code>null</code>
    */

    public static void configure(LoggerConfig config) {

        // This replaces all three fields. A factory already cached for the current loader keeps
        // its class and Log4j setup until releaseAll.
        if (config == null) throw new LogConfigurationException();

        factory_name_ = config.getFactory();

        properties_ = config.getProperties();

        node_id_ = config.getNodeId();

    }


    /**
     * <p>Return the thread context class loader if available.
     * Returns null if access to it is denied by a
     * <code>SecurityException</code>, and the class loader of
     * <code>LogFactory</code> if the method is not available.</p>
     *
     * <p>The thread context class loader is available for JDK 1.2
     * or later, if certain security conditions are met.</p>
     *
     */

    protected static ClassLoader getContextClassLoader() {

        ClassLoader contextClassLoader = null;

        try {

            // Are we running on a JDK 1.2 or later system?

            Method method =
                Thread.class.getMethod("getContextClassLoader", null);

             try {

                // Try to get the thread context class loader

                contextClassLoader =
                    (ClassLoader) method.invoke(Thread.currentThread(), null);

            } catch (IllegalAccessException e) {

                throw new LogConfigurationException("Unexpected IllegalAccessException", e);

            } catch (InvocationTargetException e) {

                // Ignore security exceptions

                if (!(e.getTargetException() instanceof SecurityException))

                    throw new LogConfigurationException("Unexpected InvocationTargetException", e.getTargetException());
            }

        } catch (NoSuchMethodException e) {

            // Assume we are running on JDK 1.1

            contextClassLoader = iaik.logging.LogFactory.class.getClassLoader();

        }

        return (contextClassLoader);

    }


    /**
     * <p>Construct (if necessary) and return a <code>LogFactory</code>
     * instance, using the following ordered lookup procedure to determine
     * the name of the implementation class to be loaded.</p>
     * <ul>
     * <li>The factory class name set by <code>configure(LoggerConfig)</code>.</li>
     * <li>Finally, if no factory has been configured, the
     *     default implementation
     *     <code>iaik.logging.impl.Log4jFactory</code> class.</li>
     * </ul>
     *
     * @exception LogConfigurationException if the implementation class is
     *  not available or cannot be instantiated.
     */

    public static LogFactory getFactory()  {

        // Determine the class loader we will be using

        ClassLoader classLoader =
            (ClassLoader) AccessController.doPrivileged(
                    new PrivilegedAction() {
            		    // Running this privileged means the permission check for the context
            		    // loader is made against this code rather than its callers.
            		    public Object run() {
            		    	return getContextClassLoader();
            		    }
    		        }
            );

        // Return any previously constructed factory for this classloader

        LogFactory factoryInstance = getCachedFactory(classLoader);

        // A cached factory wins even if configure has since named another factory class.
        if (factoryInstance != null) return factoryInstance;

        // Identify the name of the LogFactory implementation class

        String factoryClass = null;

         if (factory_name_ != null) {

            factoryClass = factory_name_;

        } else {

             factoryClass = DEFAULT_FACTORY;

             // This prints on every uncached lookup, so with a null loader it prints on every
             // call.
             System.err.println("Log system not configured! Using default!");

        }

         try {

             // Construct a new LogFactory of the current type (if possible)

             factoryInstance = newFactory(factoryClass, classLoader);

         } catch (SecurityException e) {

             // ignored, no factory is returned

        }

        // A SecurityException leaves the factory null. It is returned but not cached.
        if (factoryInstance != null) cacheFactory(classLoader, factoryInstance);

        return (factoryInstance);

    }


    /** Convenience method to get a <code>Log</code> for the given class. */

    public static synchronized Log getLog(Class c)  {

        // Both getLog methods lock on the LogFactory class. This keeps the separate lookup and
        // insert in the subclasses' getInstance together for callers that use them.
        return (getFactory().getInstance(c));

    }


    /** Convenience method to get a <code>Log</code> for the given name. */

    public static synchronized Log getLog(String name) {

        return (getFactory().getInstance(name));

    }


    /**
     * Construct a LogFactory instance.
     *
     * @param factoryClass Fully qualified name of the actual
     *  implementation class
     * @param classLoader Class loader with which to load this class
     */

    protected static LogFactory newFactory(final String factoryClass, final ClassLoader classLoader) {

        try {

            ClassLoader actualClassLoader = classLoader;

            // The context loader is null when access to it was denied, so LogFactory's own loader
            // is used instead.
            if (actualClassLoader == null) {

                // Identify the class loader we will be using

                actualClassLoader = iaik.logging.LogFactory.class.getClassLoader();

            }

            // Load the class we will be instantiating

            Class factoryClazz = null;

            try {

                factoryClazz = actualClassLoader.loadClass(factoryClass);

                if (factoryClazz == null) {

                    throw new ClassNotFoundException(factoryClass);

                }

            } catch (ClassNotFoundException ex) {

                // Fall back to the class loader of LogFactory, if it is
                // a different one

                if (actualClassLoader
                        != iaik.logging.LogFactory.class.getClassLoader()) {


                    // Retry with LogFactory's loader when the context loader cannot see the class.
                    // If this also fails, the ClassNotFoundException is wrapped by the outer
                    // catch.
                    factoryClazz =
                        iaik.logging.LogFactory.class.getClassLoader().loadClass(

                            factoryClass);

                }

            }

            if (factoryClazz == null) {

                throw new ClassNotFoundException(factoryClass);

            }

            // The class needs a public no-arg constructor and must extend LogFactory. Any failure,
            // including a failed cast, becomes a LogConfigurationException.
            return ((LogFactory) factoryClazz.newInstance());

        } catch (Exception e) {

            throw new LogConfigurationException(e);

        }

    }


    /**
     * Release any internal references to previously created
     * <code>LogFactory</code> instances, after calling the
     * <code>release()</code> method on each of them.  This is useful
     * in environments like servlet containers, which implement
     * application reloading by throwing away a ClassLoader.  Dangling
     * references to objects in that class loader would prevent garbage
     * collection.
     */

    public static void releaseAll()  {

        // This locks the same Hashtable monitor that put uses, so no factory can be cached between
        // the release loop and clear.
        synchronized (factories) {

            Enumeration elements = factories.elements();

            while (elements.hasMoreElements()) {

                LogFactory element = (LogFactory) elements.nextElement();

                element.release();

            }

            // The next getFactory builds new factories, so values from a later configure take
            // effect.
            factories.clear();

        }

    }


    // --------------------------------------------------------- Abstract Methods


    /**
     * Return the <code>Log</code> instance for the specified name.
     *
     * @param name Name of the requested <code>Log</code> instance
     *
     * @exception LogConfigurationException if a suitable <code>Log</code>
     *  instance cannot be returned
     */

    public abstract Log getInstance(String name);


    /**
     * Return the <code>Log</code> instance for the specified class.
     *
     * @param clazz Class for which a suitable Log name will be derived
     *
     * @exception LogConfigurationException if a suitable <code>Log</code>
     *  instance cannot be returned
     */

    public abstract Log getInstance(Class clazz);


    /**
     * Release any internal references to previously created
     * <code>Log</code> instances.
     */

    public abstract void release();


}
