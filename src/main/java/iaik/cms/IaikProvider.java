package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.Key;

/**
 * SecurityProvider for the IAIK provider. It checks that a content encryption key fits the
 * content encryption algorithm before a cipher is set up with it.
 */
public class IaikProvider extends SecurityProvider {

  /** Algorithms of fixed key length, and that length in bytes. */
  private static final Object[][] KEY_LENGTHS = {
    { AlgorithmID.aes128_CBC, 16 }, { AlgorithmID.aes192_CBC, 24 }, { AlgorithmID.aes256_CBC, 32 },
    { AlgorithmID.aes128_GCM, 16 }, { AlgorithmID.aes192_GCM, 24 }, { AlgorithmID.aes256_GCM, 32 },
    { AlgorithmID.aes128_CCM, 16 }, { AlgorithmID.aes192_CCM, 24 }, { AlgorithmID.aes256_CCM, 32 },
    { AlgorithmID.des_EDE3_CBC, 24 }, { AlgorithmID.des_CBC, 8 },
  };

  /**
   * Checks that the given key has the length the algorithm demands (for algorithms of fixed key
   * length).
   * @param key the content encryption key
   * @param algorithm the content encryption algorithm
   * @exception CMSRuntimeException if the key length does not fit the algorithm
   */
  static void checkKeyForAlgorithm(Key key, AlgorithmID algorithm) {
    byte[] encoded = key.getEncoded();
    if ((encoded == null) || (algorithm == null)) {
      return;
    }
    for (int i = 0; i < KEY_LENGTHS.length; i++) {
      if (((AlgorithmID) KEY_LENGTHS[i][0]).equals(algorithm, true)) {
        int expected = ((Integer) KEY_LENGTHS[i][1]).intValue();
        if (encoded.length != expected) {
          throw new CMSRuntimeException("Invalid key length for " + algorithm.getName() + ": "
              + (encoded.length * 8) + " bits (expected " + (expected * 8) + ")!");
        }
        return;
      }
    }
  }

}
