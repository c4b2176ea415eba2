/*
 * Parses the service configuration JSON into a list of key server ids, a group and a cert-auth
 * flag, and keeps the source object. equals and hashCode cover those three values but not the
 * JSON. toString shows only the key servers.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talrania.android.utils.common.StringUtils;

/**
 * Defines the data returned from the service as JSON structure.
 * 
 */
public class FscConfiguration {

	private String group;
	/**
	 * Despite its name, this field holds the key server list passed to setKeyServers.
	 */
	private List<String> certificate;
	private boolean certAuth;

	private JSONObject json;

	public FscConfiguration(List<String> keyServer, String group, boolean certAuth) {
		setKeyServers(keyServer);
		setGroup(group);
		setCertAuth(certAuth);
	}

	public static FscConfiguration fromJson(JSONObject json) {
		
		List<String> keyServers = new ArrayList<String>();
		
		// "keyserver" may be an array or a single string. The array form is read when present, and
		// the string form is tried only otherwise.
		JSONArray servers = json.optJSONArray("keyserver");
		if (servers != null) {
			int len = servers.length();
			for (int i = 0; i < len; i++) {
				// Entries for which optString yields null are skipped. Empty strings in the array
				// are kept, while the single-string branch below drops an empty value.
				String id = servers.optString(i, null);
				if (id != null) {
					keyServers.add(id);
				}
			}
		} else {
			String id = json.optString("keyserver", null);
			if (!StringUtils.isNullOrEmpty(id)) {
				keyServers.add(id);
			}
		}
		
		String group = json.optString("group", null);
		// A missing "certauth" counts as true.
		boolean certAuth = json.optBoolean("certauth", true);
		
		FscConfiguration result = new FscConfiguration(keyServers,group, certAuth);
		result.setJson(json);
		return result;
	}

	private void setGroup(String group) {
		this.group = group;
	}
	
	private void setKeyServers(List<String> keyServers) {
		this.certificate = keyServers;
	}
	
	private void setCertAuth(boolean certAuth) {
		this.certAuth = certAuth;
	}
	
	private void setJson(JSONObject json) {
		this.json = json;
	}

	public String getGroup() {
		return group;
	}
	
	public boolean isCertAuth() {
		return certAuth;
	}
	
	public List<String> getKeyServers(){
		// Replaces a null list with an empty one, so callers never get null. fromJson always
		// passes a list, but the public constructor may be given null.
		if (certificate == null) {
			setKeyServers(new ArrayList<String>());
		}
		return certificate;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (obj instanceof FscConfiguration) {
			FscConfiguration that = (FscConfiguration) obj;

			// Boxing the flags lets the Guava null-safe helper compare them the same way as the
			// other fields.
			return com.google.common.base.Objects.equal(this.group, that.group)
					&& com.google.common.base.Objects.equal(this.certificate, that.certificate)
					&& com.google.common.base.Objects.equal(Boolean.valueOf(this.certAuth), Boolean.valueOf(that.certAuth));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return com.google.common.base.Objects.hashCode(this.group, this.certificate, Boolean.valueOf(this.certAuth));
	}

	@Override
	public String toString() {
		return "CryptConfiguration has keyServer: " + getKeyServers();
	}

}
