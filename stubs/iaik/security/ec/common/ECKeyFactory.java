// Stands in for the IAIK base library (iaik-jce / iaik ECC), class iaik.security.ec.common.ECKeyFactory; written from its callers in this project.
package iaik.security.ec.common;

import java.security.InvalidKeyException;
import java.security.Key;

/** Turns EC keys of any provider into this package's key classes. */
public final class ECKeyFactory {

  private ECKeyFactory() {
  }

  public static Key translateKey(Key key) throws InvalidKeyException {
    if (key instanceof ECPublicKey) {
      return key;
    }
    if (key instanceof java.security.interfaces.ECPublicKey) {
      java.security.interfaces.ECPublicKey k = (java.security.interfaces.ECPublicKey) key;
      return new ECPublicKey(ECParameterSpec.of(k.getParams()), k.getW());
    }
    if (key != null && "X.509".equals(key.getFormat()) && key.getEncoded() != null) {
      return new ECPublicKey(key.getEncoded());
    }
    throw new InvalidKeyException("Cannot translate key " + (key == null ? null : key.getAlgorithm()) + " to an EC key");
  }
}
