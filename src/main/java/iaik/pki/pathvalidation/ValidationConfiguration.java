/*
 * Supplies per-certificate settings: a chaining mode and, for KeyHandler, domain parameters as
 * either a spec or a certificate.
 */
package iaik.pki.pathvalidation;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

public interface ValidationConfiguration {

	public String getChainingMode(X509Certificate cert);

	public X509Certificate getPublicKeyParamsAsCert(X509Certificate cert);

	public AlgorithmParameterSpec getPublicKeyParamsAsSpec(X509Certificate cert);

}
