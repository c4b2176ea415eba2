/*
 * Validates a service reply and exposes its "payload" object. parse throws FscRequestException
 * when the payload is missing, when it is a status payload, or when its type differs from the
 * response name for the expected operation. Only a payload whose type matches is wrapped and
 * returned, so parse never returns null to its callers.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import org.json.JSONObject;

import com.talrania.android.utils.common.StringUtils;

public class ResponseEnvelope {
	private JSONObject payload;

	/**
	 * A null payload leaves the field null; parse never takes that path because it rejects a
	 * missing payload first.
	 */
	public ResponseEnvelope(final JSONObject payload) {
		if (payload != null) {
			setPayload(payload);
		}
	}

	public static ResponseEnvelope parse(final JSONObject response,
			final RequestType type) throws FscRequestException {

		// The response itself must be non-null; a missing or non-object "payload" field gives null
		// here, which leads to the exception below.
		final JSONObject payload = response.optJSONObject("payload");

		if (payload == null) {
			throw new FscRequestException("Invalid payload");
		}

		final String payloadType = payload.optString("type", null);
		// Every status payload ends in an exception, and the code picks the message; for example,
		// 607 gives "607 Key Not Found".
		if (StringUtils.equalsNullSafe(payloadType, "status")) {
			// A missing or non-numeric code becomes -1, which falls to the default and yields "-1
			// Unknown Error".
			int code = payload.optInt("code", -1);
			switch (code) {
			case 601:
				throw new FscRequestException(code + " Invalid Payload");
			case 602:
				throw new FscRequestException(code + " Invalid Key Type");
			case 603:
				throw new FscRequestException(code + " Invalid Certificate");
			case 604:
				throw new FscRequestException(code + " Invalid Base64 Encoding");
			case 605:
				throw new FscRequestException(code + " Invalid Wrapped Key");
			case 606:
				throw new FscRequestException(code + " Keystore Unavailable");
			case 607:
				throw new FscRequestException(code + " Key Not Found");
			case 608:
				throw new FscRequestException(code + " Unsupported Algorithm");
			case 609:
				throw new FscRequestException(code + " Auth Failed");
			case 610:
				throw new FscRequestException(code + " Invalid License");
			case 611:
				throw new FscRequestException(code + " License Expired");
			case 612:
				throw new FscRequestException(code + " Auditlog Error");
			case 613:
				throw new FscRequestException(code + " Key Swap Error");
			case 614:
				throw new FscRequestException(code + " LDAP Error");
			case 615:
				throw new FscRequestException(code + " Key Generation Error");
			case 616:
				throw new FscRequestException(code + " CA Error");
			case 617:
				throw new FscRequestException(code + " External Tool Error");
			default:
				throw new FscRequestException(code + " Unknown Error");
			}
		} else if (!StringUtils.equalsNullSafe(payloadType, RequestType.getResponseName(type))) {
			throw new FscRequestException("Unexpected response type "
					+ payloadType);
		}

		return new ResponseEnvelope(payload);
	}

	private void setPayload(JSONObject payload) {
		this.payload = payload;
	}

	public JSONObject getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getSimpleName() + "] payload: "
				+ getPayload();
	}
}
