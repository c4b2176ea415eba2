/*
 * Parses a get-key reply into one of two records. A success record holds room, certificate, data
 * and plain values. A failure record holds only the error text. The "errorid" field decides which,
 * and the source JSON is kept in both cases. toString shows room, certificate and data only when
 * Log2.initConfig returns true.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import org.json.JSONObject;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;

/**
 * Defines the data returned from the service as JSON structure.
 * 
 */
public class FscGetKeyResult {

	private boolean success;
	private String room;
	private String certificate;
	private String data;
	private String plain;
	private String errorText;

	private JSONObject json;

	public FscGetKeyResult(boolean success, String room, String certificate, String data, String plain, String errorText) {
		setSuccess(success);
		setRoom(room);
		setCertificate(certificate);
		setData(data);
		setPlain(plain);
		setErrorText(errorText);
	}

	public static FscGetKeyResult fromJson(JSONObject json) {
		String errorId = json.optString("errorid", null);
		// success is false only when errorid equals this exact constant; a missing errorid gives
		// true.
		boolean success = !StringUtils.equalsNullSafe(errorId, "COO.1.1001.1.422645");
		
		FscGetKeyResult result;
		
		if (!success) {
			String errorText = json.optString("errortext", null);
			// On failure every payload field is null, so callers need isSuccess before reading
			// them.
			result = new FscGetKeyResult(success, null, null, null, null, errorText);
		} else {
			String room = json.optString("room", null);
			String certificate = json.optString("certificate", null);
			String data = json.optString("data", null);
			String plain = json.optString("plain", null);
			// Any other errorid value also lands here as a success. Its payload fields are read
			// from the JSON and may each be null.
			result = new FscGetKeyResult(success, room, certificate, data, plain, null);
		}
		
		result.setJson(json);
		return result;
	}

	private void setRoom(String room) {
		this.room = room;
	}

	private void setSuccess(boolean success) {
		this.success = success;
	}
	
	private void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	private void setData(String data) {
		this.data = data;
	}
	
	private void setPlain(String plain) {
		this.plain = plain;
	}

	private void setErrorText(String errorText) {
		this.errorText = errorText;
	}
	
	private void setJson(JSONObject json) {
		this.json = json;
	}

	public boolean isSuccess() {
        return this.success;
    }

	public String getRoom() {
		return room;
	}
	
	public String getCertificate() {
		return certificate;
	}
	
	public String getData() {
		return data;
	}
		
	public String getPlain() {
		return plain;
	}
	
	public JSONObject getJson() {
		return json;
	}

	protected BaseApplication getConfiguration() {
		return BaseApplication.getInstance();
	}

	@Override
	public String toString() {
		// The plain value is not included in this output.
		return (Log2.initConfig(getConfiguration())) ? "FscGetKey has room: " + getRoom()
				+ " certificate: "
				+ getCertificate()
				+ " key: "
				+ getData()
				: "FscGetKey must not be logged in non-debug build.";
	}
}
