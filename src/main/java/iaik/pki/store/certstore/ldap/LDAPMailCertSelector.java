package iaik.pki.store.certstore.ldap;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class implementing CertSelector for LDAP CertStores. This class
 * matches all Certificates with a certain email address in the
 * email or mail attributes.
 */
class LDAPMailCertSelector extends DefaultEmailCertSelector
implements LDAPCertSelector {

    /**
     * Variable for log-routines.
     */
    protected static Log log = LogFactory.getLog("pki");

    /**
     * Built once in the constructor from the lower-cased address.
     */
    protected String filterString = null;

    /**
     * Creates an LDAPMailCertSelector to match the specified email address.
     *
     * @param emailAddress The email address for selection.
     */
    protected LDAPMailCertSelector(String emailAddress) {
        super(emailAddress);

        // Lower-casing makes the filter value independent of the caller's case. The superclass
        // still receives the address as given.
        String lowerCasemail = emailAddress.toLowerCase();
        if (lowerCasemail == null) {
            throw new NullPointerException("Argument \"email\" must not be null.");
        }

        this.filterString = buildFilter(lowerCasemail);
    }

    /**
     * Builds the LDAP filter for the selector
     *
     * @param email A email for filter generation.
     * @return The filter String.
     */
    protected static String buildFilter(String email) {

        String result = null;

        if (email != null) {

            // store the lower cases of the attributes that it should filter for
            Set filters = new HashSet();
            // The attribute names are lower case. Any one of them matching selects the entry.
            filters.add("email");
            filters.add("mail");
            filters.add("emailaddress");

            // Escaping keeps parentheses, '*', '\' and NUL in the address from changing the
            // filter's structure.
            String escapedEmail = escapeFilterValue(email);

            StringBuffer buffer = new StringBuffer("(|");

            Iterator iter = filters.iterator();
            String value = null;
            while (iter.hasNext()) {
                value = (String) iter.next();
                buffer.append("(");
                buffer.append(value);
                buffer.append("=");
                buffer.append(escapedEmail);
                buffer.append(")");
            }

            result = buffer.append(")").toString();
        }

        return result;
    }

    /**
     * Escapes the characters that have a special meaning in LDAP search
     * filters (RFC 4515).
     *
     * @param value The assertion value to escape.
     * @return The escaped value.
     */
    private static String escapeFilterValue(String value) {
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // The backslash is escaped too, so a literal '\' in the input cannot start a fake
                // escape.
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case 0:
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Indicates whether some other object is equal to this one.
     *
     * @param object The reference object with which to compare.
     * @return true when the objects are equal, false otherwise.
     */
    public boolean equals(Object object) {

        boolean result = false;

        if (object instanceof LDAPMailCertSelector) {

            LDAPMailCertSelector other = (LDAPMailCertSelector) object;
            if (this == other) {
                result = true;
            } else {
                // Compares the filter as well as the address, so two addresses that differ only in
                // case are still not equal.
                result = emailAddress_.equals(other.emailAddress_) && filterString.equals(other.filterString);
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
        return "mail";
    }

    /**
     * Decides, if a certificate matches the criteria of this
     * selector. The CertSelection occurs inside the LDAPServer, so we return always
     * true
     */
    public boolean matches(X509Certificate cert, TransactionId transId) {
            // Every certificate returned by the server is accepted. All filtering is left to the
            // LDAP query.
            return true;

    }
}
