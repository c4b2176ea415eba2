/*
 * Starts a DocumentServer on a free local port for each test and drives its key server the way the
 * client does. call() first fetches an authorization token for the named operation from room1's
 * authztoken endpoint, then posts a header-and-payload envelope with that token to
 * /keyserver/rest/json. Replies go through the client's own response parsers, and certificates,
 * decryptions and signatures are checked locally with the Bouncy Castle provider. post() sends the
 * server's basic credentials and requires HTTP 200, so refusals arrive as status messages inside
 * the JSON.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnetia.server.DocumentServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The crypto service of the document server stand-in on 127.0.0.1 as the client's requests call
 * it (authorization token per operation, "rest/json" envelopes), read with the client's own
 * response parsers (GenerateWrappedKeyResponse, WrappedKeyResponse, SignatureResult,
 * ResponseEnvelope).
 */
public class DocumentServerStandInCryptoTest {
    /** Asked by name: after a Robolectric test, Robolectric's provider is first in the JVM-wide list. */
    private static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    /**
     * Gives each test a fresh directory for the server's documents, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private String host;

    @Before
    public void start() throws Exception {
        // The user and password given here are the ones post() sends as basic authentication.
        server = new DocumentServer(tmp.newFolder("docs"), "docs", "user", "secret");
        // start(0) lets the server pick any free port and returns it, so parallel or repeated runs
        // do not collide.
        host = "http://127.0.0.1:" + server.start(0);
    }

    @After
    public void stop() {
        // Runs after every test, so each test gets its own server and port.
        server.stop();
    }

    /**
     * One client shared by all requests and tests, so its connection pool is reused.
     */
    private static final okhttp3.OkHttpClient CLIENT = new okhttp3.OkHttpClient();

