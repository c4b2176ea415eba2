package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class implementing CertSelector for LDAP CertStores. This class
 * matches all Certificates with matching issuer and serial number.
 */
class LDAPIssuerSerialCertSelector
    extends DefaultIssuerSerialCertSelector
    implements LDAPCertSelector {

  /**
   * Variable for log-routines. 
   */
  protected static Log log = LogFactory.getLog("pki");

  /**
   * Built once by the constructors. It is null only when the serial number is null.
   */
  protected String filterString = null;

  protected LDAPIssuerSerialCertSelector(Name issuer, BigInteger serialNumber) throws CertStoreException {
    super(issuer, serialNumber);

    // Uses serialNumber_ as stored by super, so it must run after super.
    this.filterString = buildFilter(serialNumber_);
  }

  /**
   * Creates a new LDAPIssuerSerialCertSelector.
   *
   * @param issuer String with a DN encoded name of the issuer. Use RFC2253 for encoding.
   * @param isNonNormalizedDN Whether the given issuer DN is not yet normalized.
   * @param serialNumber The serial number of the certificate.
   * @exception CertStoreException Thrown if there is a problem creating the selector.
   */
  protected LDAPIssuerSerialCertSelector(String issuer, boolean isNonNormalizedDN, BigInteger serialNumber) throws CertStoreException {
    super(issuer, isNonNormalizedDN, serialNumber);

    this.filterString = buildFilter(serialNumber_);
  }

  /**
   * Builds the LDAP filter for the selector
   *
   * @param serial The serial number for filter generation.
   * @return The filter String.
   */
  protected static String buildFilter(BigInteger serial) {

    // Remains null for a null serial.
    String result = null;

    if (serial != null) {

      // store the attributes that it should filter for
      Set filters = new HashSet();
      filters.add("serial");
      // The serial is tried against several attribute names. Any one of them matching selects the
      // entry.
      filters.add("serialNumber");

      // if serial number is encoded as sbj-dn attribute, it should
      // be added here
      filters.add("eidCertificateSerialNumber");

      // Example: serial 255 gives
      // "(|(serial=255)(serialNumber=255)(eidCertificateSerialNumber=255))", with the terms in the
      // HashSet's iteration order.
      StringBuffer buffer = new StringBuffer("(|");

      Iterator iter = filters.iterator();
      String value = null;
      while (iter.hasNext()) {
        value = (String) iter.next();
        buffer.append("(");
        buffer.append(value);
        buffer.append("=");
        // BigInteger.toString yields only decimal digits and a possible leading '-', so the value
        // contains no filter syntax characters.
        buffer.append(serial);
        buffer.append(")");
      }

      result = buffer.append(")").toString();
    }

    return result;
  }

  /**
   * Indicates whether some other object is equal to this one.
   *
   * @param object The reference object with which to compare.
   * @return true when the objects are equal, false otherwise.
   */
  public boolean equals(Object object) {

    boolean result = false;

    if (object instanceof LDAPIssuerSerialCertSelector) {

      LDAPIssuerSerialCertSelector other = (LDAPIssuerSerialCertSelector) object;

      if (this == other) {
        result = true;
      } else {
        // Compares the filter too, so two selectors are equal only if they send the same query.
        result = issuer_.equals(other.issuer_) && serialNumber_.equals(other.serialNumber_) && filterString.equals(other.filterString);
      }
    }

    return result;
  }

  /**
   * Returns the filter string for certs this selector selects
   * @return the filter string
   */
  public String getFilterString() {
    return filterString;
  }


    /**
     * Returns the Name of this CertSelector.
     *
     */
  public String getSelectorName() {
    return "issuerserial";
  }

}
