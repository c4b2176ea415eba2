package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.PrivateKeyUsagePeriod;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeBaseUrl;
import iaik.x509.extensions.netscape.NetscapeCaPolicyUrl;
import iaik.x509.extensions.netscape.NetscapeCaRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeCertRenewalUrl;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.netscape.NetscapeComment;
import iaik.x509.extensions.netscape.NetscapeRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeSSLServerName;
import iaik.x509.extensions.ocsp.NoCheck;
import iaik.x509.extensions.qualified.BiometricInfo;
import iaik.x509.extensions.qualified.QCStatements;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension handlers are used by the certificate path validation algorithm. The interface provides one method which
 * validates the current extension. A registry contains the mapping between extensions and their handlers. The registry
 * can be modified at runtime in order to change the behaviour of the path validation algorithm.
 */
public abstract class ExtensionHandler implements ExtensionHandlerInterface {
    /** a map containing mappings between objectIDs and handlers */
    private static Map handlers;
    /**
     * Shared by all handler subclasses through inheritance.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    static {
        // Runs before any static method, so addHandler and getHandler always see a non-null map.
        registerDefaultHandlers();
    }

    /**
     * This class is abstract and can not be instantiated.
     */
    protected ExtensionHandler() { }

    /**
     * Register all default handler instances to the handlers table. Extensions without dedicated processing are
     * registered with an ignoring handler.
     */
    private static void registerDefaultHandlers() {
        // A new map on every call means resetHandlers drops all custom registrations, not just
        // overwritten ones.
        handlers = new HashMap();

        // "certificate type extensions":
        addHandler(BasicConstraints.oid.getID(), new StrictBasicConstraintsHandler());
        addHandler(KeyUsage.oid.getID(), new StrictKeyUsageHandler());

        // path control extensions:
        addHandler(CertificatePolicies.oid.getID(), new PolicyExtensionHandler());
        addHandler(PolicyConstraints.oid.getID(), new PolicyConstraintsHandler());
        addHandler(PolicyMappings.oid.getID(), new PolicyMappingsHandler());
        addHandler(InhibitAnyPolicy.oid.getID(), new InhibitAnyPolicyHandler());
        addHandler(NameConstraints.oid.getID(), new NameConstraintsHandler());

        // Subject alternative names go to SubjectNameConstraintsHandler, which checks them against
        // the accumulated name constraints.
        addHandler(SubjectAltName.oid.getID(), new SubjectNameConstraintsHandler());

        //Ignore handler
        IgnoreHandler nopHandler = new IgnoreHandler();

        // rest:
        addHandler(PrivateKeyUsagePeriod.oid.getID(), nopHandler);
        // All remaining OIDs share one ignoring handler instance. Their extensions, critical or
        // not, pass without processing.
        addHandler(AuthorityKeyIdentifier.oid.getID(), nopHandler);
        addHandler(SubjectKeyIdentifier.oid.getID(), nopHandler);
        addHandler(IssuerAltName.oid.getID(), nopHandler);
        addHandler(SubjectDirectoryAttributes.oid.getID(), nopHandler);
        addHandler(ExtendedKeyUsage.oid.getID(), nopHandler);
        addHandler(CRLDistributionPoints.oid.getID(), nopHandler);
        addHandler(AuthorityInfoAccess.oid.getID(), nopHandler);
        addHandler(SubjectInfoAccess.oid.getID(), nopHandler);
        addHandler(FreshestCRL.oid.getID(), nopHandler);

        //netscape extensions:
        addHandler(NetscapeBaseUrl.oid.getID(), nopHandler);
        addHandler(NetscapeCaPolicyUrl.oid.getID(), nopHandler);
        addHandler(NetscapeCaRevocationUrl.oid.getID(), nopHandler);
        addHandler(NetscapeCertRenewalUrl.oid.getID(), nopHandler);
        addHandler(NetscapeCertType.oid.getID(), nopHandler);
        addHandler(NetscapeComment.oid.getID(), nopHandler);
        addHandler(NetscapeRevocationUrl.oid.getID(), nopHandler);
        addHandler(NetscapeSSLServerName.oid.getID(), nopHandler);

        //ocsp and qualified extensions
        addHandler(NoCheck.oid.getID(), nopHandler);
        addHandler(BiometricInfo.oid.getID(), nopHandler);
        addHandler(QCStatements.oid.getID(), nopHandler);
    }

