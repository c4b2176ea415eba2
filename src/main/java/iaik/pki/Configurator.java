package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.LoggerConfig;
import iaik.logging.TransactionId;
import iaik.security.provider.IAIK;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A helper encapsulating configuration and initialization of the PKI module.
 *
 */
public class Configurator {

  /**
   * Flag indicating whether the JDK version is 1.5 or higher.
   */
  private static Boolean java5Cache;

  /**
   * The properties file that defines the JDBC drivers to be loaded.
   */
  public static final String JDBC_DRIVER_PROPERTIES = "iaik/pki/DBDrivers.properties";

  /**
   * The protocol handler identifier that will be appended to the
   * <code>java.protocol.handler.pkgs</code> system property.
   */
  public static final String LDAP_PROTOCOL_HANDLER = "iaik.pki";

  /**
   * A pipe character.
   */
  public static final char PIPE_CHAR = '|';

  /**
   * The path of the PKI schema file.
   */
  public static final String PKI_SCHEMA = "iaik/pki/schemas/IAIK-PKI-1.0.xsd";

  /**
   * The name of the protocol handler property.
   */
  public static final String PROTOCOL_HANDLER_PROPERTY_NAME = "java.protocol.handler.pkgs";

  /** Whether we have registered the IAIK ECCelerate to the Java Security classes. */
  private static boolean eccelerateRegistered = false;

  /**
   * Whether we have already configured the module or not.
   */
  protected static boolean isConfigured_ = false;

  /**
   * The log.
   */
  protected static Log log_;

  /**
   * A property storage.
   */
  protected static Hashtable pkiProperties_ = new Hashtable(1);

  /**
   * Empty constructor to prevent direct instantiation.
   */
  protected Configurator() {
    // nothing
  }

  /**
   * Registers the IAIK ECCelerate and, if not available, the IAIK ECC provider
   * to the Java Security classes.
   *
   * @param tid
   *          the transaction ID to use for log info messages.
   */
  private static void registerEccProviders(TransactionId tid) {
    // ECCelerate is tried only on Java 5 or later. Older runtimes go straight to the ECC provider
    // below.
    boolean java5 = isJava5OrHiger();
    if (java5) {
      try {
        Class eccProviderClass = Class.forName("iaik.security.ec.provider.ECCelerate");
        Provider eccProvider = (Provider) eccProviderClass.newInstance();
        if (eccProvider != null) {
          try {
            eccProviderClass.getDeclaredMethods();
            // Called by reflection so nothing here depends on that method at compile time. Passing
            // the class as receiver works only for a static method. Any failure, including a
            // provider without this method, is ignored and registration continues.
            Method initMethod = eccProviderClass.getDeclaredMethod("enforceSP80057Recommendations",
                new Class[] { boolean.class });
            initMethod.invoke(eccProviderClass, new Object[] { Boolean.FALSE });
          } catch (Throwable thr) {
            // method not available in this provider version; ignore
          }
          // Security.addProvider appends the provider at the end of the list. It does nothing if a
          // provider with the same name is already installed.
          Security.addProvider(eccProvider);
          log_.debug(tid, "Registered IAIK Eccelerate provider.", null);
          eccelerateRegistered = true;
        }
      } catch (Throwable thr) {
        // ECCelerate is unavailable or failed; fall back to the ECC provider
        log_.info(tid, "Could not register ECCelarate provider: " + thr.getMessage(), null);
        // Clearing the flag makes the ECC provider fallback below run.
        java5 = false;
      }
    }

    if (!java5) {
      try {
        // used for Java versions below 1.5 or if ECCelerate has failed to
        // register.
        Class eccProviderClass = Class.forName("iaik.security.ecc.provider.ECCProvider");
        if (eccProviderClass != null) {
          // initialize and register ECC provider
          log_.info(tid, "Registering IAIK-ECC as security provider", null);
          Security.addProvider((Provider) eccProviderClass.newInstance());
          log_.debug(tid, "Registered IAIK ECDSA provider.", null);
        }
      }
      catch (Exception e) {
        // A missing EC provider is only logged; initialization continues without one.
        log_.info(tid, "Could not register ECC provider: " + e.getMessage(), null);
      }
    }
  }

