package iaik.pki.store.certstore.ldap;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class implements the <code>CertStore</code> interface, using a
 * LDAP server as data store method. Every query to this CertStore will be
 * forwarded to the LDAP server. No caching of retrieved CRL or certificates
 * will take place.
 */
class LDAPCertStore
    extends AbstractCertStore implements CertStore {

    /**
     * The suffix for binary attributes of LDAP.
     */
    protected final static String binarySuffix = ";binary";

    /**
     * The protocolname for ldap.
     */
    protected final static String protocolName = "ldap";

    /**
     * The classname of the DirectoryContext-Factory for LDAP.
     */
    protected final static String factoryClassName = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * The Logger for the Class.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * the directory context.
     */
    protected DirContext dirContext = null;

    /**
     * Parameters for access to the LDAP server
     */
    protected LDAPCertStoreParameters parameters = null;

    /**
     * Hashtable with the environment for the LDAP context.
     */
    protected Hashtable environment;

    /**
     * Creates a new LDAPCertStore with the given CertStoreParameters.
     *
     * @param parameters The Parameters for this LDAPCertStore, must not be
     * null.
     */
    LDAPCertStore(LDAPCertStoreParameters parameters) {
        // Checked before anything reads parameters, because getProviderUrl below dereferences
        // them.
        if (parameters == null) {
            throw new NullPointerException("Argument \"params\" must not be null.");
        }

        this.parameters = parameters;

        environment = new Hashtable();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, factoryClassName);
        environment.put(Context.PROVIDER_URL, getProviderUrl());
        try {
            // The connection is tried eagerly, but a failure is not fatal here.
            dirContext = new InitialDirContext(environment);
        } catch (NamingException e) {
            // this will load the dirContext lazily at the first use.
            this.dirContext = null;
        }
    }

    /**
     * Searches the LDAP server for certificates matching the LDAPCertSelector.
     *
     * @param ldapSelector The LDAPCertSelector for selection.
     * @param transId The transaction identifier for logging.
     * @return An array of X509Certificate.
     * @exception LDAPCertStoreException If the search to the LDAP server
     * failed.
     */
    protected synchronized X509Certificate[] search(LDAPCertSelector ldapSelector, TransactionId transId)
            throws LDAPCertStoreException {

        if (ldapSelector == null) {
            throw new NullPointerException("Argument \"ldapSelector\" must not be null.");
        }

        // If the constructor could not connect, the connection is retried here. A failure now is
        // reported to the caller.
        if (dirContext == null) {
            try {
                dirContext = new InitialDirContext(environment);
            } catch (NamingException e) {
                log_.error(transId, "LDAP service not available", e);
                // The suffix after the class name identifies the throw site.
                throw new LDAPCertStoreException("ldap not available", e,
                        getClass().getName() + ":7");
            }
        }

        SearchControls controls = new SearchControls();
        // Only the certificate attributes are requested, in their ";binary" form. Other attributes
        // of matching entries are not transferred.
        controls.setReturningAttributes(new String[]{"userCertificate" + binarySuffix, "caCertificate" + binarySuffix});
        // Searches the whole subtree below the base DN, not just its direct children.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        try {
            log_.debug(transId, "Retrieving certificates from ldap server.", null);
            log_.debug(transId, "BaseDN:  " + parameters.getBaseDN(), null);

            String filterString = ldapSelector.getFilterString();

            // The filter string comes from the selector. The server does the main selection, and
            // matches() below is a second, client-side check.
            NamingEnumeration searchEnum = dirContext.search(getBaseDN(),
                    filterString, controls);

            // list to store the result
            Vector certVector = new Vector();

            log_.debug(transId, "Finished query from ldap server, retrieving now...", null);

            if (searchEnum.hasMore()) {

                while (searchEnum.hasMore()) {

                    SearchResult result = (SearchResult) searchEnum.next();
                    Attributes attributes = result.getAttributes();
                    if (attributes != null) {

                        NamingEnumeration attributesEnum = attributes.getAll();
                        while (attributesEnum.hasMore()) {
                            Attribute attribute = (Attribute) attributesEnum.next();
                            // The return value is not used. Every returned attribute is treated as
                            // holding certificates.
                            attribute.getID();

                            Enumeration en = attribute.getAll();
                            while (en.hasMoreElements()) {

                                X509Certificate myCert = null;

                                try {
                                    // Each attribute value is expected to be a DER byte array.
                                    myCert = new X509Certificate((byte[])en.nextElement());
                                    // A certificate is kept only if the selector also accepts it
                                    // locally.
                                    if (ldapSelector.matches(myCert, transId)) {
                                        certVector.addElement(myCert);
                                    }
                                } catch (CertificateException ce) {
                                    log_.error(transId, "Error while converting received Certificate from LDAP CertStore", ce);
                                } catch (CertStoreException e) {
                                    log_.error(transId, "Coult not normalize name: "
                                                + myCert, e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }

            log_.debug(transId, "Finished retrieving certs from server: number found: " + certVector.size(), null);

            // create the result
            X509Certificate[] result = new X509Certificate[certVector.size()];

            certVector.copyInto(result);
            return result;

        } catch (NamingException ne) {
            throw new LDAPCertStoreException("Error while retrieving certificate from LDAP server due to the following reason: "
                    + ne.toString(), ne, getClass().getName() + ":8");
        }

    }

    /**
     * Converts the specified CertSelector into a LDAPCertSelector for
     * this LDAPCertStore.
     *
     * @param certSelector The <code>CertSelector</code>, if it is a <code>LDAPSelector</code> it will be returned.
     * A <code>DefaultSubjectDNCertSelector</code>, <code>DefaultEmailCertSelector</code>, <code>DefaultIssuerSerialCertSelector</code> will be converted into the LDAPVersion.
     * This value must not be null.
     * @param transId The transaction identifier for logging.
     * @return The corresponding LDAPCertSelector, or null if the selector
     *         type is not supported.
     * @exception CertStoreException Thrown if the LDAP selector cannot be created.
     */
    protected CertSelector convertSelector(CertSelector certSelector, TransactionId transId)
        throws CertStoreException {

        if (certSelector == null) {
            throw new NullPointerException("CertSelector must not be null."
                    + getClass().getName() + ":5");
        }

        // Case 1: it already is an LDAPCertSelector
        if (certSelector instanceof LDAPCertSelector) {
            // nothing to do

            // Case 2: Convert a default subjectDN selector into a LDAPSubjectDNSelector
        }  else if (certSelector instanceof DefaultCertSelector) {
            // Subclass checks come first in this order. A DefaultCertSelector that matches none of
            // them is unsupported.
            if (certSelector instanceof DefaultSubjectDNCertSelector) {

                log_.debug(transId, "Converting default SubjectDNCertSelector to LDAP SubjectDNCertSelector.", null);

                certSelector = SubjectDNCertSelectorFactory.createCertSelector(((DefaultSubjectDNCertSelector) certSelector).getSubjectDN(), protocolName);

                // Case 3: Convert a default issuer serial selector into an LDAP issuer serial selector
            } else if  (certSelector instanceof DefaultIssuerSerialCertSelector) {

              log_.debug(transId, "Converting default IssuerSerialCertSelector to LDAP IssuerSerialCertSelector.", null);

                DefaultIssuerSerialCertSelector selector = (DefaultIssuerSerialCertSelector) certSelector;
                // Passes the issuer in its normalized form, taken from the default selector.
                certSelector = IssuerSerialCertSelectorFactory.createCertSelector(selector.getNormalizedIssuer(), true, selector.getSerialNumber(), protocolName);


                // Case 4: Convert a default email selector into a LDAPMailSelector
            } else if (certSelector instanceof DefaultEmailCertSelector) {
                log_.debug(transId, "Converting default EmailCertSelector to LDAP EmailCertSelector.", null);

                certSelector = EmailCertSelectorFactory.createCertSelector(((DefaultEmailCertSelector) certSelector).getEmailAddress(), protocolName);
            } else if (certSelector instanceof DefaultKeyValueCertSelector) {
                // log the message and return null
                log_.debug(transId, "Key value search not supported by LDAP cert store.",
                    null);
                // Key-value and subject key identifier lookups cannot be expressed as filters
                // here, so they are reported as unsupported.
                certSelector = null;
            } else if (certSelector instanceof DefaultSubjectKeyIdentifierCertSelector) {
                // log the message and return null
                log_.debug(transId, "SubjectKeyIdentifier search not supported by LDAP cert store.", null);
                certSelector = null;
            } else {
                // Default case: Unknown selector type -> cannot convert
                log_.debug(transId, "Unknown cert selector type.", null);
                certSelector = null;
            }
        } else {
            // Default case: Unknown selector type -> cannot convert
            log_.debug(transId, "Unknown cert selector type.", null);
            certSelector = null;
        }

        return certSelector;
    }

    public String getProviderUrl() {

      StringBuffer pathBuffer = new StringBuffer(32);
      pathBuffer.append(protocolName);
      pathBuffer.append("://" );
      pathBuffer.append(parameters.getHost());
      pathBuffer.append(':');
      pathBuffer.append(parameters.getPort());

      return pathBuffer.toString();

    }

    /**
     * Returns the base DN for queries.
     *
     * @return The base DN for queries.
     */
    protected String getBaseDN() {
        return parameters.getBaseDN();
    }

    /**
     * Returns the certificates on the LDAP server that match the given
     * selector.
     */
    public X509Certificate[] getCertificates(CertSelector certSelector, TransactionId transId)
        throws CertStoreException {

        if (certSelector == null) {
            throw new NullPointerException("Argument \"selector\" must not be null.");
        }

        // convertSelector returns null for unsupported selector types. Those yield an empty
        // result.
        LDAPCertSelector ldapSelector = (LDAPCertSelector) convertSelector(certSelector, transId);
        if (ldapSelector == null) {
            return new X509Certificate[0];
        }
        return search(ldapSelector, transId);

    }

    /**
     * Returns the <code>CertStoreParameters</code> that this
     * LDAPCertStore is using.
     *
     * @return The <code>CertStoreParameters</code>.
     */
    public CertStoreParameters getParameters() {

        return parameters;
    }

    /**
     * Returns the unique identifier for this LDAPCertStore.
     *
     * @return The id of this LDAPCertStore.
     */
    public String getUniqueID() {

        return parameters.getId();
    }

    /**
     * Returns whether this LDAPCertStore is a read-only certstore or not.
     *
     * @return True when read-only, false otherwise.
     */
    public boolean isReadOnly() {

        return parameters.isReadOnly();
    }

    /**
     * Removing certificates is not supported by the LDAPCertStore.
     *
     * @param cert The certificate to remove.
     * @param transId The transaction identifier for logging.
     * @return Never returns normally.
     * @exception LDAPCertStoreException Always thrown, since writing to
     * the LDAP certstore is not supported.
     */
    public boolean removeCertificate(X509Certificate cert, TransactionId transId)
        throws LDAPCertStoreException {

        // The read-only check comes first, so read-only stores report code ":3" rather than ":4".
        if (parameters.isReadOnly()) {
            throw new LDAPCertStoreException("CertStore is read-only", null,
                    getClass().getName() + ":3");
        }

        // Reached for writable stores too, because removal is never performed.
        throw new LDAPCertStoreException("Cannot write to LDAP certstore: there is only read-only supported", null,
                getClass().getName() + ":4");
    }

    /**
     * Storing certificates is not supported by the LDAPCertStore.
     *
     * @param cert The certificate to store.
     * @param transId The transaction identifier for logging.
     * @exception LDAPCertStoreException Always thrown, since writing to
     * the LDAP certstore is not supported.
     */
    public void storeCertificate(X509Certificate cert, TransactionId transId)
        throws LDAPCertStoreException {

        // Null is rejected before the read-only check, so a null argument fails the same way in
        // every configuration.
        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }

        if (parameters.isReadOnly()) {
            throw new LDAPCertStoreException("CertStore is read-only", null,
                    getClass().getName() + ":5");
        }

        // Storing is never performed, whatever the read-only setting.
        throw new LDAPCertStoreException("Writing to LDAP certstore is not supported.", null,
                getClass().getName() + ":6");

    }
}
