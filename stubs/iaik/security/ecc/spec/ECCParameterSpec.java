// Stands in for the IAIK base library (iaik ECC), class iaik.security.ecc.spec.ECCParameterSpec; written from its callers in this project.
package iaik.security.ecc.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/** Elliptic curve domain parameters, held as the JDK's spec. */
public class ECCParameterSpec implements AlgorithmParameterSpec {

  private final ECParameterSpec spec;

  public ECCParameterSpec(ECParameterSpec spec) {
    this.spec = spec;
  }

  public ECParameterSpec getECParameterSpec() {
    return spec;
  }
}
