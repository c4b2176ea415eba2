/*
 * Fetches trust-store and certificate-list data for a SecureDocumentHandler and turns it into X509
 * certificate sets. loadCertificates picks a fetch by store type. Each fetch sends a request
 * through the session job queue with this object as the listener. onResult then copies the payload
 * string into trustStore or certStoreData, which loadCertificates parses. One telemetry id spans
 * each load and is reused by the fetch for its start and end log entries.
 */
package com.evnetia.android.binding;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.Session;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.evnetia.util.CertificateWithAlias;

/**
 * Loads the certificates of the trust store and of the certificate list through the crypto web service.
 */
public class TrustStoreLoader extends CertificateWithAlias implements ResultListener {
	/**
	 * The handler is held weakly, so this loader does not keep it alive. Once the handler is
	 * collected, both fetches return false.
	 */
	private WeakReference<SecureDocumentHandler> ownerRef = null;
	private static TelemetryHttpClient httpClient = null;
	private String trustStore = null;
	private String certStoreData = null;

    /**
     * Creates a TrustStoreLoader
     */
    public TrustStoreLoader(SecureDocumentHandler ash) {
        this.ownerRef = new WeakReference<SecureDocumentHandler>(ash);
    }

    @Override
    protected Set<X509Certificate> loadCertificates(String storeType) throws FscRequestException {
        Set<X509Certificate> certs = new HashSet<X509Certificate>();
        // The id opened here is closed in the finally block below, even when a missing store
        // throws.
        long rid = Telemetry.logText(0L, getServiceRegistry().getCurrentUser());
        try {
            // A store type other than "truststore" or "certstore" skips both branches and yields
            // the empty set. A fetch that returns false also yields the empty set rather than an
            // error.
            if (StringUtils.equalsNullSafe(storeType, "truststore")) {
                if (fetchTrustStore(rid)) {
                    // This field is filled only by onResult. If no payload has been stored by now,
                    // the load fails with the localized error text.
                    if (StringUtils.isNullOrEmpty(trustStore)) {
                        throw new FscRequestException(getClientApp().getString(ResourceIds.StringResources.StrErrCryptCannotLoadTrustStore));
                    }
                    ByteArrayInputStream trustStream = new ByteArrayInputStream(trustStore.getBytes());
                    certs = parseCertificates(trustStream);
                }
            } else if (StringUtils.equalsNullSafe(storeType, "certstore")) {
                if (fetchCertStore(rid)) {
                    if (StringUtils.isNullOrEmpty(certStoreData)) {
                        throw new FscRequestException(getClientApp().getString(ResourceIds.StringResources.StrErrCryptCannotLoadCertList));
                    }
                    ByteArrayInputStream certStoreStream = new ByteArrayInputStream(certStoreData.getBytes());
                    certs = parseCertificates(certStoreStream);
                }
            }
        } finally {
            Telemetry.end(rid);
        }

        return certs;
    }

	private boolean fetchTrustStore(long requestId) {
		Session config = getSessionConfig();
		
		// do we have all prerequisites?
		if (config == null || ownerRef == null) {
			return false;
		}
		
		SecureDocumentHandler sdh = ownerRef.get();
		// Requires a live handler with at least one key server, because the key servers are passed
		// as the request's signer list.
		if (sdh == null || sdh.config == null || sdh.config.getKeyServers().isEmpty()) {
			return false;
		}
		
		List<String> signers = sdh.config.getKeyServers();
		
		EventLogger webService = getServiceRegistry().getWebService();
		try {
			webService.logWithArgs(requestId, 1015L, (byte) 50, (byte) 1, new Object[0]);
			
			// This loader is the listener, so the answer arrives through onResult. Any exception
			// is posted as a security alert, status is set to 1 and false is returned. The end log
			// entry in finally is written in either case.
			config.getJobQueue().sendSimpleRequest(config, sdh.createRequestHandler(), SecureDocumentHandler.newAttributeMap(), signers, true, requestId, this);
		} catch (Exception e) {
			getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
			getClientApp().setStatus(1);
			return false;
		} finally {
			webService.log(requestId, 1015L, (byte) 50, (byte) 2);
		}
		
		return true;
	}
	
	private boolean fetchCertStore(long requestId) {
		Session config = getSessionConfig();
		
		// do we have all prerequisites?
		if (config == null || ownerRef == null) {
			return false;
		}
		
		SecureDocumentHandler sdh = ownerRef.get();
		if (sdh == null || sdh.config == null || sdh.config.getKeyServers().isEmpty()) {
			return false;
		}
		
		List<String> signers = sdh.config.getKeyServers();
		
		EventLogger webService = getServiceRegistry().getWebService();
		try {
			webService.logWithArgs(requestId, 1016L, (byte) 50, (byte) 1, new Object[0]);
			
			// Same flow as the trust-store fetch, but through sendConfigRequest and with its own
			// pair of log entries.
			config.getJobQueue().sendConfigRequest(config, sdh.createRequestHandler(), SecureDocumentHandler.newAttributeMap(), signers, true, requestId, this);
		} catch (Exception e) {
			getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
			getClientApp().setStatus(1);
			return false;
		} finally {
			webService.log(requestId, 1016L, (byte) 50, (byte) 2);
		}
		
		return true;
	}

    private static CmisClientApp getClientApp() {
        return CmisClientApp.getInstance();
    }
    
	private static Session getSessionConfig() {
	    // Returns null while the application singleton is unavailable, and in that case both
	    // fetches return false.
	    return getClientApp() != null ? getClientApp().getConfig() : null;
	}
	
	private static ServiceRegistry getServiceRegistry() {
		return getClientApp().getStatsManager();
	}

	@Override
	public void onResult(RequestEvent event) {
		
		// Errors for the two store request kinds are dropped, so the matching field keeps its
		// earlier value. Errors of any other RequestType are posted as a security alert with
		// status 1.
		if (event.hasError()) {
			if (event != null && event.getRequestKind() != null
					&& event.getRequestKind().getClass() == RequestEvent.RequestType.class) {
				switch ((RequestEvent.RequestType) event.getRequestKind()) {
				// handle interested cases
				case SecGetTrustStore:
				case SecGetCertStore:
					break;

				default:
					getClientApp().addPendingMessage(new Alert(Alert.ErrorKind.Sec, event.getError()));
					getClientApp().setStatus(1);
					break;
				}
			}
		} else if (event != null && event.getRequestKind() != null
				&& event.getRequestKind().getClass() == RequestEvent.RequestType.class) {
			switch ((RequestEvent.RequestType) event.getRequestKind()) {
			case SecGetTrustStore:
				trustStore = (String) event.getPayload();
				break;
			case SecGetCertStore:
				certStoreData = (String) event.getPayload();
				break;

			default:
				break;
			}
		}
	}
	

}
