package iaik.cms;

import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;

import java.security.AlgorithmParameters;

import javax.crypto.Cipher;

class ByteArrayAuthCipherEngineImpl extends ByteArrayCipherEngineImpl implements ByteArrayAuthCipherEngine {
 
  /**
   * Parameter spec classes, loaded by name on first use in macFromCipher and then reused.
   */
  static Class gcmParameterSpecClass;
  static Class ccmParameterSpecClass;
  /**
   * Additional authenticated data to be used during cipher operation.
   */
  private byte[] additionalAuthData;
  /**
   * The mac value of this cipherEngine.
   */
  private byte[] mac;

  /**
   * Get the additional authenticated data to be used during cipher operation.
   * @return byte[]
   */
  public byte[] getAdditionalAuthData() {
    return additionalAuthData;
  }


  /**
   * Get the Message Authentication Code (MAC) from the cipher.
   * @return byte[] the Mac value in clear.
   * @throws CMSCryptoException if anything goes wrong while creating the MAC 
   * value.
   */
  public byte[] getMac() throws CMSCryptoException {
    return macFromCipher(this.cipher);
  }

  /**
   * Reads the authentication tag from the parameters of an AES GCM or CCM cipher. Returns null if
   * the cipher is null, its provider is not named "IAIK", it has no parameters, or the algorithm
   * is neither mode. The prefix test ignores case, so "aes256/gcm/NoPadding" counts as GCM.
   */
  static byte[] macFromCipher(Cipher cipher) throws CMSCryptoException {
    byte[] retval = null;

    // Only the provider named "IAIK" is asked, since the parameter spec classes used below belong
    // to it.
    if ((cipher != null) && (cipher.getProvider().getName().equals("IAIK"))) {
      // only get the MAC if we have the IAIK JCE in use
      AlgorithmParameters params = cipher.getParameters();
      if (params != null) {
        String algStr = cipher.getAlgorithm();
        if (algStr.toUpperCase().startsWith("AES/GCM") ||
            algStr.toUpperCase().startsWith("AES192/GCM") ||
            algStr.toUpperCase().startsWith("AES256/GCM")) {
          try {
            if (gcmParameterSpecClass == null) {
              gcmParameterSpecClass = class$("iaik.security.cipher.GCMParameterSpec");
            }

            // Any failure while getting the spec becomes a CMSCryptoException with the cause's
            // text.
            GCMParameterSpec gcmSpec = (GCMParameterSpec) params.getParameterSpec(gcmParameterSpecClass);
            if (gcmSpec != null) {
              retval = gcmSpec.getMac();
            }
          } catch (Exception ex) {
            throw new CMSCryptoException("Cannot get GCM parameters: " + ex.toString());
          }

        } else if (algStr.toUpperCase().startsWith("AES/CCM") ||
            algStr.toUpperCase().startsWith("AES192/CCM") ||
            algStr.toUpperCase().startsWith("AES256/CCM")) {
          try {
            if (ccmParameterSpecClass == null) {
              ccmParameterSpecClass = class$("iaik.security.cipher.CCMCMSParameterSpec");
            }

            CCMCMSParameterSpec ccmSpec = (CCMCMSParameterSpec) params.getParameterSpec(ccmParameterSpecClass);
            if (ccmSpec != null) {
              retval = ccmSpec.getMac();
            }
          } catch (Exception ex) {
            throw new CMSCryptoException("Cannot get GCM parameters: " + ex.toString());
          }
        }
      }
    }

    return retval;

  }

  //is used to get a class-variable of type Class for a given class name
  static Class class$(String className) {
    // A missing class becomes NoClassDefFoundError. It is an Error, not an Exception, so the catch
    // blocks in macFromCipher let it pass.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  } // end class$



  /**
   * Set the additional authenticated data to be used during cipher operation.
   * @param authData byte[]
   */
  public void setAdditionalAuthData(byte[] authData) {
    this.additionalAuthData = authData;
  }

  /**
   * Set the Mac value.
   * @param mac byte[]
   */
  public void setMac(byte[] mac) {
    this.mac = mac;
  }

}
