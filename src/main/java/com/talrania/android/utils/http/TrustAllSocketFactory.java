package com.talrania.android.utils.http;


import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSLSocketFactory that validates X.509 certificates with the passed TrustManagers, or the platform's default TrustManagers if none are passed.
 * It uses a SSLContext internally and applies the TlsConfig.getEnabledProtocols settings.
 *
 */
public class TrustAllSocketFactory extends ConfigurableSocketFactory {

    public TrustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        //use the platform's default TrustManagers
        this(null, null, null);
    }

    public TrustAllSocketFactory(String alias) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        this(KeyChainManager.createKeyManagerFactory(alias).getKeyManagers(),
              //use the platform's default TrustManagers
              null,
              null);
    }

	public TrustAllSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
        //null trustManagers select the platform's default TrustManagers
		super(keyManagers, trustManagers, random);
	}

	/**
	 * @return the SSLSocketFactory, or the result of ConfigurableSocketFactory.createFactory in case of a failure
	 */
	public static SSLSocketFactory createSocketFactory(String alias) {
	    SSLSocketFactory socketFactory = null;
	    GeneralSecurityException e1 = null;
	    try {
	        socketFactory = new TrustAllSocketFactory(alias);
	    } catch (GeneralSecurityException e) {
	        e1 = e;
	    }

	    if ( e1 != null ) {
	        socketFactory = ConfigurableSocketFactory.createFactory(alias);
	    }

	    return socketFactory;
	}
}
