package iaik.pki.store.certstore.ldap;

import iaik.pki.GenericCertStoreParameters;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * This class implements the <code>LDAPCertStoreParameters</code> interface
 * and provides LDAP CertStore parameters.
 */
public class DefaultLDAPCertStoreParameters
    extends GenericCertStoreParameters
    implements LDAPCertStoreParameters {

    /**
     * The LDAP scheme.
     */
    protected final static String PROTOCOL = "ldap";

    /**
     * The hostname of the LDAP server.
     */
    protected String host_ = null;

    /**
     * The TCP/IP port of the LDAP server.
     */
    protected int port_ = 0;

    /**
     * The base DN for the search filter.
     */
    protected String baseDN_ = null;

    /**
     * The Hashtable with the keys for searching for attributes (DNType, CN,
     * EMAIL,..).
     */
    protected Hashtable searchStrings_ = null;

    /**
     * Creates a new DefaultLDAPCertStoreParameters with the specified arguments.
     *
     * @param unique_id A unique identifier for these parameters.
     * @param host The host name of the LDAP server.
     * @param port A port number.
     * @param baseDN The base DN for the search filter.
     */
    public DefaultLDAPCertStoreParameters(String unique_id, String host, int port, String baseDN) {
        // Host and base DN must be non-null, and the port must be positive.
        super(unique_id, false, PROTOCOL);

        if (host == null) {
            throw new NullPointerException("Argument \"host\" must not be null.");
        }

        if (baseDN == null) {
            throw new NullPointerException("Argument \"baseDN\" must not be null.");
        }

        // Because of this check, getURI always appends the port for parameters built here.
        if (port <= 0) {
            throw new IllegalArgumentException("Argument \"port\" must be greater than 0");
        }

        this.host_ = host;
        this.port_ = port;
        this.searchStrings_ = new Hashtable();
        try {
            // The base DN is normalized when possible. If normalization fails, the given string is
            // kept unchanged rather than rejected.
            this.baseDN_ = NameUtils.getNormalizedName(baseDN);
        } catch (UtilsException e) {
            this.baseDN_ = baseDN;
        }
    }

    /**
     * Adds a key for a specific search type to the parameters.
     *
     * @param supportedType The CertSelector-Type supporting the searchkey
     * (SubjectDNCertSelector, EmailCertSelector,..).
     * @param filterKey The corresponding LDAP searchkey (DN, CN, emailaddress,..).
     */
    public void addFilterKeys(String supportedType, String filterKey) {

        if (supportedType == null || filterKey == null) {
            throw new NullPointerException("\"supportedType\" and \"filterKey\" must not be null.");
        }

        Set filterKeys = (Set)searchStrings_.get(supportedType);
        if (filterKeys == null) {
            filterKeys = new HashSet();
        }

        filterKeys.add(filterKey);
        // Putting the set back is needed only for a newly created set. An existing set was already
        // updated in place.
        searchStrings_.put(supportedType, filterKeys);
    }

    /**
     * Returns the base DN for queries.
     *
     * @return The base DN for queries.
     */
    public String getBaseDN() {

        return baseDN_;
    }

    /**
     * Returns the search keys for the given selector-type.
     *
     * @param supportedType The selector type.
     * @return The <code>HashSet</code> with the associated searchkeys or
     * <code>null</code> if there are none.
     */
    public HashSet getFilterKeys(String supportedType) {

        if (supportedType == null) {
            throw new NullPointerException("\"supportedType\" argument must not be null.");
        }

        // The cast holds because addFilterKeys only ever stores HashSets. A type with no keys
        // added returns null.
        return (HashSet)searchStrings_.get(supportedType);
    }

    /**
     * Returns the host name.
     *
     * @return The host name.
     */
    public String getHost() {

        return host_;
    }

    /**
     * Returns the port number.
     *
     * @return The port number.
     */
    public int getPort() {

        return port_;
    }

    /**
     * Returns an URI-string representation of these parameters.
     *
     * @return The URI string.
     */
    public String getURI() {

      StringBuffer buffer = new StringBuffer(32);
      buffer.append(PROTOCOL);
      buffer.append("://");
      buffer.append(host_);

      if (port_ > 0) {
        buffer.append(':');
        buffer.append(port_);
      }

      return buffer.toString();
    }
}
