// Stands in for the IAIK base library (iaik ECC), interface iaik.security.ecc.interfaces.ECDSAPublicKey; written from its callers in this project.
package iaik.security.ecc.interfaces;

import iaik.security.ecc.ecdsa.ECDSAParameter;

import java.security.PublicKey;
import java.security.spec.ECPoint;

/** An ECDSA public key whose domain parameters may be absent (inherited from the issuer). */
public interface ECDSAPublicKey extends PublicKey {

  /** The domain parameters, or null. */
  ECDSAParameter getParameter();

  ECPoint getW();
}
