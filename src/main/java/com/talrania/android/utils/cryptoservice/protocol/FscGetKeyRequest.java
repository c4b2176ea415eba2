/*
 * Fetches a key from the service and parses the reply into an FscGetKeyResult. The key is
 * optionally identified by a certificate issuer name and serial number. With either value set, the
 * request POSTs a JSON id; with neither, it is a plain GET. executeRequest retries a failed
 * attempt once, and the retried flag also changes how getPostBody writes the issuer on that second
 * attempt.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

public class FscGetKeyRequest extends BaseAuthRequest {
	
	/**
	 * This one flag both limits retries to one and selects the issuer name format in the body.
	 */
	private boolean retried = false;
	private final Name issuer;
	private final BigInteger serial;
	
	protected FscGetKeyRequest(FscRequestDispatcher client, CertificateSource certSource, Map<String, String> headers, CmisEntry request, Name issuer, BigInteger serial, long since, ResultListener listener) {
		super(FscGetKeyRequest.class.getSimpleName() + "_" + System.currentTimeMillis(), client, certSource, request, headers, since, listener);
		this.issuer = issuer;
		this.serial = serial;
	}
	
	@Override
	protected Object executeRequest(String target, long lastModified) {
		Object result;
		try {
			result = super.executeRequest(target, lastModified);
		} catch (Throwable th) {
			// Only retry once
			if (retried) {
				throw th;
			}

			retried = true;
			// The recursive call runs with retried already true, so a second failure is rethrown
			// from inside it. Any Throwable triggers the retry, not only request errors.
			result = executeRequest(target, lastModified);
		}
		
		return result;
	}

	@Override
	protected Object parseJson(JSONObject json) {
		return FscGetKeyResult.fromJson(json);
	}

	@Override
	protected Object parseResult(String raw) {
		return null;
	}

	@Override
	protected boolean shouldRun() {
		return requestConfig != null;
	}

	@Override
	protected RequestEvent.RequestKind getEventType() {
		return RequestEvent.RequestType.FscGetKey;
	}

	@Override
	protected Object getCachedResult() {
		return null;
	}

	@Override
	protected long getEventCode() {
		return 1006L;
	}

	@Override
	protected String getDefaultUrl() {
		return getClient().formatTemplate(0, 3, request, requestConfig, requestConfig.getId2());
	}

	@Override
	protected boolean isPost() {
		return issuer != null || serial != null;
	}

	@Override
	protected String getPostBody() throws JSONException {
		JSONObject id = new JSONObject();
		if (issuer != null) {
			// the first attempt sends the converted issuer name, the retry the plain one
			String issuerName;
			if (!retried) {
				EmailAwareName emailIssuer = EmailAwareName.fromName(issuer);
				issuerName = emailIssuer.getName();
			} else {
				issuerName = issuer.getName();
			}
			id.put("issuer", issuerName);
		} else {
			// JSONObject.put with null removes the key, so the id carries no "issuer" entry at all
			// here. The same holds for "serial" below.
			id.put("issuer", null);
		}
		if (serial != null) {
			StringBuilder result = new StringBuilder();
			// Writes the serial as lowercase hex, masking each byte to 0..255 and printing two
			// digits. Serial 255 gives the bytes [0x00, 0xff], because toByteArray adds a sign
			// byte, so the result is "00ff". Serial 1 gives "01".
			for (byte b : serial.toByteArray()) {
				int x = b;
				x &= 0xff;
				result.append(String.format("%02x", x));
			}
			id.put("serial", result.toString());
		} else {
			id.put("serial", null);
		}

		JSONObject idWrapper = new JSONObject();
		// The final body has the shape {"id":{"issuer":...,"serial":...}}.
		idWrapper.put("id", id);

		return idWrapper.toString();
	}
	
	@Override
	protected boolean supportsGet() {
		// Always the exact inverse of isPost.
		return issuer == null && serial == null;
	}
}
