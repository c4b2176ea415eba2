/*
 * Holds a room, a sequence number and certificate strings parsed from a JSON reply, plus the
 * source object. The constructor is private, so fromJson is the only way to build one. Getters
 * expose the parsed values and the raw JSON. toString shows them only when Log2.initConfig returns
 * true.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;

public class FscCertList {
	protected static final Log2 LOG = Log2.getLogger(FscCertList.class);
	
	private String room;
	private String seqNr;
	private String[] certificates;
	
	private JSONObject json;
	
	private FscCertList(String room, String seqNr, String[] certificates ){
		this.setRoom(room);
		this.setSeqNr(seqNr);
		this.setCertificates(certificates);
	}
	
	public static FscCertList fromJson(JSONObject json) {
		// optString with a null fallback gives null for a missing key, so room and seqNr may both
		// be null.
		String room = json.optString("room", null);
		String seqNr = json.optString("seqnr", null);
		String[] cert = null;

		// If "certificates" is absent or is not an array, the certificate array stays null, not
		// empty.
		JSONArray certs = json.optJSONArray("certificates");
		if (certs != null) {
			int len = certs.length();
			// The array is sized to the full JSON length, so entries after a failed read stay
			// null. For example, a three-element array whose second entry fails gives [a, null,
			// null].
			cert = new String[len];
			
			for (int i = 0; i < len; i++) {
				try {
					// Stops at the first entry that can't be read as a string.
					cert[i] = certs.getString(i);
				} catch (JSONException e) {
					break;
				}
			}
		}
		
		FscCertList result = new FscCertList(room, seqNr, cert); 
		result.setJson(json);
		return result;
	}

	private void setRoom(String room) {
		this.room = room;
	}
	
	private void setCertificates(String[] certificate) {
		this.certificates = certificate;
	}
	
	private void setSeqNr(String seqNr) {
		this.seqNr = seqNr;
	}

	private void setJson(JSONObject json) {
		this.json = json;
	}

	protected static BaseApplication getConfiguration() { 
		return BaseApplication.getInstance(); 
	}
	
	public String getRoom() {
		return room;
	}
	
	public String getSeqNr() {
		return seqNr;
	}
	
	public String[] getCertificates(){
		return certificates;
	}

	public JSONObject getJson() {
		return json;
	}
	
	@Override
	public String toString() {
		return (Log2.initConfig(getConfiguration())) ?
				"FscCertlist has room: " + getRoom() +
				" seqNr: " + getSeqNr() + 
				" certificates: " + Arrays.toString(getCertificates()) :
					"FscCertlist must not be logged in non-debug build.";
	}
}
