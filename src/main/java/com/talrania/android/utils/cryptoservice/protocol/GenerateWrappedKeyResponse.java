/*
 * Holds the wrapped key and certificate read from a generate-wrapped-key reply. parse first runs
 * the reply through ResponseEnvelope.parse, which throws on status or mismatched payloads. It then
 * reads two optional strings from the payload, and either may end up null. toString shows them
 * only when Log2.initConfig allows it.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import org.json.JSONObject;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;

public class GenerateWrappedKeyResponse {
	private String wrappedKey;
	private String certificate;
	private JSONObject payload;

	public GenerateWrappedKeyResponse(String wrappedKey, String certificate) {
		this.setWrappedKey(wrappedKey);
		this.setCertificate(certificate);
	}

	public static GenerateWrappedKeyResponse parse(final JSONObject response,
			final RequestType type) throws FscRequestException {
		String wrappedKey = null;
		String certificate = null;

		GenerateWrappedKeyResponse secGenerateWrappedKey = null;

		ResponseEnvelope responseEnvelope = ResponseEnvelope.parse(response,
				type);
		if (responseEnvelope != null) {
			JSONObject payload = responseEnvelope.getPayload();
			if (payload != null) {
				// optString with a null fallback leaves each field null, not empty, when its key
				// is absent.
				wrappedKey = payload.optString("encodedWrappedKey", null);
				certificate = payload.optString("encodedX509Certificate", null);
			}

			secGenerateWrappedKey = new GenerateWrappedKeyResponse(wrappedKey,
					certificate);
			// The whole reply is kept, header included, not just the inner payload.
			secGenerateWrappedKey.setPayload(response);
		}

		return secGenerateWrappedKey;
	}

	private void setWrappedKey(String wrappedKey) {
		this.wrappedKey = wrappedKey;

	}

	private void setPayload(JSONObject payload) {
		this.payload = payload;

	}

	private void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getWrappedKey() {
		return wrappedKey;
	}

	public String getCertificate() {
		return certificate;
	}
	
	protected BaseApplication getAppConfig() {
		return BaseApplication.getInstance();
	}

	/**
	 * @return a String representation of the SecGenerateWrappedKey
	 */
	@Override
	public String toString() {
		// Key material goes into the text only when Log2.initConfig returns true for the
		// application instance; otherwise a fixed notice is returned.
		return (Log2.initConfig(this.getAppConfig())) ? "SecGenerateWrappedKey has wrapped key: "
				+ this.getWrappedKey()
				+ " and certificate: "
				+ this.getCertificate()
				: "SecGenerateWrappedKey must not be logged in non-debug build.";
	}
}
