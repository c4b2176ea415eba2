package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

public interface CipherEngine {

  public static final int CIPHER_NONE    = 0;
  public static final int CIPHER_ENCRYPT = 1;
  public static final int CIPHER_DECRYPT = 2;
  public static final int CIPHER_WRAP    = 3;
  public static final int CIPHER_UNWRAP  = 4;

  /** Get the parameters used. */
  public AlgorithmParameters getParameters();

  /** Initialize the cipher engine for encrypting or decrypting.
    * @param algorithm An AlgorithmID object specifying the encryption/
    * decryption algorithm to be used.
    * @param mode The mode the cipher is to be initialized with:
    * CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP, CIPHER_UNWRAP.
    * @param key the key to use
    * @param parameters The algorithm parameters, may be null.
    */
  public void initCipher(AlgorithmID algorithm, int mode, Key key,
    AlgorithmParameters parameters);


  /** Initialize the cipher engine for encrypting or decrypting.
    * @param algorithm An AlgorithmID object specifying the encryption/
    * decryption algorithm to be used.
    * @param mode The mode the cipher is to be initialized with:
    * CIPHER_NONE, CIPHER_ENCRYPT, CIPHER_DECRYPT, CIPHER_WRAP, CIPHER_UNWRAP.
    * @param key the key to use
    * @param parameters The algorithm parameters, may be null.
    */
  public void initCipher(AlgorithmID algorithm, int mode, Key key, AlgorithmParameterSpec parameters)
    throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException;


  /** Set a SecurityProvider object to be used for encryption/decryption.
    * @param provider Security provider to delegate
    */
  public void setSecurityProvider(SecurityProvider provider);

}
