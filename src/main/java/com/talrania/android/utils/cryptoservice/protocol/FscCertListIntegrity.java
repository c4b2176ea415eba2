/*
 * Parses the "integrity" array of a JSON reply into strings and can decode them into X.509
 * certificates with the IAIK certificate factory. fromJson only reads the strings. getCertificates
 * passes each string through parseCertificates by way of addCertificates and gathers every decoded
 * certificate into one new list. toString lists the raw strings only when Log2.initConfig returns
 * true.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import iaik.x509.X509Certificate;
import iaik.x509.X509CertificateFactory;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;

public class FscCertListIntegrity {
	protected static final Log2 LOG = Log2.getLogger(FscCertListIntegrity.class);

	private String[] integrity;

	private JSONObject json;
	
	private FscCertListIntegrity(String[] integrity) {
		this.setIntegrity(integrity);
	}

	public static FscCertListIntegrity fromJson(JSONObject json) {
		String[] cert = null;

		JSONArray certs = json.optJSONArray("integrity");
		if (certs != null) {
			int len = certs.length();
			// Sized to the full JSON length, so entries after the first unreadable one stay null.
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

		FscCertListIntegrity result = new FscCertListIntegrity(cert);
		result.setJson(json);
		return result;
	}

	/**
	 * The string is encoded as UTF-8 bytes and handed to the factory, which can yield several
	 * certificates from one string. Objects that are not X509Certificate are dropped. A null or
	 * empty string gives an empty list without calling the factory.
	 */
	private Collection<X509Certificate> parseCertificates(String certs) throws CertificateException {
		Collection<X509Certificate> certList = new ArrayList<>();

		if (!StringUtils.isNullOrEmpty(certs)) {
			X509CertificateFactory certFactory = new X509CertificateFactory();

			byte[] data = certs.getBytes(com.google.common.base.Charsets.UTF_8);
			certFactory.engineGenerateCertificates(
					new ByteArrayInputStream(data)).stream()
					.filter(o -> o instanceof X509Certificate)
					.forEach(o -> certList.add((X509Certificate) o));
		}

		return certList;
	}

	private void setIntegrity(String[] certificate) {
		this.integrity = certificate;
	}

	private boolean addCertificates(Collection<X509Certificate> trustCerts,
			String[] certificates) {
		boolean result = true;
		if (trustCerts != null) {
			// Null entries left by a partial parse reach parseCertificates, which returns an empty
			// list for them.
			for (String cert : certificates) {
				try {
					trustCerts.addAll(parseCertificates(cert));
				} catch (Exception e) {
					result = false;
				}
			}
		}
		return result;
	}

	private void setJson(JSONObject json) {
		this.json = json;
	}

	protected static BaseApplication getConfiguration() {
		return BaseApplication.getInstance();
	}

	public String[] getIntegrity() {
		return integrity;
	}
	
	public Collection<X509Certificate> getCertificates() {
		Collection<X509Certificate> result = new ArrayList<X509Certificate>();
		if (getIntegrity() != null) {
			// Strings that fail to decode are left out. The returned list holds whatever the other
			// strings produced, and is empty when integrity is null.
			addCertificates(result, getIntegrity());
		}
		return result;
	}

	@Override
	public String toString() {
		// A null integrity prints "null"; otherwise the strings are joined with commas.
		return (Log2.initConfig(getConfiguration())) ? "FscCertlistIntegrity has certificates: "
				+ (getIntegrity() == null ? "null" : StringUtils.join(Arrays.asList(getIntegrity()), ","))
				: "FscCertlistIntegrity must not be logged in non-debug build.";
	}
}
