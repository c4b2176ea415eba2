// Stands in for the IAIK base library (iaik-jce / iaik ECC), class iaik.security.ec.common.ECParameterSpec; written from its callers in this project.
package iaik.security.ec.common;

/** Elliptic curve domain parameters (the JDK's spec). */
public class ECParameterSpec extends java.security.spec.ECParameterSpec {

  public ECParameterSpec(java.security.spec.ECParameterSpec spec) {
    super(spec.getCurve(), spec.getGenerator(), spec.getOrder(), spec.getCofactor());
  }

  /** The spec as this class (copied if it is a plain JDK spec); null stays null. */
  public static ECParameterSpec of(java.security.spec.ECParameterSpec spec) {
    return spec == null || spec instanceof ECParameterSpec ? (ECParameterSpec) spec : new ECParameterSpec(spec);
  }
}
