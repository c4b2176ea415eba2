package com.evnetia.util;

import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;

import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads named certificate stores (the trust store and the certificate list) for the certificate
 * validator. Subclasses fetch a store's data; each store is loaded once and then kept.
 */
public abstract class CertificateWithAlias {

    private String trustStoreName = null;
    private String certStoreName = null;
    private final Map<String, Set<X509Certificate>> stores = new HashMap<String, Set<X509Certificate>>();

    public void setTrustStoreName(String name) {
        trustStoreName = name;
    }

    public void setCertStoreName(String name) {
        certStoreName = name;
    }

    public String getTrustStoreName() {
        return trustStoreName;
    }

    public String getCertStoreName() {
        return certStoreName;
    }

    /**
     * The certificates of the named store, loaded on first use. A failed load is not kept, so the
     * next call tries again.
     */
    public synchronized Set<X509Certificate> getCertificates(String storeName) throws FscRequestException {
        Set<X509Certificate> certs = stores.get(storeName);
        if (certs == null) {
            certs = Collections.unmodifiableSet(loadCertificates(storeName));
            stores.put(storeName, certs);
        }
        return certs;
    }

    /**
     * Fetches the certificates of one store.
     */
    protected abstract Set<X509Certificate> loadCertificates(String storeType) throws FscRequestException;

    /**
     * Reads all certificates, DER or PEM, from the stream.
     */
    protected Set<X509Certificate> parseCertificates(InputStream in) throws FscRequestException {
        final Set<X509Certificate> certs = new LinkedHashSet<X509Certificate>();
        try {
            final Collection<? extends java.security.cert.Certificate> parsed = CertificateFactory.getInstance("X.509").generateCertificates(in);
            for (java.security.cert.Certificate cert : parsed) {
                certs.add(new X509Certificate(cert.getEncoded()));
            }
        } catch (CertificateException e) {
            throw new FscRequestException(e.getMessage());
        }
        return certs;
    }
}
