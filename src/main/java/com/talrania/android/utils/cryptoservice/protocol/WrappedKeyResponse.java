/*
 * Extracts a wrapped key from a reply whose payload carries "plainData", either as an array or as
 * a single string. parse validates the envelope through ResponseEnvelope.parse. It takes the first
 * array element when there is one, otherwise the plain string value, and stores the whole reply
 * alongside. toString reveals the key only when Log2.initConfig allows it.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;

public class WrappedKeyResponse {
	// ///////////////////////////////////////////////////////////////////////
	// fields

	private String wrappedKey;
	private JSONObject payload;

	// ///////////////////////////////////////////////////////////////////////
	// public methods

	public WrappedKeyResponse(String wrappedKey) {
		this.setWrappedKey(wrappedKey);
	}

	public static WrappedKeyResponse parse(final JSONObject response,
			final RequestType type) throws FscRequestException {
		String wrappedKey = null;

		WrappedKeyResponse secWrappedKey = null;

		ResponseEnvelope responseEnvelope = ResponseEnvelope.parse(response,
				type);
		if (responseEnvelope != null) {
			JSONObject payload = responseEnvelope.getPayload();
			// ResponseEnvelope.parse throws rather than return an envelope without a payload, so
			// payload is non-null here.
			JSONArray jsonArray = payload.optJSONArray("plainData");
			// An empty or absent array falls back to reading plainData as a string, which gives
			// null when the key is missing; only element 0 of a longer array is kept.
			if (jsonArray != null && jsonArray.length() > 0) {
				wrappedKey = jsonArray.optString(0);
			} else {
				wrappedKey = payload.optString("plainData", null);
			}

			secWrappedKey = new WrappedKeyResponse(wrappedKey);
			// The whole reply is stored, header included, not the extracted payload.
			secWrappedKey.setPayload(response);
		}

		return secWrappedKey;
	}

	// ///////////////////////////////////////////////////////////////////////
	// private methods

	private void setWrappedKey(String wrappedKey) {
		this.wrappedKey = wrappedKey;

	}

	private void setPayload(JSONObject payload) {
		this.payload = payload;

	}

	// ///////////////////////////////////////////////////////////////////////
	// public accessors

	public String getWrappedKey() {
		return wrappedKey;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Object overrides

	protected BaseApplication getAppConfig() {
		return BaseApplication.getInstance();
	}

	@Override
	public String toString() {
		return (Log2.initConfig(this.getAppConfig())) ? "SecWrappedKey has wrapped key: "
				+ this.getWrappedKey()
				: "SecWrappedKey must not be logged in non-debug build.";
	}
}
