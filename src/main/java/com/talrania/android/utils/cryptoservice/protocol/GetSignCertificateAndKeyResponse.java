/*
 * Parses a get-key reply into the key's type, id, subId and encoded certificate. parse checks the
 * envelope through ResponseEnvelope.parse and reads the nested "key" object. It keeps the key's
 * fields only if the certificate string is present and IAIK's X509Certificate accepts its UTF-8
 * bytes; otherwise all four are cleared together. toString prints the fields only when
 * Log2.initConfig allows it.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

import org.json.JSONObject;

import com.google.common.base.Charsets;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;

public class GetSignCertificateAndKeyResponse {
	private String id;
	private String subId;
	private String type;
	private String certificate;
	private JSONObject payload;

	public GetSignCertificateAndKeyResponse(String id, String subId,
			String type, String certificate) {
		this.setId(id);
		this.setSubId(subId);
		this.setType(type);
		this.setCertificate(certificate);
	}

	public static GetSignCertificateAndKeyResponse parse(
			final JSONObject response, final RequestType type)
			throws FscRequestException {
		String id = null;
		String subId = null;
		String keyType = null;
		String certificate = null;

		GetSignCertificateAndKeyResponse secGetSignCertificateAndKey = null;

		ResponseEnvelope responseEnvelope = ResponseEnvelope.parse(response,
				type);
		if (responseEnvelope != null) {
			JSONObject payload = responseEnvelope.getPayload();
			if (payload != null) {
				// If "key" is missing, all four fields stay null, but a response object is still
				// returned with the raw reply.
				JSONObject key = payload.optJSONObject("key");

				if (key != null) {
					keyType = key.optString("type", null);
					id = key.optString("id", null);
					subId = key.optString("subId", null);
					certificate = key.optString("encodedCertificate", null);

					try {
						// ensure the received certificate can be parsed correctly
						if (certificate == null) {
							// Throwing the same exception for a missing certificate sends it
							// through the catch below, so both cases clear the fields in the same
							// way.
							throw new CertificateException("encodedCertificate missing");
						}
						// The constructed certificate is discarded, since only whether the
						// constructor throws matters; the stored value remains the original
						// string.
						new X509Certificate(certificate.getBytes(Charsets.UTF_8));
					} catch (CertificateException e) {
						// A missing certificate or one that fails to parse clears all four fields, so callers see
						// the same result as no key at all.
						keyType = null;
						id = null;
						subId = null;
						certificate = null;
					}
				}
			}

			secGetSignCertificateAndKey = new GetSignCertificateAndKeyResponse(
					id, subId, keyType, certificate);
			// Stores the whole reply, header included, not the extracted payload.
			secGetSignCertificateAndKey.setPayload(response);
		}

		return secGetSignCertificateAndKey;
	}

	private void setId(String id) {
		this.id = id;
	}

	private void setPayload(JSONObject payload) {
		this.payload = payload;

	}

	private void setSubId(String subId) {
		this.subId = subId;
	}

	private void setType(String keyType) {
		this.type = keyType;

	}

	private void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getId() {
		return id;
	}

	public String getSubId() {
		return subId;
	}

	public String getType() {
		return type;
	}

	public String getCertificate() {
		return certificate;
	}
	
	protected BaseApplication getAppConfig() {
		return BaseApplication.getInstance();
	}

	/**
	 * @return a String representation of the SecGetSignCertificateAndKey
	 */
	@Override
	public String toString() {
		return (Log2.initConfig(this.getAppConfig())) ? "SecGetSignCertificateAndKey has type: "
				+ this.getType()
				+ " with id: "
				+ this.getId()
				+ " and subId: "
				+ this.getSubId()
				+ " and certificate: " + this.getCertificate()
				: "SecGetSignCertificateAndKey must not be logged in non-debug build.";
	}
}
