package com.talrania.android.utils.http;

import android.security.KeyChain;
import android.security.KeyChainException;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.logging.Log2;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;

public abstract class KeyChainManager {

	private static final Log2 LOG = Log2.getLogger(KeyChainManager.class);

	protected static BaseApplication getApp() {
		return BaseApplication.getInstance();
	}

	/**
	 * Load KeyStore from  KeyChain for the provided alias and password.
	 *
	 * @param alias the KeyChain alias
	 * @param password the password used for loading the KeyStore, e.g. "".
	 * @return the KeyStore, or null in case the alias is null
	 */
	public static KeyStore loadKeyStore(final String alias, final String password) {
		KeyStore keyStore = null;
		if ( alias != null ) {
			try {
				keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(null);
				final PrivateKey prvKey = getApp().loadPrivateKey(alias);
				final X509Certificate[] chain = KeyChain.getCertificateChain(getApp(), alias);
				//the log configuration is initialized after the PrivateKey has been retrieved
				Log2.initConfig(getApp());
				if ( prvKey != null ) {
					keyStore.setKeyEntry(alias, prvKey, password.toCharArray(), chain);
				}
			}
			catch (KeyChainException | InterruptedException | KeyStoreException | NoSuchAlgorithmException | CertificateException | StackOverflowError | IOException e) {
				if ( e instanceof InterruptedException ) {
					Thread.currentThread().interrupt();
				}
				LOG.error("Failed to load key store for alias " + alias, e);
			}
		}
		return keyStore;
	}

	/**
	 * Create KeyManagerFactory from KeyChain.
	 *
	 * @param alias KeyChain alias
	 * @return KeyManagerFactory created from KeyChain credentials.
	 */
	public static KeyManagerFactory createKeyManagerFactory(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		final KeyStore keyStore = loadKeyStore(alias, "");
		KeyManagerFactory factory = null;
		try {
			factory = KeyManagerFactory.getInstance("SunX509");
		}
		catch (NoSuchAlgorithmException e) {
			//fall back in case SunX509 is not available
			factory = KeyManagerFactory.getInstance("X509");
		}
		factory.init(keyStore, "".toCharArray());
		return factory;
	}
}
