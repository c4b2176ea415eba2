package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.spec.PBEKeyAndParameterSpec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * SecurityProvider for the IAIK provider: engines are taken from the provider "IAIK" first (its
 * AES GCM and CCM ciphers keep the tag apart, as AuthEnvelopedData needs), PBKDF2 keys are derived
 * with the PBKDF2-params of the key derivation algorithm id, and ESDH key agreement (RFC 2631) is
 * supported. It checks that a content encryption key fits the content encryption algorithm before
 * a cipher is set up with it.
 */
public class IaikProvider extends SecurityProvider {

  /**
   * Creates an IaikProvider that asks the provider "IAIK" first.
   */
  public IaikProvider() {
    super("IAIK");
  }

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

  /**
   * Derives a key; for PBKDF2 the salt, iteration count and key length are read from the
   * PBKDF2-params of the algorithm id when no parameters are given (decryption), and written into
   * an algorithm id without parameters from a given PBEKeyAndParameterSpec (encryption).
   */
  @Override
  public Key deriveKey(char[] password, AlgorithmID algorithmId, AlgorithmParameterSpec keyDerivationParameters)
      throws InvalidAlgorithmParameterException {
    if ((algorithmId != null) && algorithmId.equals(AlgorithmID.pbkdf2)) {
      ASN1Object params = algorithmId.getParameter();
      if (keyDerivationParameters == null) {
        if (params == null) {
          throw new InvalidAlgorithmParameterException("Missing PBKDF2 parameters!");
        }
        try {
          ASN1Object keyLength = (params.countComponents() > 2) ? params.getComponentAt(2) : null;
          if ((keyLength == null) || !keyLength.isA(ASN.INTEGER)) {
            throw new InvalidAlgorithmParameterException("PBKDF2 parameters without key length!");
          }
          keyDerivationParameters = new PBEKeyAndParameterSpec(new String(password).getBytes(StandardCharsets.UTF_8),
              (byte[]) params.getComponentAt(0).getValue(), ((BigInteger) params.getComponentAt(1).getValue()).intValue(),
              ((BigInteger) keyLength.getValue()).intValue());
        } catch (CodingException ex) {
          throw new InvalidAlgorithmParameterException("Invalid PBKDF2 parameters: " + ex.getMessage());
        }
      } else if ((params == null) && (keyDerivationParameters instanceof PBEKeyAndParameterSpec)) {
        PBEKeyAndParameterSpec spec = (PBEKeyAndParameterSpec) keyDerivationParameters;
        SEQUENCE pbkdf2Params = new SEQUENCE();
        pbkdf2Params.addComponent(new OCTET_STRING(spec.getSalt()));
        pbkdf2Params.addComponent(new INTEGER(spec.getIterationCount()));
        pbkdf2Params.addComponent(new INTEGER(spec.getDerivedKeyLength()));
        algorithmId.setParameter(pbkdf2Params);
      }
    }
    return super.deriveKey(password, algorithmId, keyDerivationParameters);
  }

  /**
   * Generates the originator's key pair on the domain parameters of the recipient's
   * Diffie-Hellman public key.
   */
  @Override
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID algorithmId, PublicKey publicKey)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    if (!(publicKey instanceof DHPublicKey)) {
      throw new InvalidKeyException("Key agreement needs a Diffie-Hellman public key, not " + publicKey.getAlgorithm());
    }
    KeyPairGenerator generator = getKeyPairGenerator(algorithmId);
    generator.initialize(((DHPublicKey) publicKey).getParams(), getSecureRandom());
    return generator.generateKeyPair();
  }

  /**
   * Creates the key encryption key for the given key wrap algorithm by ESDH key agreement (RFC
   * 2631); other key agreements as the base class.
   */
  @Override
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementId, PrivateKey privateKey, PublicKey publicKey,
      AlgorithmID shemeId, int keyLength, byte[] senderInfo, String wrapAlgName)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
    if (!keyAgreementId.equals(AlgorithmID.esdhKeyAgreement)) {
      return super.createSharedKeyEncryptionKey(keyAgreementId, privateKey, publicKey, shemeId, keyLength, senderInfo,
          wrapAlgName);
    }
    ESDHKEKParameterSpec spec = new ESDHKEKParameterSpec(shemeId.getAlgorithm(), keyLength);
    spec.setPartyAInfo(senderInfo);
    KeyAgreement keyAgreement = getKeyAgreement(keyAgreementId, privateKey, spec);
    keyAgreement.doPhase(publicKey, true);
    return keyAgreement.generateSecret(wrapAlgName);
  }

}
