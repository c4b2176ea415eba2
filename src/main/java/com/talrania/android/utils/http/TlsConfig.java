package com.talrania.android.utils.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public abstract class TlsConfig {

	/**
	 * Get recommended config for SSL.
	 * @param context SSLContext for determining the available protocols.
	 * @return the enabled protocols
	 */
	public static String[] getEnabledProtocols(SSLContext context) {
		//Protocols: TLS1.3, TLS1.2, TLS1.1 and TLS1.0 are enabled if supported
		final String[] tlsVersions = new String[] { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1" };
		SSLSocket sslSocket = null;
		try {
			sslSocket = (SSLSocket)context.getSocketFactory().createSocket();
			final String[] supportedTlsVersions = sslSocket.getSupportedProtocols();
			Arrays.sort(supportedTlsVersions);
			final List<String> l = new ArrayList<String>();
			for ( final String tlsVersion: tlsVersions ) {
				if ( Arrays.binarySearch(supportedTlsVersions, tlsVersion) >= 0 ) {
					l.add(tlsVersion);
				}
			}
			return l.toArray(new String[l.size()]);
		}
		catch ( Exception ignored ) {
		}
		finally {
			if ( sslSocket != null ) {
				try {
					sslSocket.close();
				}
				catch (IOException ignored) {
				}
			}
		}
		return new String[] { "TLSv1" };
	}

	/**
	 * Get recommended cipher suites for SSL.
	 * @param context SSLContext for determining the available cipher suites.
	 * @return the enabled cipher suites
	 */
	public static String[] getEnabledCipherSuites(SSLContext context) {
		final String[] cipherSuites = new String[] {
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
			"TLS_DHE_RSA_WITH_AES_256_CBC_SHA384",
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
			"TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
			"SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
			"SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA",
			"TLS_RSA_WITH_AES_256_CBC_SHA256",
			"TLS_RSA_WITH_AES_256_CBC_SHA",
			"TLS_RSA_WITH_AES_128_CBC_SHA256",
			"TLS_RSA_WITH_AES_128_CBC_SHA"
		};
		String[] availableCipherSuites = null;
		try {
			availableCipherSuites = context.getSocketFactory().getSupportedCipherSuites();
			Arrays.sort(availableCipherSuites);
		}
		catch ( Exception ignored ) {
			return new String[] {
					"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
					"TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
					"TLS_RSA_WITH_AES_256_CBC_SHA256",
					"TLS_RSA_WITH_AES_256_CBC_SHA",
					"TLS_RSA_WITH_AES_128_CBC_SHA256",
					"TLS_RSA_WITH_AES_128_CBC_SHA",
					"TLS_EMPTY_RENEGOTIATION_INFO_SCSV" };
		}
		List<String> l = new ArrayList<String>();
		for ( String cipherSuite: cipherSuites ) {
			if ( Arrays.binarySearch(availableCipherSuites, cipherSuite) >= 0 ) {
				l.add(cipherSuite);
			}
		}
		//In the context of security, renegotiation in TLS/SSL protocols is the process by which the client and server repeat their authentication. It initiates the SSL Handshake protocol.
		l.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
		return l.toArray(new String[l.size()]);
	}

}
