package iaik.pki.revocation;

/**
 * An OCSP responder as distribution point of revocation information.
 */
public interface OCSPDistributionPoint extends DistributionPoint {
}
