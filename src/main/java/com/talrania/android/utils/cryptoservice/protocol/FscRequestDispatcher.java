/*
 * Builds each crypto-service request and hands it to the inherited dispatchJob, together with the
 * caller's certificate source, async flag and delay. The send methods fall into two groups. The
 * ones that take an HTTP client and XML header list build request types declared elsewhere. The
 * FSC methods build the BaseAuthRequest subclasses in this package, which get their URLs from
 * formatTemplate. The class is abstract, so it is used through a subclass. The template and
 * raw-text maps given to the constructor go to WebServiceManager.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.WebServiceManager;

/**
Web service manager that dispatches the requests of the FSC crypto service.
*/
public abstract class FscRequestDispatcher extends WebServiceManager {
	/**
	 * The FSC request classes call formatTemplate with type 0 and indexes 1 through 5.
	 */
	protected FscRequestDispatcher(SparseMap<UrlTemplate> templates, SparseMap<UrlTemplate.RawText> rawText) {
		super(templates, rawText);
	}

	@Override
	protected String getTag() {
		// Returns an empty tag rather than a name.
		return "";
	}
	
	@Override
	protected String formatTemplate(int type, int index, CmisStorage storage, CmisEntry request, Object... parameters) {
		return super.formatTemplate(type, index, storage, request, parameters);
	}
	
	/**
	Dispatch a wrapped key generation request for the given cert list.
	*/
	public void sendCertListRequest(CertificateSource certSource, TelemetryHttpClient httpClient, Map<String, String> headers, List<String> xmlHeaders, CmisEntry request, FscCertList certList, boolean async, long delay, ResultListener listener) {
		// The delay is passed twice: to dispatchJob, and to the request constructor as its own
		// time argument.
		dispatchJob(certSource,async, delay,new GenerateWrappedKeyRequest(this,certSource,httpClient,headers,xmlHeaders,request,certList,delay,listener));
	}
	
	/**
	Dispatch a decrypt request.
	*/
	public void sendSignedRequest(CertificateSource certSource, TelemetryHttpClient httpClient, Map<String, String> headers, List<String> xmlHeaders, CmisEntry request, String id, CharSequence pin, boolean async, long delay, ResultListener listener) {
		// The id and pin are passed unchanged into a DecryptRequest.
		dispatchJob(certSource, async, delay,new DecryptRequest(this, certSource, httpClient, headers, xmlHeaders, request, id, pin, delay, listener));
	}

	/**
	Dispatch a sign request for the given hash value.
	*/
	public void sendDataRequest(CertificateSource certSource, TelemetryHttpClient httpClient, Map<String, String> headers, List<String> xmlHeaders, CmisEntry request, String id, String transform, byte[] hashValue, boolean async, long delay, ResultListener listener) {
		// The hash value and transform are passed unchanged into a SignRequest.
		dispatchJob(certSource, async, delay,new SignRequest(this,certSource, httpClient, headers, xmlHeaders, request, id, transform, hashValue, delay, listener));
	}

	/**
	Dispatch a get key request.
	*/
	public void sendPlainRequest(CertificateSource certSource, TelemetryHttpClient httpClient, Map<String, String> headers, List<String> xmlHeaders, CmisEntry request, boolean async, long delay, ResultListener listener) {
		dispatchJob(certSource,async, delay,new GetKeyRequest(this, certSource, httpClient, headers, xmlHeaders, request, delay, listener));
	}

	/**
	Dispatch a trust store request.
	*/
	public void sendSimpleRequest(CertificateSource certSource, TelemetryHttpClient httpClient, Map<String, String> headers, List<String> xmlHeaders,boolean async, long delay, ResultListener listener) {
		dispatchJob(certSource,async, delay,new GetTrustStoreRequest(this, certSource, httpClient, headers, xmlHeaders, delay, listener));
	}
	
	/**
	Send the FSC put key request to the server
	*/
	public void sendPutKeyRequest(CertificateSource certSource,Map<String, String> headers, CmisEntry request, FscCertList certList, GenerateWrappedKeyResponse key, boolean async, long delay, ResultListener listener) {
		// If requestConfig, certList or key is null, the created request's shouldRun returns
		// false.
		dispatchJob(certSource,async, delay, new FscPutKeyRequest(this, certSource, headers, request, certList, key, delay, listener));
	}
	
	/**
	Send the FSC get key request to the server
	*/
	public void sendGetKeyRequest(CertificateSource certSource, Map<String, String> headers, CmisEntry request, Name issuer, BigInteger serial, boolean async, long delay, ResultListener listener) {
		// With both issuer and serial null, the created request is sent as a GET with no body.
		dispatchJob(certSource,async, delay, new FscGetKeyRequest(this, certSource, headers, request, issuer, serial, delay, listener));
	}
	
	/**
	Send the FSC authorization token request to the server
	*/
	public void sendGetAuthZTokenRequest(CertificateSource certSource, Map<String, String> headers, CmisEntry request, String keyServer, String operation, boolean async, long delay, ResultListener listener) {
		// Null keyServer or operation values are left out of the POST body that the created
		// request builds.
		dispatchJob(certSource,async, delay, new FscGetAuthZTokenRequest(this, certSource, headers, request, keyServer, operation, delay, listener));
	}
	
	/**
	Send the FSC integrity request to the server
	*/
	public void sendCertIntegrityRequest(CertificateSource certSource, Map<String, String> headers, CmisEntry request, String integrity, boolean async, long delay, ResultListener listener) {
		// A null integrity gives a request whose shouldRun returns false.
		dispatchJob(certSource,async, delay, new FscCertListIntegrityRequest(this, certSource, headers, request, integrity, delay, listener));
	}
	
	/**
	Send the FSC cert list request to the server
	*/
	public void sendGetCertListRequest(CertificateSource certSource, Map<String, String> headers, CmisEntry request, boolean async, long delay, ResultListener listener) {
		dispatchJob(certSource,async, delay, new FscCertListRequest(this, certSource, headers, request, delay, listener));
	}
	
	@Override
	public void fireEvent(RequestEvent evt, long start) {
		super.fireEvent(evt, start);
	}

	/**
	Dispatch a cert store request.
	*/
	public void sendConfigRequest(CertificateSource certSource, TelemetryHttpClient httpClient, Map<String, String> headers, List<String> xmlHeaders,boolean async, long delay, ResultListener listener) {
		// Unlike the FSC methods, this one takes no CmisEntry.
		dispatchJob(certSource,async, delay,new GetCertStoreRequest(this, certSource, httpClient, headers, xmlHeaders, delay, listener));
	}
	
	@Override
	public void clearListeners(){
		super.clearListeners();
	}
}
