// Stands in for the IAIK base library (iaik-jce), the "ESDH" key agreement of its provider "IAIK"; written from the callers in this project.
package iaik.security.dh;

import iaik.security.provider.IAIK;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.crypto.agreement.kdf.DHKDFParameters;
import org.bouncycastle.crypto.agreement.kdf.DHKEKGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Ephemeral-static Diffie-Hellman (RFC 2631): the shared secret ZZ of the two keys, and from it,
 * with an ESDHKEKParameterSpec, the key encryption key (generateSecret(algorithm)). Bouncy
 * Castle's "DH" agreement and RFC 2631 key derivation do the work.
 */
public class ESDHKeyAgreement extends KeyAgreementSpi {

  private PrivateKey privateKey;
  private ESDHKEKParameterSpec spec;
  private byte[] zz;

  @Override
  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("ESDH needs a Diffie-Hellman private key");
    }
    privateKey = (PrivateKey) key;
    spec = null;
    zz = null;
  }

  @Override
  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null && !(params instanceof ESDHKEKParameterSpec)) {
      throw new InvalidAlgorithmParameterException("ESDH needs an ESDHKEKParameterSpec, not " + params);
    }
    engineInit(key, random);
    spec = (ESDHKEKParameterSpec) params;
  }

  @Override
  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
    if (!lastPhase) {
      throw new IllegalStateException("ESDH has one phase only");
    }
    try {
      KeyAgreement dh = KeyAgreement.getInstance("DH", IAIK.bc());
      dh.init(privateKey);
      dh.doPhase(key, true);
      zz = dh.generateSecret();
    } catch (NoSuchAlgorithmException ex) {
      throw new InvalidKeyException(ex.getMessage(), ex);
    }
    return null;
  }

  @Override
  protected byte[] engineGenerateSecret() {
    return zz.clone();
  }

  @Override
  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
    if (sharedSecret.length - offset < zz.length) {
      throw new ShortBufferException();
    }
    System.arraycopy(zz, 0, sharedSecret, offset, zz.length);
    return zz.length;
  }

  /** The key encryption key for the key wrap algorithm of the ESDHKEKParameterSpec. */
  @Override
  protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
    if (spec == null) {
      throw new IllegalStateException("ESDH key derivation needs an ESDHKEKParameterSpec");
    }
    DHKEKGenerator kdf = new DHKEKGenerator(new SHA1Digest());
    kdf.init(new DHKDFParameters(new ASN1ObjectIdentifier(spec.getKeyWrapAlgorithm().getID()), spec.getKeyLength(), zz,
        spec.getPartyAInfo()));
    byte[] kek = new byte[spec.getKeyLength() / 8];
    kdf.generateBytes(kek, 0, kek.length);
    return new SecretKeySpec(kek, algorithm);
  }
}
