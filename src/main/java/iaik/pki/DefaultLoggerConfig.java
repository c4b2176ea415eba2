package iaik.pki;

import iaik.logging.LogConfigurationException;
import iaik.logging.LoggerConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * This is a default implementation of the {@link LoggerConfig} interface.
 * <p>
 * The properties are loaded from the specified file. If no file has been
 * specified, the file named by the <code>log4j.properties</code> system
 * property is used; if that is not set either, the resource
 * <code>iaik/logging/logger.properties</code> is loaded from the classpath,
 * if present.
 *
 */
public class DefaultLoggerConfig implements LoggerConfig {

  /**
   * The name of the file that contains the properties to use as configuration.
   */
  protected String propsFile_ = null;

  /**
   * A default constructor that uses the file named by the
   * <code>log4j.properties</code> system property or, if not set, the
   * <code>iaik/logging/logger.properties</code> classpath resource as
   * configuration source.
   */
  public DefaultLoggerConfig() {
  }

  /**
   * A specialized constructor that uses the specified file to load the
   * logging properties.
   * 
   * @param propertiesFile
   *          the filename including path to the log4j logging configuration
   *          properties file.
   */
  public DefaultLoggerConfig(String propertiesFile) {
    propsFile_ = propertiesFile;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFactory() {
    // Always names the Log4j factory, whichever properties source is used.
    return "iaik.logging.impl.Log4jFactory";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getNodeId() {
    return "id";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties getProperties() {
    try {
      Properties log4jProps = new Properties();
      // Sources are chosen in this order: the explicit file, then the log4j.properties system
      // property, then the classpath resource. Only one of them is read.
      if (propsFile_ != null) {
        try (InputStream fileIn = new FileInputStream(propsFile_)) {
          log4jProps.load(fileIn);
        }
      }
      else if (System.getProperty("log4j.properties") != null) {
        try (InputStream fileIn = new FileInputStream(System.getProperty(
            "log4j.properties"))) {
          log4jProps.load(fileIn);
        }
      }
      else {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(
            "iaik/logging/logger.properties")) {
          // A missing classpath resource yields empty properties rather than an error.
          if (in != null) {
            log4jProps.load(in);
          }
        }
      }
      return log4jProps;
    } catch (Exception e) {
      // Any load error, such as a missing file, becomes a LogConfigurationException without a
      // cause. The printed stack trace is the only detail.
      e.printStackTrace();
      throw new LogConfigurationException();
    }
  }
}
