package iaik.pki.revocation;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.util.Enumeration;

/**
 * Helper class for retrieving CRL Distribution Points from Certificates.
 * 
 */
class DistributionPointUtils {

  /**
   * Constructor.
   */
  protected DistributionPointUtils () {
  }

  /**
   * Get the DistributionPoint object that matches the requested reason code. The following method
   * is used for the verification of DistributionPoints.
   * 
   * @param cert The X.509 certificate
   * @param reason The reason code to match against
   * @return The requested DistributionPoint object, null if no matching DistributionPoint object
   *         exists
   * @throws X509ExtensionInitException on errors
   */
  public static DistributionPoint getDistributionPoint (X509Certificate cert, int reason)
      throws X509ExtensionInitException {

    CRLDistributionPoints cDPoints;
    Enumeration dPoints;
    DistributionPoint dPoint;
    int flags;

    // Returns the first distribution point that covers the reason, in extension order. A point
    // without reason flags covers every reason. So reason 0 and codes above 6 match only such a
    // point, and null is returned if there is none.
    cDPoints = (CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
    if (cDPoints != null) {
      dPoints = cDPoints.getDistributionPoints();
      while (dPoints.hasMoreElements()) {
        dPoint = (DistributionPoint) dPoints.nextElement();
        flags = dPoint.getReasonFlags();
        // Both -1 and 0 are treated as "no reasons field present".
        if ((flags == -1) || (flags == 0)) {
          /*
           * A distribution point without reason flags covers all reasons.
           */
          return dPoint;
        } else {
          /*
           * Check for matching flags: reason code n corresponds to bit (1 << n).
           */
          if ((((flags & 2) != 0) && (reason == 1))
              || (((flags & 4) != 0) && (reason == 2))
              || (((flags & 8) != 0) && (reason == 3))
              || (((flags & 0x10) != 0) && (reason == 4))
              || (((flags & 0x20) != 0) && (reason == 5))
              || (((flags & 0x40) != 0) && (reason == 6))) {
            return dPoint;
          }
        }
      }
    }
    return null;
  }

  /** The Constant empty enumeration. */
  protected static final Enumeration EMPTY_ENUMERATION = new Enumeration() {

    // This enumeration is always empty. nextElement returns null and does not throw.
    public boolean hasMoreElements () {
      return false;
    }

    public Object nextElement () {
      return null;
    }
  };

  /**
   * Return the list of CRL DistributionPoints.
   * 
   * @param cert The X.509 certificate
   * @return The list of CRL DistributionPoints, an empty Enumeration if no CRLDistributionPoints
   *         extension exists
   * @throws X509ExtensionInitException on errors
   */
  public static Enumeration getDistributionPoints (X509Certificate cert)
      throws X509ExtensionInitException {
    CRLDistributionPoints cDPoints = (CRLDistributionPoints) cert
        .getExtension(CRLDistributionPoints.oid);
    // Returns the shared empty enumeration instead of null, so callers can iterate without a null
    // check.
    return (cDPoints != null) ? cDPoints.getDistributionPoints() : EMPTY_ENUMERATION;
  }

  /**
   * Checks the OnlySomeReasons field of a distribution point
   * 
   * @param distributionPointFlags the OnlySomeReasons field of a distribution point
   * @param reason The requested reason
   * @return true if the flags of the distribution point match
   */
  public static boolean matchesReasonFlags (int distributionPointFlags, int reason) {
    // Reason n (1 to 6) matches bit 1 << n. For example, flags 0x12 match reasons 1 and 4 only.
    // Reason 0 matches only a point without flags, and any other reason never matches.
    boolean match = true;
    switch (reason) {
      case 0: {
        match = ((distributionPointFlags == -1) || (distributionPointFlags == 0));
        break;
      }
      case 1: {
        match = ((distributionPointFlags & 2) != 0);
        break;
      }
      case 2: {
        match = ((distributionPointFlags & 4) != 0);
        break;
      }
      case 3: {
        match = ((distributionPointFlags & 8) != 0);
        break;
      }
      case 4: {
        match = ((distributionPointFlags & 0x10) != 0);
        break;
      }
      case 5: {
        match = ((distributionPointFlags & 0x20) != 0);
        break;
      }
      case 6: {
        match = ((distributionPointFlags & 0x40) != 0);
        break;
      }
      default: {
        match = false;
      }
    }
    return match;
  }

}
