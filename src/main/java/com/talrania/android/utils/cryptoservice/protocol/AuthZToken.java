/*
 * Wraps an authorization token read from a service JSON reply and keeps the source object with it.
 * fromJson is the parser used by the token request. toString prints the token only when
 * Log2.initConfig returns true for the application configuration, and prints a fixed notice
 * otherwise.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import org.json.JSONObject;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;

public class AuthZToken {
	private String token;
	
	private JSONObject json;
	
	public String getToken() {
		return token;
	}
	
	public AuthZToken(String token) {
		this.setToken(token);
	}
	
	public static AuthZToken fromJson(JSONObject json) {
		Object tokenValue = json.opt("authztoken");
		String authZToken = null;
		// Only a String value is taken. A missing key, a number or a nested object leaves the
		// token null instead of failing.
		if (tokenValue != null && tokenValue instanceof String) {
			authZToken = (String) tokenValue;
		}
		
		AuthZToken result = new AuthZToken(authZToken); 
		result.setJson(json);
		return result;
	}

	private void setToken(String token) {
		this.token = token;
	}

	private void setJson(JSONObject json) {
		this.json = json;
	}
	
	protected BaseApplication getConfiguration() {
		return BaseApplication.getInstance();
	}
	
	@Override
	public String toString() {
		return (Log2.initConfig(getConfiguration())) ?
				"CryptAuthZToken has token: " + getToken() : 
				"CryptAuthZToken must not be logged in non-debug build.";
	}
}
