package iaik.pki.store.certstore.ldap;

import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is a LDAP implementation of the <CODE>SubjectDNCertSelector</CODE>
 * interface.
 */
public class LDAPSubjectDNCertSelector extends DefaultSubjectDNCertSelector
    implements LDAPCertSelector {

  /**
   * Instance of the <CODE>Log</CODE> that will be used for all log
   * statements in this class.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Holds the LDAP selectorString that is used to <I>filter</I> certificates.
   * This is the DN that is built on initialization (which can be given in
   * two different ways).
   */
  protected String filterDN_;

  /**
   * Constructs a new <CODE>LDAPSubjectDNCertSelector</CODE> from an
   * X509Name. The filterString is stored for caching purpose.
   * 
   * @param subjectDN
   *          the name to use in the returned <CODE>CertSelector</CODE>.
   * @throws CertStoreException
   *          if the lookup string can't be built from the given X509Name.
   * 
   * @throws NullPointerException
   *          if subjectDN is null
   */
  protected LDAPSubjectDNCertSelector(Name subjectDN) throws CertStoreException {
    // Java requires super() first, so the null check below runs only after the superclass has
    // already received subjectDN.
    super(subjectDN);
    if (subjectDN == null) {
      throw new NullPointerException(
          "Argument \"name\" must not be null.");
    }
    try {
      this.filterDN_ = getLDAPFilterString(subjectDN);
    } catch (UtilsException ex) {
      throw new LDAPCertStoreException(ex.getMessage(), ex,
          this.getClass().getName());
    }
  }
  
  /**
   * Constructs a new <CODE>LDAPSubjectDNCertSelector</CODE> from a
   * X509Certificate.
   * 
   * @param certificate
   *          the certificate whose subject DN is used in the returned
   *          <CODE>CertSelector</CODE>. The filterString is stored for
   *          caching purpose.
   * 
   * @throws CertStoreException
   *           if the lookup string can't be built from the given
   *           X509Certificate.
   * 
   * @throws NullPointerException
   *           if certificate is null
   */
  protected LDAPSubjectDNCertSelector(X509Certificate certificate)
      throws CertStoreException {
    super(certificate);
    // The filter is built from an iaik Name, so a subject DN of any other type is rejected here.
    if (!(certificate.getSubjectDN() instanceof Name)) {
      throw new LDAPCertStoreException("SubjectDN is not instance of Name",
          null, this.getClass().getName() + ":1");
    }

    try {
      // This uses the inherited subjectDN_ field, not the certificate's DN object directly.
      this.filterDN_ = getLDAPFilterString(this.subjectDN_);
    } catch (UtilsException ex) {
      throw new LDAPCertStoreException("Error creating LDAP filter.", ex, this
          .getClass().getName()
          + ":0");
    }
  }
  
  /**
   * Constructs a new <CODE>LDAPSubjectDNCertSelector</CODE> object from a
   * given LDAP-DN filter string.
   * 
   * @param filterDN
   *          this filter string is used for DN filter
   * 
   * @throws NullPointerException
   *           if filterDN is null
   */
  protected LDAPSubjectDNCertSelector(String filterDN) {
    super();
    if (filterDN == null) {
      throw new NullPointerException(
          "Argument \"filter\" must not be null.");
    }
    // The string is kept exactly as given and is not parsed or checked.
    filterDN_ = filterDN;
  }
  
  /**
   * Helper method to construct a LDAP lookup string based on a X500Name.
   * <p>
   * If only one RDN is present, its normalized form is returned. If a
   * normalized RDN starts with "cn=", the whole filter is replaced by an
   * OR of the attributes subjectdn, subject, dn and cn, each with the value
   * of that RDN.
   * 
   * @param name
   *          the Name to be used for the lookupstring.
   * 
   * @return a string that can be used to filter within a LDAP directory for
   *         the name given by name.
   * 
   * @throws UtilsException
   *           if the Name can't be parsed.
   */
  protected static String getLDAPFilterString(Name name) throws UtilsException {
    String rdn;
    int substringStart;
    String shortcut;
    Set<String> shortcutSet;
    StringBuffer shortcutBuffer;
    // A null name yields a null filter instead of an exception.
    if (name == null) {
      return (null);
    }
    Enumeration<RDN> attribs = name.elements();
    boolean first = true;
    // Several RDNs are ANDed, each in parentheses. For example, normalized RDNs "c=at" and "o=a"
    // give "(&(c=at)(o=a))". An empty name never enters the loop and yields "(&)".
    StringBuffer lookup = new StringBuffer("(&");
    while (attribs.hasMoreElements()) {
      RDN attrib = attribs.nextElement();

      // special case for only one RDN present
      if (first && !attribs.hasMoreElements()) {
        rdn = NameUtils.getNormalizedRDN(attrib);
        return (rdn);
      }
      first = false;
      rdn = NameUtils.getNormalizedRDN(attrib);
      // The prefix test is case sensitive and relies on the normalized form. The first cn RDN
      // returns at once, so all other RDNs, whether already appended or still to come, are dropped
      // from the filter.
      if (rdn.startsWith("cn=")) {
        // cn is specific attribute and cannot be supported generically,
        // so replace it on the fly by common shortcuts, like:
        // (|(subjectdn=whatever)(subject=whatever)(dn=whatever)(cn=whatever))
        shortcutSet = new HashSet<String>();
        // The terms appear in HashSet iteration order, not in insertion order.
        shortcutSet.add("subjectdn");
        shortcutSet.add("subject");
        shortcutSet.add("dn");
        shortcutSet.add("cn");
        try {
          // The value is everything after the first '='. For example, "cn=a=b" gives "a=b".
          substringStart = rdn.indexOf("=");
          rdn = rdn.substring(substringStart + 1, rdn.length());
        } catch (IndexOutOfBoundsException e) {
          continue;
        }
        shortcutBuffer = new StringBuffer("(|");
        for (Iterator<String> iterator = shortcutSet.iterator(); iterator
            .hasNext();) {
          shortcut = iterator.next();
          shortcutBuffer.append("(");
          shortcutBuffer.append(shortcut);
          shortcutBuffer.append("=");
          shortcutBuffer.append(rdn);
          shortcutBuffer.append(")");
        }
        shortcutBuffer.append(")");
        return shortcutBuffer.toString();
      }
      lookup.append("(");
      lookup.append(rdn);
      lookup.append(")");
    }
    lookup.append(")");
    return lookup.toString();
  }

  /**
   * Checks if two LDAPSubjectDNCertSelector are equal.
   * 
   * @param o
   *          object to compare with.
   * 
   * @return true, if this object is equal to o, false otherwise.
   */
  public boolean equals(Object o) {
    boolean multipleStringsEqual;

    if (this == o) {
      return (true);
    }

    // The superclass state must match before the filter strings are compared.
    if (!super.equals(o)) {
      return (false);
    }

    // security check, a ClassCastException wouldn't be appropriate here.
    if (!(o instanceof LDAPSubjectDNCertSelector)) {
      return (false);
    }

    LDAPSubjectDNCertSelector lCurrent = (LDAPSubjectDNCertSelector) o;

    // The filter comparison is null-tolerant, so two null filters count as equal.
    if (this.filterDN_ == null) {
      multipleStringsEqual = (lCurrent.filterDN_ == null);
    } else {
      multipleStringsEqual = filterDN_.equals(lCurrent.filterDN_);
    }

    return (multipleStringsEqual);
  }

  /**
   * This method returns the LDAP-lookup string which is built on
   * construction.
   */
  public String getFilterString() {
    // The result has one of three forms: a bare single RDN, an "(&...)" conjunction, or an
    // "(|...)" cn expansion.
    return filterDN_;
  }

  /**
   * <CODE>getSelectorName()</CODE> always returns "subjectdn"
   * 
   * @return "subjectdn".
   */
  public String getSelectorName() {
    return "subjectdn";
  }

  /**
   * Returns a hash code value for this LDAPSubjectDNCertSelector.
   * 
   * @return a hash code value for this object.
   */
  public int hashCode() {
    int multResult;

    // This combines the superclass hash with the filter so it stays consistent with equals(). Two
    // selectors that are equal under equals() get the same value.
    multResult = super.hashCode() * 31;

    return (multResult + (filterDN_ == null ? 0 : filterDN_.hashCode()));
  }

  /**
   * <CODE>matches()</CODE> is currently not implemented. It will always
   * return true, since it is expected that the certstore will only return
   * certs matching the lookup string built from
   * {@link #getFilterString()}. Extend this class and override this method
   * to implement that functionality.
   * 
   * @param cert
   *          Certificate that should be checked.
   * 
   * @param tid
   *          the transaction id.
   * 
   * @return true
   * 
   */
  public boolean matches(X509Certificate cert, TransactionId tid) {
    // Every certificate is accepted, so results depend wholly on the store honouring
    // getFilterString().
    return (true);
  }
}
