package com.talrania.android.utils.prefs;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.common.base.Charsets;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Interface to Android keystore.
 */
@SuppressLint("TrulyRandom")
public class KeyStoreCipher {

  private static final Log2 log = Log2.getLogger(KeyStoreCipher.class);

  /**
   * Default transformation to be used for platform version.
   * 
   * @return transformation to be used.
   */
  public static String defaultCipherTransformation() {
    // Picks by API level: OAEP RSA from 23, PKCS#1 RSA from 18, AES below that. generateKey()
    // creates RSA keys at exactly these levels.
    final String defaultCipher;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      defaultCipher = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      defaultCipher = "RSA/ECB/PKCS1Padding";
    } else {
      defaultCipher = "AES/CBC/PKCS7Padding";
    }
    return defaultCipher;
  }

  /**
   * Fallback transformation to be used for transformation.
   * 
   * @param transformToCheck to check if a fallback algo is supported.
   * @return transformation to be used otherwise.
   */
  public static String fallbackTransformation(String transformToCheck) {
    final String fallback;
    // Each transformation steps down one place: OAEP, PKCS#1, AES/CBC, AES/ECB, then null. Unknown
    // or null input also yields null.
    if (StringUtils.equalsNullSafe(transformToCheck, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding")) {
      fallback = "RSA/ECB/PKCS1Padding";
    } else if (StringUtils.equalsNullSafe(transformToCheck, "RSA/ECB/PKCS1Padding")) {
      fallback = "AES/CBC/PKCS7Padding";
    } else if (StringUtils.equalsNullSafe(transformToCheck, "AES/CBC/PKCS7Padding")) {
      fallback = "AES/ECB/PKCS7Padding";
    } else if (StringUtils.equalsNullSafe(transformToCheck, "AES/ECB/PKCS7Padding")) {
      // no more fallback supported
      fallback = null;
    } else {
      fallback = null;
    }
    return fallback;
  }

  /**
   * Encrypts a text with the given transformation.
   * 
   * @param transformation cipher to be used.
   * @param secret seed for the AES key (must be null for RSA).
   * @param keyPair key alias (RSA) or base64 encoded IV (AES/CBC).
   * @param text to be encrypted.
   * @return base64 encoded result or null if encryption failed.
   */
  public static String encrypt(String transformation, String secret, String keyPair, String text) {
    String result = null;
    // AES needs a secret to derive its key. RSA takes its key from the keystore alias and rejects
    // a secret. These checks throw even when text is null.
    if ((secret == null) && (StringUtils.equalsNullSafe(transformation, "AES/ECB/PKCS7Padding") || StringUtils.equalsNullSafe(transformation, "AES/CBC/PKCS7Padding"))) {
      throw new IllegalArgumentException("seed must not be null");
    }
    if ((secret != null)
        && (StringUtils.equalsNullSafe(transformation, "RSA/ECB/PKCS1Padding") || StringUtils.equalsNullSafe(transformation, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"))) {
      throw new IllegalArgumentException("seed must be null");
    }
    if (text != null) {
      try {
        // An unsupported transformation, a missing alias or a bad IV ends in the catch below and
        // yields null.
        final Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, transformation, secret, keyPair);
        
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final CipherOutputStream output = new CipherOutputStream(baos, cipher);
  
        output.write(text.getBytes(Charsets.UTF_8));
        // Closing the stream runs the cipher's final step, so the padded last block is in baos
        // only after this call.
        output.close();
  
        result = Base64.encode(baos.toByteArray(), false).toString();
      } catch (Exception err) {
      }
    }
    return result;
  }

  /**
   * Creates a cipher to be used.
   * 
   * @param encMode to be set.
   * @param transformation to use.
   * @param secret to be used.
   * @param keyPair key alias (RSA) or base64 encoded IV (AES/CBC).
   * @return pre configured cipher.
   * @throws IOException
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws UnrecoverableEntryException
   * @throws NoSuchPaddingException
   * @throws CertificateException
   */
  private static Cipher createCipher(int encMode, String transformation, String secret, String keyPair) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
    if (StringUtils.equalsNullSafe(transformation, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding") || StringUtils.equalsNullSafe(transformation, "RSA/ECB/PKCS1Padding")) {
      final Cipher cipher;
      // A missing alias gives a null entry, and the dereference below then fails.
      final KeyStore.PrivateKeyEntry entry = getPrivateKeyEntry(keyPair);
      if (StringUtils.equalsNullSafe(transformation, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding")) {
        cipher = Cipher.getInstance(transformation);
      } else {
        // PKCS#1 is bound to the AndroidOpenSSL provider, while OAEP uses whichever provider the
        // platform selects.
        cipher = Cipher.getInstance(transformation, "AndroidOpenSSL");
      }
      if (encMode == Cipher.ENCRYPT_MODE) {
        // Encryption uses the certificate's public key and decryption the private key, so text
        // encrypted under one alias decrypts only with that alias.
        cipher.init(encMode, entry.getCertificate().getPublicKey());
      } else if (encMode == Cipher.DECRYPT_MODE) {
        cipher.init(encMode, entry.getPrivateKey());
      } else {
        throw new IllegalArgumentException("no supported encrpytion mode");
      }
      return cipher; 
    } else if (StringUtils.equalsNullSafe(transformation, "AES/CBC/PKCS7Padding")) {
      // transform secret to valid format.
      SecretKeySpec secretKey = createSecretKey(secret);
      // keyPair holds the IV here. AES/CBC needs it to decode to 16 bytes or init() fails, and
      // decryption needs the same IV and secret.
      IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(keyPair));
      
      final Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(encMode, secretKey, ivSpec);
      return cipher;
    } else if (StringUtils.equalsNullSafe(transformation, "AES/ECB/PKCS7Padding")) {
      SecretKeySpec secretKey = createSecretKey(secret);
      final Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(encMode, secretKey);
      return cipher;
    }
    throw new IllegalArgumentException("no supported cipher transformation");
  }

  /**
   * Creates a key pair for the alias unless one exists.
   *
   * @param transformation to check.
   * @param alias to be used.
   * @return true if a key is available.
   */
  public static boolean generateKey(String transformation, String alias) {
    boolean success = false;

    // Only these three checked exceptions are caught; runtime exceptions from the generator
    // propagate.
    try {
      // An existing key under the alias counts as success, whatever transformation is passed.
      if (!hasKey(alias)) {
        // AES transformations, and RSA below the required API level, leave success false.
        if (StringUtils.equalsNullSafe(transformation, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {  
          // API level 23 
          KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
          
          // SHA-256 and SHA-512 digests with OAEP padding match the OAEP transformation used in
          // createCipher().
          kpg.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .build());
          
          kpg.generateKeyPair();
          success = true;
        } else if (StringUtils.equalsNullSafe(transformation, "RSA/ECB/PKCS1Padding") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
          KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
          
          // key pair valid for 100 years
          Calendar start = Calendar.getInstance();
          Calendar end = Calendar.getInstance();
          // The certificate is valid for 100 years from now and has serial number 1.
          end.add(Calendar.YEAR, 100);
          
          kpg.initialize(new KeyPairGeneratorSpec.Builder(getApp()).setAlias(alias).setSubject(new X500Principal("CN=" + getApp().getAppName() + ", O=Example Vendor")).setSerialNumber(BigInteger.ONE)
              .setStartDate(start.getTime()).setEndDate(end.getTime()).build());
          
          kpg.generateKeyPair();
          success = true;
        }
      } else {
        success = true;
      }
    } catch (InvalidAlgorithmParameterException err) {
    } catch (NoSuchAlgorithmException err) {
    } catch (NoSuchProviderException err) {
    }
    return success;
  }

  /**
   * @return base application to be used.
   */
  private static BaseApplication getApp() {
    return BaseApplication.getInstance();
  }

  /**
   * Decrypts a base64 encoded text with the given transformation.
   *
   * @param transformation cipher to be used.
   * @param fixedReg seed for the AES key (must be null for RSA).
   * @param keyPair key alias (RSA) or base64 encoded IV (AES/CBC).
   * @param encrypted base64 encoded text to decrypt.
   * @return decrypted text or null if decryption failed.
   */
  public static String decrypt(String transformation, String fixedReg, String keyPair, String encrypted) {
    String result = null;
    
    // A null input returns null before the other arguments are checked, unlike encrypt().
    if (encrypted != null) {
      if ((fixedReg == null) && (StringUtils.equalsNullSafe(transformation, "AES/ECB/PKCS7Padding") || StringUtils.equalsNullSafe(transformation, "AES/CBC/PKCS7Padding"))) {
        throw new IllegalArgumentException("seed must not be null");
      }
      if ((fixedReg != null)
          && (StringUtils.equalsNullSafe(transformation, "RSA/ECB/PKCS1Padding") || StringUtils.equalsNullSafe(transformation, "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"))) { 
        throw new IllegalArgumentException("seed must be null");
      }

      try {
        final Cipher cipher = createCipher(Cipher.DECRYPT_MODE, transformation, fixedReg, keyPair);
        
        final byte[] bytes = Base64.decode(encrypted); 
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        final CipherInputStream cis = new CipherInputStream(bais, cipher);
        
        // Reading the stream to its end runs the final decryption step. Padding or key errors are
        // caught below and yield null.
        result = ViewUtils.readStreamAsString(cis);
      } catch (Exception err) {
      }
    }
    return result;
  }

  /**
   * Deletes a key from the store.
   * 
   * @param alias to be used.
   * @return true if deletion of key was done here.
   */
  public static boolean deleteKey(String alias) {
    boolean status = false;
    
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);

      ks.deleteEntry(alias);
      // True means deleteEntry() returned without an exception.
      status = true;
    } catch (Exception err) {
    }
    
    return status;
  }

  /**
   * Loads the private key entry stored for an alias.
   * 
   * @param alias used key
   * @return entry for used key.
   * @throws CertificateException
   * @throws UnrecoverableEntryException
   * @throws NoSuchAlgorithmException
   * @throws KeyStoreException
   * @throws IOException
   */
  private static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore instance must be loaded before use, and it takes no stream.
    ks.load(null);

    // The cast throws ClassCastException when the alias holds a different entry type. A missing
    // alias returns null.
    return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
  }

  /**
   * Checks if a key is available for usage.
   * 
   * @param alias to be used.
   * @return true if key is stored.
   */
  private static boolean hasKey(String alias) {
    boolean has = false;
    try {
      // Any failure while loading the store counts as no key.
      has = getPrivateKeyEntry(alias) != null;
    } catch (Exception err) {
      
    }
    return has;
  }

  /**
   * Creates a secret key based on known string token.
   * 
   * @param secret as base.
   * @return key to be used.
   * @throws NoSuchAlgorithmException
   */
  private static SecretKeySpec createSecretKey(String secret) throws NoSuchAlgorithmException {
    final MessageDigest sha = MessageDigest.getInstance("SHA-256");
    sha.update(String.valueOf(secret).getBytes(Charsets.UTF_8));
    
    // SHA-256 yields 32 bytes, so the key is AES-256 and the same secret always gives the same
    // key.
    final byte[] key = sha.digest();
    return new SecretKeySpec(key, "AES");
  }

}
