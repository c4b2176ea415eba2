package iaik.pki.revocation;

/**
 * OCSP Distribution Point IAIK implementation. Note: only the uri made visible from the
 * DistributionPoint class is used.
 * 
 * 
 */
public class OCSPDistributionPointImpl extends DistributionPointImpl implements
    OCSPDistributionPoint {
  protected OCSPDistributionPointImpl () {
    super();
  }

  /**
   * Creates an OCSP distribution point for the given URI.
   * 
   * @param uri The URI
   */
  public OCSPDistributionPointImpl (String uri) {
    super("ocsp", uri);
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals (Object other) {
    // Equality checks type and URI against any OCSPDistributionPoint implementation. hashCode uses
    // only the URI, which stays consistent because equal objects share the URI.
    if (other instanceof OCSPDistributionPoint) {
      OCSPDistributionPoint otherOcsp = (OCSPDistributionPoint) other;
      return type_.equals(otherOcsp.getType())
          && uri_.equals(otherOcsp.getUri());
    }
    return false;
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Object#hashCode()
   */
  public int hashCode () {
    return uri_.hashCode();
  }

}
