// Stands in for the IAIK base library (iaik ECC), class iaik.security.ecc.ecdsa.ECDSAParameter; written from its callers in this project.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.security.spec.ECParameterSpec;

/** ECDSA domain parameters built from a parameter spec. */
public class ECDSAParameter {

  private final ECParameterSpec spec;
  private final int type;

  /** The type is how the parameters are given (1: explicitly). */
  public ECDSAParameter(ECCParameterSpec spec, int type) throws ECCException {
    if (spec == null || spec.getECParameterSpec() == null) {
      throw new ECCException("No curve parameters given");
    }
    this.spec = spec.getECParameterSpec();
    this.type = type;
  }

  ECDSAParameter(ECParameterSpec spec) {
    this.spec = spec;
    this.type = 1;
  }

  public ECParameterSpec getECParameterSpec() {
    return spec;
  }

  public int getType() {
    return type;
  }
}