  /**
   * Registers the specified jdbc driver with the <code>DriverManager</code>.
   *
   * @param driverClassName
   *          the name of the jdbc driver class.
   */
  public static void addDriver(String driverClassName) {
    if (driverClassName != null) {
      try {
        // Loading the class is enough, since JDBC drivers register themselves with DriverManager
        // when initialized. Errors are printed, not thrown.
        Class.forName(driverClassName);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Gets the PKI property with the specified name.
   *
   * @param name
   *          the name of the property.
   * @return the property with the specified name or <code>null</code> if there
   *         is no such property.
   */
  public static String getPKIProperty(String name) {
    return (String) pkiProperties_.get(name);
  }

  /**
   * Gets the PKI property with the specified name.
   *
   * @param name
   *          the name of the property.
   * @param defaultValue
   *          the value to return in case there is no such property.
   * @return the property with the specified name or the value of
   *         <code>defaultValue</code> if there is no such property.
   */
  protected static String getPKIProperty(String name, String defaultValue) {
    Object value = pkiProperties_.get(name);
    if (value != null) {
      return (String) value;
    }
    else {
      return defaultValue;
    }
  }

  /**
   * Gets the specified PKI property as an <code>int</code> value.
   *
   * @param name
   *          the name of the property.
   * @param defaultValue
   *          the value to return in case there is no such property.
   * @return the <code>int</code> value of the specified property or the value
   *         of <code>defaultValue</code> if there is no such property or an
   *         error occured while trying to parse the value to <code>int</code>.
   */
  public static int getPKIPropertyAsInt(String name, int defaultValue) {
    int result;
    try {
      // The default goes in as a string, so a missing property parses back to it. For example,
      // default 30 becomes "30", which parses to 30.
      String pkiParam = getPKIProperty(name, String.valueOf(defaultValue));
      // Text such as "abc", or an out-of-range value such as "3000000000", throws
      // NumberFormatException and yields the default.
      result = Integer.parseInt(pkiParam);
      if (log_ != null && log_.isDebugEnabled()) {
        // This second lookup only decides which debug message is written.
        if (getPKIProperty(name) != null) {
          log_.debug(null, "Found external " + name + " parameter: " + result, null);
        }
        else {
          log_.debug(null, "Setting internal " + name + " parameter: " + defaultValue, null);
        }
      }
    }
    catch (NumberFormatException nfe) {
      result = defaultValue;
      if (log_ != null && log_.isDebugEnabled()) {
        log_.debug(null, "Number format error: setting " + name + " to " + defaultValue, null);
      }
    }

    return result;
  }

  /**
   * Gets the specified PKI property as a <code>long</code> value.
   *
   * @param name
   *          the name of the property.
   * @param defaultValue
   *          the value to return in case there is no such property.
   * @return the <code>long</code> value of the specified property or the value
   *         of <code>defaultValue</code> if there is no such property or an
   *         error occured while trying to parse the value to <code>long</code>.
   */
  public static long getPKIPropertyAsLong(String name, long defaultValue) {
    long result;
    try {
      String pkiParam = getPKIProperty(name, String.valueOf(defaultValue));
      // Same rules as the int variant, but with the long range.
      result = Long.parseLong(pkiParam);
      if (log_ != null && log_.isDebugEnabled()) {
        if (getPKIProperty(name) != null) {
          log_.debug(null, "Found external " + name + " parameter: " + result, null);
        }
        else {
          log_.debug(null, "Setting internal " + name + " parameter: " + defaultValue, null);
        }
      }
    }
    catch (NumberFormatException nfe) {
      result = defaultValue;
      if (log_ != null && log_.isDebugEnabled()) {
        log_.debug(null, "Number format error: setting " + name + " to " + defaultValue, null);
      }
    }

    return result;
  }

  /**
   * This method provides the initialization abstraction for all modules built
   * on top of iaik.pki.
   *
   * @param config
   *          the logger configuration; if this parameter is <code>null</code>
   *          the logging is not reconfigured.
   * @param tid
   *          the transaction id to use for any logs occuring during init.
   * @param pkiConfig
   *          the PKI configuration used to configure the
   *          <code>PKIFactory</code>.
   * @throws PKIException
   *           if configuration of the PKI module failed.
   * @throws NullPointerException
   *           if <code>pkiConfig</code> is <code>null</code>.
   */
  public static void init(PKIConfiguration pkiConfig, LoggerConfig config, TransactionId tid)
      throws PKIException {
    // Common setup runs first, so logging and providers are in place before the PKIFactory is
    // configured.
    initCommon(config, tid);
    initPkiModule(pkiConfig, tid);
  }

  /**
   * Configures logging, security providers, the LDAP protocol handler and the
   * JDBC drivers.
   *
   * @param config
   *          the logger configuration that is passed to
   *          {@link iaik.logging.LogFactory#configure(iaik.logging.LoggerConfig)};
   *          if this parameter is <code>null</code> the logging is not
   *          reconfigured.
   * @param tid
   *          the transaction id to use for any logs occuring during init.
   */
  public static synchronized void initCommon(LoggerConfig config, TransactionId tid) {

    // A null config keeps whatever logging setup already exists.
    if (config != null) {
      LogFactory.configure(config);
    }

    // log_ is first assigned here. Methods that may run earlier guard against it being null.
    log_ = LogFactory.getLog("pki");

    log_.info(tid, "Registering IAIK as security provider", null);
    // The IAIK provider is added before the EC providers, so it sits ahead of them in provider
    // order.
    IAIK.addAsJDK14Provider();

    //register IAIK ECCelerate (primary) or ECC provider (alternative).
    registerEccProviders(tid);

    // make sure that the LDAP protocol handler will be used
    log_.info(tid, "Registering LDAP protocol handler", null);
    String handlers = System.getProperty(PROTOCOL_HANDLER_PROPERTY_NAME);
    if (handlers != null) {
      // Both pipe and space count as separators, and a handler counts as present only on an exact
      // token match.
      StringTokenizer st = new StringTokenizer(handlers, PIPE_CHAR + " ");
      boolean exists = false;
      while (st.hasMoreTokens()) {
        String handler = st.nextToken();
        if (handler.equals(LDAP_PROTOCOL_HANDLER)) {
          exists = true;
          break;
        }
      }

      if (!exists) {
        // The handler is appended, so existing packages keep precedence. For example, "a.b"
        // becomes "a.b|iaik.pki".
        handlers += PIPE_CHAR + LDAP_PROTOCOL_HANDLER;
        System.setProperty(PROTOCOL_HANDLER_PROPERTY_NAME, handlers);
      }
    }
    else {
      handlers = LDAP_PROTOCOL_HANDLER;
      System.setProperty(PROTOCOL_HANDLER_PROPERTY_NAME, LDAP_PROTOCOL_HANDLER);
    }
    log_.info(tid, "Registered protocol handlers: " + handlers, null);

    loadJdbcDrivers(tid);
    // Set only after all common steps have run. It says nothing about initPkiModule, and a
    // repeated call runs every step again.
    isConfigured_ = true;
  }

  /**
   * Configures the PKI module by passing the given {@link PKIConfiguration}
   * to the <code>PKIFactory</code>.
   *
   * @param config
   *          the configuration that is used to configure the
   *          <code>PKIFactory</code>.
   * @param tid
   *          the transaction id to use for any logs occuring during init.
   * @throws PKIException
   *           if configuration of the PKI module failed.
   * @throws NullPointerException
   *           if <code>config</code> is <code>null</code>.
   */
  protected static void initPkiModule(PKIConfiguration config, TransactionId tid)
      throws PKIException {
    if (config == null) {
      throw new NullPointerException("PKI configuration must not be null");
    }

    // configure pki module
    try {
      PKIFactory.getInstance().configure(config, tid);
    } catch (PKIException pe) {
      // The original exception is kept as the cause; the ":2" suffix is this class's error code.
      throw new PKIException("PKI configuration failed", pe, Configurator.class.getName()
          + ":2");
    }
  }

  /**
   * Flag indicating whether {@link #initCommon(LoggerConfig, TransactionId)}
   * has completed.
   *
   * @return <code>true</code> if the common initialization has been done.
   */
  public static boolean isConfigured() {
    return isConfigured_;
  }

  /**
   * Returns, whether the IAIK ECCelerate provider has already been registered.
   *
   * @return <code>true</code> in case this is the case.
   */
  public static boolean isEccelerateInstalled() {
    return eccelerateRegistered;
  }

  /**
   * Checks the Java runtime version for being 1.5 or higher.
   *
   * @return <code>true</code> in case 1.5 or higher is used.
   */
  public static boolean isJava5OrHiger() {
    if (java5Cache == null) {
      try {
        String version = System.getProperty("java.version"); // may throw a SecurityException
        // e.g. 1.6.0_16, 1.5.0_24, 1.4.2_08, 1.3.x_y, 1.2.x_y
        if (version.compareTo("1.5") < 0) {
          java5Cache = Boolean.FALSE;
        }
        else { // version >= 1.5.
          java5Cache = Boolean.TRUE;
        }
      } catch (Throwable thr) {
        // version unknown - assume Java < 1.5.
        log_.debug(null, "Could not get java version; assuming Java less then Java 5.", null);
        // Any failure, including a SecurityException from reading the property, is treated as Java
        // below 5 and cached.
        java5Cache = Boolean.FALSE;
      }
    }
    // Computed once, then served from the cache.
    return java5Cache;
  }

  /**
   * Loads the JDBC drivers as defined in the
   * {@link #JDBC_DRIVER_PROPERTIES} file.
   *
   * @param tid
   *          the transaction id to use for any logs occuring during init.
   */
  public static void loadJdbcDrivers(TransactionId tid) {
    // load jdbc drivers
    Properties props = new Properties();
    InputStream is = Configurator.class.getClassLoader().getResourceAsStream(JDBC_DRIVER_PROPERTIES);
    if (is == null) {
      // the file does not exist - do nothing
      log_.debug(null, "DBDrivers.properties does not exist.", null);
    }
    else {
      try {
        props.load(is);
        // Keys are only labels for the log; each value is the driver class name. Load order is not
        // defined.
        Enumeration enumumeration = props.keys();
        while (enumumeration.hasMoreElements()) {
          String key = (String) enumumeration.nextElement();
          log_.info(tid, "Registering jdbc driver " + key, null);
          try {
            Class.forName(props.getProperty(key));
          }
          catch (Exception e) {
            // A driver that fails to load is skipped; the remaining drivers are still loaded.
            log_.warn(null, "Can't load jdbc driver", e);
          }
        }
      }
      catch (Exception e) {
        log_.warn(null, "Can't load jdbc driver", e);
      }
      finally {
        try {
          is.close();
        }
        catch (IOException ioe) {
          // ignore
        }
      }
    }
  }

  /**
   * Sets the specified PKI property. If the specified property already exists,
   * it's value gets overwritten.
   *
   * @param name
   *          the name of the property.
   * @param value
   *          the new value of the property.
   */
  public static void setPKIProperty(String name, String value) {

    // Nulls are rejected here with clear messages; the Hashtable would refuse them anyway.
    if (name == null) {
      throw new NullPointerException("Name must not be null.");
    }

    if (value == null) {
      throw new NullPointerException("Value must not be null.");
    }

    pkiProperties_.put(name, value);
  }

}
