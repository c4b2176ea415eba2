// Stands in for the IAIK base library (iaik-jce), the AES GCM and CCM ciphers of its provider "IAIK"; written from the callers in this project.
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES in GCM or CCM mode with the tag kept apart from the cipher text, as CMS AuthEnvelopedData
 * (RFC 5083/5084) keeps it: encrypting, the tag is read afterwards from the cipher's parameters
 * (GCMParameterSpec or CCMCMSParameterSpec getMac()); decrypting, it is given in the parameter
 * spec. Without parameters an encrypting cipher makes a 12-byte nonce and a 12-byte tag. Bouncy
 * Castle's GCM and CCM modes do the work.
 */
public abstract class AESAuthCipher extends CipherSpi {

  private final boolean ccm;
  private AEADBlockCipher engine;
  private boolean encrypt;
  private byte[] nonce;
  private byte[] aad;
  private byte[] mac;
  private int macLength;
  private long messageLength = -1;

  AESAuthCipher(boolean ccm) {
    this.ccm = ccm;
  }

  /** AES/GCM/NoPadding. */
  public static class GCM extends AESAuthCipher {
    public GCM() {
      super(false);
    }
  }

  /** AES/CCM/NoPadding. */
  public static class CCM extends AESAuthCipher {
    public CCM() {
      super(true);
    }
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!mode.equalsIgnoreCase(ccm ? "CCM" : "GCM")) {
      throw new NoSuchAlgorithmException("Unsupported mode " + mode);
    }
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.equalsIgnoreCase("NoPadding")) {
      throw new NoSuchPaddingException("Unsupported padding " + padding);
    }
  }

  @Override
  protected int engineGetBlockSize() {
    return 16;
  }

  @Override
  protected int engineGetOutputSize(int inputLen) {
    if (engine == null) {
      return inputLen + 16;
    }
    return encrypt ? engine.getOutputSize(inputLen) : engine.getOutputSize(inputLen + macLength);
  }

  @Override
  protected byte[] engineGetIV() {
    return nonce == null ? null : nonce.clone();
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    if (nonce == null) {
      return null;
    }
    AlgorithmParameterSpec spec;
    if (ccm) {
      spec = mac != null ? new CCMCMSParameterSpec(messageLength, aad, nonce, mac)
          : new CCMCMSParameterSpec(messageLength, aad, nonce, macLength);
    } else {
      spec = mac != null ? new GCMParameterSpec(aad, nonce, mac) : new GCMParameterSpec(aad, nonce, macLength);
    }
    return AuthCipherParameters.of(ccm, spec);
  }

  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.getMessage(), ex);
    }
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameterSpec spec = null;
    if (params != null) {
      try {
        spec = ccm ? params.getParameterSpec(CCMCMSParameterSpec.class) : params.getParameterSpec(GCMParameterSpec.class);
      } catch (InvalidParameterSpecException ex) {
        throw new InvalidAlgorithmParameterException(ex.getMessage(), ex);
      }
    }
    engineInit(opmode, key, spec, random);
  }

  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) {
      throw new InvalidAlgorithmParameterException("Only encryption and decryption are supported");
    }
    encrypt = opmode == Cipher.ENCRYPT_MODE;
    nonce = null;
    aad = null;
    mac = null;
    macLength = GCMParameterSpec.DEFAULT_MAC_LENGTH;
    messageLength = -1;
    if (params instanceof GCMParameterSpec && !ccm) {
      GCMParameterSpec gcm = (GCMParameterSpec) params;
      nonce = gcm.getNonce();
      aad = gcm.getAAD();
      mac = gcm.getMac();
      macLength = gcm.getMacLength();
    } else if (params instanceof CCMCMSParameterSpec && ccm) {
      CCMCMSParameterSpec c = (CCMCMSParameterSpec) params;
      nonce = c.getNonce();
      aad = c.getAAD();
      mac = c.getMac();
      macLength = c.getMacLength();
      messageLength = c.getMessageLength();
    } else if (params != null) {
      throw new InvalidAlgorithmParameterException("Unsupported parameters: " + params);
    }
    if (encrypt) {
      mac = null;
      if (nonce == null) {
        nonce = new byte[12];
        (random != null ? random : new SecureRandom()).nextBytes(nonce);
      }
    } else if (nonce == null || mac == null) {
      throw new InvalidAlgorithmParameterException("Decryption needs the nonce and the tag");
    }
    byte[] raw = key.getEncoded();
    if (raw == null) {
      throw new InvalidKeyException("Key without encoding");
    }
    engine = ccm ? CCMBlockCipher.newInstance(AESEngine.newInstance()) : GCMBlockCipher.newInstance(AESEngine.newInstance());
    try {
      engine.init(encrypt, new AEADParameters(new KeyParameter(raw), macLength * 8, nonce, aad));
    } catch (IllegalArgumentException ex) {
      throw new InvalidAlgorithmParameterException(ex.getMessage(), ex);
    }
  }

  @Override
  protected void engineUpdateAAD(byte[] src, int offset, int len) {
    engine.processAADBytes(src, offset, len);
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] out = new byte[engine.getUpdateOutputSize(inputLen)];
    int n = engine.processBytes(input, inputOffset, inputLen, out, 0);
    return n == out.length ? out : Arrays.copyOf(out, n);
  }

  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    if (output.length - outputOffset < engine.getUpdateOutputSize(inputLen)) {
      throw new ShortBufferException();
    }
    return engine.processBytes(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    if (input == null) {
      input = new byte[0];
      inputOffset = 0;
      inputLen = 0;
    }
    byte[] out = new byte[engineGetOutputSize(inputLen)];
    int n = engine.processBytes(input, inputOffset, inputLen, out, 0);
    try {
      if (!encrypt) {
        n += engine.processBytes(mac, 0, mac.length, out, n);
      }
      n += engine.doFinal(out, n);
    } catch (InvalidCipherTextException ex) {
      throw new AEADBadTagException(ex.getMessage());
    }
    if (encrypt) {
      // the tag is the end of the output; it is kept for the parameters
      mac = Arrays.copyOfRange(out, n - macLength, n);
      n -= macLength;
    }
    return Arrays.copyOf(out, n);
  }

  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    byte[] out = engineDoFinal(input, inputOffset, inputLen);
    if (output.length - outputOffset < out.length) {
      throw new ShortBufferException();
    }
    System.arraycopy(out, 0, output, outputOffset, out.length);
    return out.length;
  }
}
