package com.talrania.android.utils.http;

import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.logging.Log2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Protocols: TLS1.3, TLS1.2, TLS1.1 and TLS1.0 are enabled if supported;
 * Cipher Suites: The TLS/SSL cipher suites which correspond to TLS/SSL protocols are enabled;
 * TlsConfig.getEnabledProtocols and TlsConfig.getEnabledCipherSuites are used for configuring the SSLSocket instances.
 */
public class ConfigurableSocketFactory extends SSLSocketFactory {

	protected static final Log2 LOG = Log2.getLogger(ConfigurableSocketFactory.class);

	private SSLSocketFactory delegate;

	private String[] protocols;
	private String[] cipherSuites;

    public ConfigurableSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        this(null, null, null);
    }

    public ConfigurableSocketFactory(String alias) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        this(KeyChainManager.createKeyManagerFactory(alias).getKeyManagers(), null, null);
    }

	public ConfigurableSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {

		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, trustManagers, random);

		delegate = sslContext.getSocketFactory();
		protocols = TlsConfig.getEnabledProtocols(sslContext);
		cipherSuites = TlsConfig.getEnabledCipherSuites(sslContext);

	}

	protected static void applyConfig(SSLSocket socket, String[] protocols, String[] cipherSuites) {
		if ( socket != null ) {
			socket.setEnabledProtocols(protocols);
			socket.setEnabledCipherSuites(cipherSuites);
		}
	}

	/**
	 * @return ConfigurableSocketFactory in case factory could be created, else a plain TLS socket factory or the system default socket factory.
	 */
	public static SSLSocketFactory createFactory(String alias) {
		SSLSocketFactory socketFactory = null;
		GeneralSecurityException e1 = null;
		try {
			//try standard configuration
			socketFactory = new ConfigurableSocketFactory(alias);
		} catch (GeneralSecurityException e) {
			e1 = e;
		}

		if ( e1 != null ) {
			//try a plain TLS context without the protocol configuration
			try {
				final SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(KeyChainManager.createKeyManagerFactory(alias).getKeyManagers(), null, null);

				socketFactory = sslContext.getSocketFactory();
			}
			catch (GeneralSecurityException fallbackException) {
				//fall back to the system default below
			}
		}
		if ( socketFactory == null ) {
			socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		return socketFactory;
	}

	@Override
	public Socket createSocket() throws IOException {
		final SSLSocket socket = (SSLSocket) delegate.createSocket();
		applyConfig(socket, protocols, cipherSuites);
		return socket;
	}

	/**
	 * Create a socket. The given port is mapped via FileUtils.toHttpsPort.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		port = FileUtils.toHttpsPort(port);
		final SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
		applyConfig(socket, protocols, cipherSuites);
		return socket;
	}

	/**
	 * Create a socket. The given port is mapped via FileUtils.toHttpsPort.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		port = FileUtils.toHttpsPort(port);
		final SSLSocket socket = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
		applyConfig(socket, protocols, cipherSuites);
		return socket;
	}

	/**
	 * Create a socket. The given port is mapped via FileUtils.toHttpsPort.
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		port = FileUtils.toHttpsPort(port);
		final SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
		applyConfig(socket, protocols, cipherSuites);
		return socket;
	}

	/**
	 * Create a socket. The given port is mapped via FileUtils.toHttpsPort.
	 */
	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		port = FileUtils.toHttpsPort(port);
		final SSLSocket socket = (SSLSocket)delegate.createSocket(host, port, localHost, localPort);
		applyConfig(socket, protocols, cipherSuites);
		return socket;
	}

	/**
	 * Create a socket. The given port is mapped via FileUtils.toHttpsPort.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		port = FileUtils.toHttpsPort(port);
		final SSLSocket socket = (SSLSocket)delegate.createSocket(s, host, port, autoClose);
		applyConfig(socket, protocols, cipherSuites);
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return cipherSuites;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return cipherSuites;
	}
}
