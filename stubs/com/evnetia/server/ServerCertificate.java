/*
 * Part of the document server stand-in: the TLS context of its HTTPS port (and of its proxy, ConnectProxy). At each
 * start it makes a certificate (for a key pair made once a process) for 127.0.0.1 and localhost (or the host a proxy client asks for),
 * issued by the stand-in's CA: the PKCS#12 key store named by -Dstandin.ca
 * (password "standin"; the build makes target/standin-ca.p12 with keytool, see pom.xml). Clients trust that CA the way
 * a device trusts its server's, through the host's trust store (-Djavax.net.ssl.trustStore=target/standin-ca.p12
 * -Djavax.net.ssl.trustStorePassword=standin), never through app code. Without a CA file it makes a CA of its own,
 * which no client trusts. Bouncy Castle builds the certificates; the JDK's TLS (Conscrypt's where it is installed) serves them.
 */
package com.evnetia.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class ServerCertificate {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static KeyPair serverKeys; // made once per process; each start makes a new certificate for it

    private ServerCertificate() {
    }

    /** A TLS context serving a certificate made now for the given host names or addresses. */
    static SSLContext context(String... names) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        PrivateKey caKey;
        X509Certificate caCert;
        String caFile = System.getProperty("standin.ca");
        if (caFile != null && new File(caFile).isFile()) {
            KeyStore ca = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(caFile)) {
                ca.load(in, PASSWORD);
            }
            String alias = ca.aliases().nextElement();
            caKey = (PrivateKey) ca.getKey(alias, PASSWORD);
            caCert = (X509Certificate) ca.getCertificate(alias);
        } else {
            KeyPair caPair = generator.generateKeyPair();
            caKey = caPair.getPrivate();
            caCert = issue(new X500Name("CN=Document server stand-in CA"), caKey, "CN=Document server stand-in CA", caPair.getPublic(), null);
        }
        KeyPair pair;
        synchronized (ServerCertificate.class) {
            if (serverKeys == null) {
                serverKeys = generator.generateKeyPair();
            }
            pair = serverKeys;
        }
        X509Certificate cert = issue(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()), caKey,
                "CN=" + names[0], pair.getPublic(), names);
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), PASSWORD, new Certificate[] {cert, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        // under Robolectric Conscrypt is the first provider and the JDK's TLS can't start beside it: serve with Conscrypt there
        SSLContext context = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** A certificate for the names, or a CA's without them. */
    private static X509Certificate issue(X500Name issuer, PrivateKey issuerKey, String subject, PublicKey key, String[] names)
            throws IOException, GeneralSecurityException {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                new Date(now - 3600_000L), new Date(now + 30L * 24 * 3600_000L), new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(names == null));
        if (names != null) {
            GeneralName[] alt = new GeneralName[names.length];
            for (int i = 0; i < names.length; i++) {
                alt[i] = new GeneralName(names[i].matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName, names[i]);
            }
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(alt));
        }
        try {
            byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(new BouncyCastleProvider())
                    .build(issuerKey)).getEncoded();
            return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(der));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