    /**
     * Basic authentication is always sent. The token header is only added when a token is given,
     * which lets a test send a request with a made-up token.
     */
    private static JSONObject post(String url, String token, JSONObject body) throws Exception {
        okhttp3.Request.Builder rb = new okhttp3.Request.Builder().url(url)
                .header("Authorization", okhttp3.Credentials.basic("user", "secret"))
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body.toString()));
        if (token != null) {
            rb.header("X-SEC-AUTHZTOKEN", token);
        }
        // try-with-resources closes the response after the body is read, which frees the
        // connection for the next call.
        try (okhttp3.Response r = CLIENT.newCall(rb.build()).execute()) {
            assertEquals(200, r.code());
            return new JSONObject(r.body().string());
        }
    }

    /** What FscGetAuthZTokenRequest and AuthorizedRequest do before each key server call. */
    private JSONObject call(RequestType op, JSONObject payload) throws Exception {
        return call(host, op, payload);
    }

    /**
     * Two requests per operation: the token request names the key server URL and the operation,
     * and the envelope's payload gets the same operation name as its type. put changes the
     * caller's payload object in place.
     */
    private static JSONObject call(String host, RequestType op, JSONObject payload) throws Exception {
        String token = post(host + "/ws/crypt/room1/authztoken", null,
                new JSONObject().put("keyserver", host + "/keyserver/").put("operation", RequestType.getRequestName(op)))
                .getString("authztoken");
        JSONObject request = new JSONObject().put("header", new JSONObject().put("type", "standardSkyTrustHeader"))
                .put("payload", payload.put("type", RequestType.getRequestName(op)));
        return post(host + "/keyserver/rest/json", token, request);
    }

    @Test
    public void generatedRoomKeyDecryptsWhatItsCertificateEncrypted() throws Exception {
        // Asks for a new key for room1 with an empty key type and no encryption keys. The reply
        // carries a Base64 certificate and the wrapped private key that the decrypt call below
        // hands back to the server.
        GenerateWrappedKeyResponse generated = GenerateWrappedKeyResponse.parse(call(RequestType.OpGenerateWrappedKey, new JSONObject()
                .put("keyType", "").put("certificateSubject", "CN=room1").put("encryptionKeys", new JSONArray())),
                RequestType.OpGenerateWrappedKey);
        // Bouncy Castle is named explicitly, as the field's comment explains.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(generated.getCertificate())));
        assertEquals("CN=room1", cert.getSubjectX500Principal().getName());

        byte[] secret = "document key".getBytes(StandardCharsets.UTF_8);
        // Encrypts locally with the certificate's public key. The server can only return the same
        // bytes if the wrapped key it generated is the matching private key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        WrappedKeyResponse decrypted = WrappedKeyResponse.parse(call(RequestType.OpDecrypt, new JSONObject()
                .put("decryptionKey", new JSONObject().put("type", "wrappedKey").put("encodedWrappedKey", generated.getWrappedKey()))
                .put("algorithm", "RSAES-PKCS1-v1_5")
                .put("encryptedData", new JSONArray().put(Base64.getEncoder().encodeToString(rsa.doFinal(secret))))),
                RequestType.OpDecrypt);
        // The decrypt reply's wrapped-key field holds the recovered plaintext in Base64.
        assertArrayEquals(secret, Base64.getDecoder().decode(decrypted.getWrappedKey()));

        // the room certificate is now in the room's certificate list
        JSONObject list = new JSONObject(CLIENT.newCall(new okhttp3.Request.Builder().url(host + "/ws/crypt/room1/certlist")
                .header("Authorization", okhttp3.Credentials.basic("user", "secret")).build()).execute().body().string());
        // A plain GET with basic authentication and no token; the room's certificate list must
        // hold two entries.
        assertEquals(2, list.getJSONArray("certificates").length());
    }

    /** A room's certificate as CertificateValidator checks it for the app: under the key server's trust store and certificate store. */
    @Test
    public void roomCertificateIsTrustedUnderTheKeyServersTrustStoreAndAForeignOrExpiredOneIsNot() throws Exception {
        // A second server with its own folder and port gives a room certificate issued under a
        // different CA.
        DocumentServer other = new DocumentServer(tmp.newFolder("other"), "docs", "user", "secret"); // another server's CA
        iaik.x509.X509Certificate room = roomCertificate(host), foreign = roomCertificate("http://127.0.0.1:" + other.start(0));
        // Only the foreign certificate is needed, so that server is stopped at once.
        other.stop();
        com.evnetia.android.binding.CertificateValidator validator = new com.evnetia.android.binding.CertificateValidator();
        // The validator's stores are loaded over HTTP from /keyserver/truststore and
        // /keyserver/certstore of the first server, so only that server's chain can make a
        // certificate trusted.
        validator.setTrustStoreLoader(new com.evnetia.util.CertificateWithAlias() {
            {
                setTrustStoreName("truststore");
                setCertStoreName("certstore");
            }

            @Override
            protected java.util.Set<iaik.x509.X509Certificate> loadCertificates(String store) throws FscRequestException {
                try (okhttp3.Response r = CLIENT.newCall(new okhttp3.Request.Builder().url(host + "/keyserver/" + store).build()).execute()) {
                    return parseCertificates(r.body().byteStream());
                } catch (java.io.IOException e) {
                    // loadCertificates may only throw FscRequestException, so I/O failures are
                    // rethrown as one with the same message.
                    throw new FscRequestException(e.getMessage());
                }
            }
        });
        // Revocation is not checked, so the outcome depends only on the chain and the validity
        // dates.
        validator.setCheckRevocation(false);
        // expired lies one day after notAfter: 24 × 3,600,000 ms = 86,400,000 ms.
        java.util.Date now = new java.util.Date(), expired = new java.util.Date(room.getNotAfter().getTime() + 24 * 3600_000L);
        assertEquals(com.evnetia.android.binding.CertificateValidator.ValidationResult.TRUSTED, validator.validate(now, room, null, false, null));
        assertEquals(com.evnetia.android.binding.CertificateValidator.ValidationResult.UNTRUSTED, validator.validate(now, foreign, null, false, null));
        // Same certificate as the trusted case; only the later date makes it untrusted.
        assertEquals(com.evnetia.android.binding.CertificateValidator.ValidationResult.UNTRUSTED, validator.validate(expired, room, null, false, null));
    }

    /**
     * Static and given the host, so it can fetch a certificate from either server.
     */
    private static iaik.x509.X509Certificate roomCertificate(String host) throws Exception {
        return new iaik.x509.X509Certificate(Base64.getDecoder().decode(GenerateWrappedKeyResponse.parse(call(host, RequestType.OpGenerateWrappedKey,
                new JSONObject().put("keyType", "").put("certificateSubject", "CN=room1").put("encryptionKeys", new JSONArray())),
                RequestType.OpGenerateWrappedKey).getCertificate()));
    }

    @Test
    public void signedHashVerifiesWithTheIntegrityCertificate() throws Exception {
        // Fetches the key with handle id "integrity" as a certificate; the reply's payload holds
        // it under key.encodedCertificate.
        JSONObject key = ResponseEnvelope.parse(call(RequestType.OpGetKey, new JSONObject()
                .put("key", new JSONObject().put("type", "handle").put("id", "integrity").put("subId", ""))
                .put("representation", "certificate")), RequestType.OpGetKey).getPayload().getJSONObject("key");
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(key.getString("encodedCertificate"))));

        byte[] data = "signed document".getBytes(StandardCharsets.UTF_8);
        // Only the SHA-512 digest is sent, so the server signs the hash and never sees the data.
        byte[] hash = MessageDigest.getInstance("SHA-512", BC).digest(data);
        SignatureResult signed = SignatureResult.fromResponse(call(RequestType.OpSign, new JSONObject()
                .put("signatureKey", new JSONObject().put("type", "handle").put("id", "integrity").put("subId", ""))
                .put("algorithm", "RSASSA-PKCS1-v1_5-SHA-512")
                .put("hashesToBeSigned", new JSONArray().put(Base64.getEncoder().encodeToString(hash)))), RequestType.OpSign);
        // SHA512withRSA hashes the raw data itself and checks a PKCS#1 v1.5 signature. It verifies
        // only if the server signed exactly the digest it was given with the certificate's private
        // key.
        Signature verify = Signature.getInstance("SHA512withRSA", BC);
        verify.initVerify(cert);
        verify.update(data);
        assertTrue(verify.verify(signed.getSignature()));
    }

    @Test
    public void refusedRequestsComeBackAsStatusCodes() throws Exception {
        // One request reused twice. First it goes out with a token the server never issued. Then
        // call() sends its payload with a real token, but the wrapped key "AAAA" is still
        // rejected.
        JSONObject request = new JSONObject().put("payload", new JSONObject().put("type", "decryptRequest")
                .put("algorithm", "RSAES-PKCS1-v1_5").put("decryptionKey", new JSONObject().put("encodedWrappedKey", "AAAA")));
        // post() bypasses the token fetch, so the server sees an unknown token and answers 609.
        expect("609 Auth Failed", post(host + "/keyserver/rest/json", "no-such-token", request), RequestType.OpDecrypt);
        expect("605 Invalid Wrapped Key", call(RequestType.OpDecrypt, request.getJSONObject("payload")), RequestType.OpDecrypt);
        // An unknown handle id yields 607.
        expect("607 Key Not Found", call(RequestType.OpGetKey, new JSONObject()
                .put("key", new JSONObject().put("type", "handle").put("id", "unknown"))), RequestType.OpGetKey);
    }

    /**
     * Passes only when ResponseEnvelope.parse throws FscRequestException with exactly the given
     * message. A parse that returns normally fails the test.
     */
    private static void expect(String message, JSONObject response, RequestType type) {
        try {
            ResponseEnvelope.parse(response, type);
            fail("expected " + message);
        } catch (FscRequestException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