    /**
     * Add a handler for the extension identified by <code>oid</code>. If there was already a handler registered for
     * that extension it is replaced with this new one.
     *
     * @param oid     The OID as a string for which the handler should be called.
     * @param handler The new handler for handling the extension <code>oid</code>.
     */
    public static synchronized void addHandler(String oid, ExtensionHandlerInterface handler) {
        // Synchronized with the other registry methods, so changes at runtime do not interleave
        // with lookups.
        handlers.put(oid, handler);
    }

    /**
     * Get the registered handler for the extension <code>oid</code>. If there is no handler registered for this
     * extension, <code>null</code> is returned.
     *
     * @param oid The handler is requested for this extension.
     * @return The handler or <code>null</code> if no handler is registered for this extension.
     */
    public static synchronized ExtensionHandler getHandler(String oid) {
        // The cast means a handler that only implements ExtensionHandlerInterface makes this
        // lookup throw ClassCastException.
        return (ExtensionHandler) handlers.get(oid);
    }

    /**
     * Call the handler for this OID. This method does not only call the corresponding handler if there is any
     * registered but also handles the usage of critical extensions by indicating a ValidationException if a critical
     * extension is found and no handler is registered.
     *
     * @param oid   the oid of the extension to be handled.
     * @param cp    the status which should be updated by the handler.
     * @param cert  the certificate which is validated.
     * @param trans logging transaction id
     * @return <code>true</code> if the extension was validated successfully, <code>false</code> otherwise.
     * @throws ValidationException if a critical extension cannot be parsed or if an unhandled critical extension is
     *                             found.
     */
    public static boolean handleExtension(String oid, ValidationStatus cp, X509Certificate cert, TransactionId trans)
            throws ValidationException {
        boolean ret;
        V3Extension ext;
        try {
            ext = cert.getExtension(ObjectID.getObjectID(oid));
        } catch (X509ExtensionInitException e) {
            // An unparseable non-critical extension is treated as absent, so handlers must accept
            // a null ext.
            if (e.isCriticalExtension()) {
                throw new ValidationException("Error parsing critical extension " + e.getExtensionID(), null,
                        "iaik.pki.pathvalidation.ExtensionHandler:1");
            } else {
                ext = null;
            }
        }
        // The handler is looked up and called even when the extension is absent, so handlers
        // decide what a missing extension means.
        ExtensionHandlerInterface extensionHandler;
        synchronized (ExtensionHandler.class) {
            extensionHandler = (ExtensionHandlerInterface) handlers.get(oid);
        }
        if (extensionHandler == null) {
            // Only a present critical extension without a handler fails; absent or non-critical
            // ones pass as valid.
            if ((ext != null) && ext.isCritical()) {
                //can't handle - indicate an error
                throw new ValidationException("Unhandled critical extension " + oid, null,
                        "iaik.pki.pathvalidation.ExtensionHandler:1");
            }
            log_.debug(trans, "--- ignored (no handler registered, but extension not critical) ---", null);
            ret = true;
        } else {
            ret = extensionHandler.handleExtension(cp, cert, ext, trans);
        }
        return ret;
    }

    /**
     * Remove the handler currently registered for the extension <code>oid</code>. If no handler was found nothing is
     * changed.
     *
     * @param oid Remove the handler for this extension.
     */
    public static synchronized void removeHandler(String oid) {
        handlers.remove(oid);
    }

    /**
     * Reset all handlers to default by registering the default handlers in a new registry.
     */
    public static synchronized void resetHandlers() {
        // Takes the class lock, so a reset cannot interleave with addHandler, removeHandler or
        // getHandler.
        registerDefaultHandlers();
    }

    /**
     * Processes an extension and updates the current validation status.
     *
     * @param cs    the status which should be updated by the handler.
     * @param cert  the certificate which should be validated.
     * @param ext   the extension which should be processed.
     * @param trans logging transaction id
     * @return <code>true</code> if the extension was handled successfully and there were no errors and <code>false</code>
     * otherwise.
     */
    @Override
    public abstract boolean handleExtension(ValidationStatus cs, X509Certificate cert, V3Extension ext,
                                            TransactionId trans);
}
