package iaik.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Class to provide Cipher instances.
 * 
 * Depending on the Java version and the IAIK provider version, either an instance of
 * <code>iaik.cms.IaikJCECipher</code> or of this class is used.
 */
class CipherFactory {

  /**
   * The class of the currently used factory.
   */
  private static Class engineClass;

  static {
    // Any Throwable, such as a missing class, a missing property or a failing version query, falls
    // back to this class.
    try {
      String jdkVer = (String)System.getProperties().get("java.version");
      // IaikJCECipher is chosen only when java.version compares, as a string, at or after "1.3"
      // and the IAIK provider version is at least 3.17.
      if (jdkVer.compareTo("1.3") >= 0 && !(Utils.getIaikProviderVersion() < 3.17)) {
        engineClass = Class.forName("iaik.cms.IaikJCECipher");
      } else {
        engineClass = CipherFactory.class;
      }
    } catch (Throwable t) { 
      // fall back to this class
      engineClass = CipherFactory.class;
    }
  }

  /**
   * A public no-argument constructor is required because newInstance may create this class
   * reflectively.
   */
  public CipherFactory() {
  }

  /**
   * Return an instance of the factory class used.
   * 
   * @return the CipherFactory instance
   */
  static CipherFactory newInstance() {
    CipherFactory cf;
    try {
      // If instantiation or the cast fails, a plain CipherFactory is returned, so callers always
      // receive an instance.
      cf = (CipherFactory)engineClass.newInstance();
    } catch (Throwable t) {    
      // fall back to this class
      cf = new CipherFactory();
    }
    return cf;
  }

  /**
   * Create the Cipher instance from the given algorithm and provider name.
   * 
   * @param algorithm the name of the cipher transformation
   * @param provider the name of the provider (maybe <code>null</code> to use the default provider installed)
   * @return the Cipher instance with the given algorithm and provider
   * @throws NoSuchAlgorithmException if the given algorithm is not available
   * @throws NoSuchProviderException if the given provider is not available
   * @throws NoSuchPaddingException if the given padding is not available
   */
  public Cipher getCipher(String algorithm, String provider) 
    throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    
    // Null selects the first installed provider that supports the transformation.
    if (provider == null) {
      return Cipher.getInstance(algorithm);      
    } else {
      return Cipher.getInstance(algorithm, provider);      
    }
    
  }
  
}
