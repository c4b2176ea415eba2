/*
 * Checks client and server certificate chains in two steps. It first rejects a null or empty chain
 * or auth type, then hands the chain to the platform's default X509 trust manager. The default
 * manager is looked up again on every check, and getAcceptedIssuers always returns an empty array.
 */
package com.talrania.android.utils.net;

import com.talrania.android.utils.logging.Log2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager
{
    private static final Log2 LOG = Log2.getLogger(TrustAllManager.class);

    public TrustAllManager()
    {}

    /**
     * Certificates are verified by the platform's default trust manager.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system default trust store.
            factory.init((KeyStore)null);
            // The first X509TrustManager returned is used. Setup failures are rethrown as
            // CertificateException, and finding none also throws.
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager)manager;
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    private static boolean hasNothingToCheck(X509Certificate[] chain, String authType)
    {
        // True for a null or zero-length chain, or a null or empty auth type.
        return chain == null || chain.length == 0 || authType == null || authType.isEmpty();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (hasNothingToCheck(chain, authType))
        {
            throw new CertificateException("Empty certificate chain or auth type");
        }
        // Throws CertificateException when the default manager rejects the chain. Returning
        // normally means it was accepted.
        getDefaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        if (hasNothingToCheck(chain, authType))
        {
            throw new CertificateException("Empty certificate chain or auth type");
        }
        getDefaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // No issuers are advertised here, whatever the default manager accepts.
        return new X509Certificate[0];
    }
}
