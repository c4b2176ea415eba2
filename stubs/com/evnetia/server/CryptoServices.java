/*
 * Stand-in for the document server the app talks to: its crypto web services as
 * cryptoservice.protocol's requests call them, written from the client's requests and parsers.
 * The crypt configuration names this server as key server; authorization tokens are issued per
 * operation (X-SEC-AUTHZTOKEN); "rest/json" answers generateWrappedKey, decrypt, sign and getKey
 * envelopes with real RSA keys. A generated key's private part travels as a wrapped key (AES-GCM
 * under the server's master key); the integrity key signs and certifies. Room keys put by the
 * client are kept per room. Content stored into a secure room is sealed (seal): signed by the
 * integrity key and enveloped for the room's certificate; the integrity certificate is the key
 * server's trust store (its CA), the rooms' certificates its certificate store. Key material lives
 * in .standin/crypt.
 */
package com.evnetia.server;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CryptoServices {
    /** Bouncy Castle, asked by name: Robolectric puts its own provider first in the JVM-wide list. */
    static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // authz token -> operation
    private final byte[] master;
    private final PrivateKey integrityKey;
    private final X509Certificate integrityCert;

    public CryptoServices(File metaDir) throws IOException {
        dir = new File(metaDir, "crypt");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try {
            File masterFile = new File(dir, "master.key");
            if (!masterFile.exists()) {
                byte[] m = new byte[32];
                random.nextBytes(m);
                Files.write(masterFile.toPath(), m);
            }
            master = Files.readAllBytes(masterFile.toPath());
            File keyFile = new File(dir, "integrity.key"), certFile = new File(dir, "integrity.crt");
            if (!keyFile.exists()) {
                KeyPair kp = newKeyPair();
                X509Certificate cert = certify("CN=document server stand-in integrity", kp, kp.getPrivate(),
                        new X500Name("CN=document server stand-in integrity"));
                Files.write(keyFile.toPath(), kp.getPrivate().getEncoded());
                Files.write(certFile.toPath(), cert.getEncoded());
            }
            integrityKey = KeyFactory.getInstance("RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            integrityCert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(Files.newInputStream(certFile.toPath()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
        g.initialize(2048, random);
        return g.generateKeyPair();
    }

    private X509Certificate certify(String subject, KeyPair subjectKeys, PrivateKey issuerKey, X500Name issuer)
            throws GeneralSecurityException {
        try {
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random).abs(),
                    new Date(now - 60_000L), new Date(now + 5L * 365 * 24 * 3600_000L), new X500Name(subject), subjectKeys.getPublic());
            JcaX509ExtensionUtils ids = new JcaX509ExtensionUtils(); // key identifiers, as a CA writes them: the path is chained through them
            b.addExtension(Extension.subjectKeyIdentifier, false, ids.createSubjectKeyIdentifier(subjectKeys.getPublic()));
            b.addExtension(Extension.authorityKeyIdentifier, false, ids.createAuthorityKeyIdentifier(
                    issuerKey == subjectKeys.getPrivate() ? subjectKeys.getPublic() : integrityCert.getPublicKey()));
            return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(issuerKey)));
        } catch (Exception e) {
            throw new GeneralSecurityException("Cannot make certificate for " + subject, e);
        }
    }

    static String pem(X509Certificate cert) throws GeneralSecurityException {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    private byte[] wrap(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", BC);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(master, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = c.doFinal(plain);
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    private byte[] unwrap(byte[] wrapped) throws GeneralSecurityException {
        if (wrapped.length < 13) {
            throw new GeneralSecurityException("Too short");
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding", BC);
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(master, "AES"), new GCMParameterSpec(128, wrapped, 0, 12));
        return c.doFinal(wrapped, 12, wrapped.length - 12);
    }

    // ----- FSC side: configuration, authorization tokens, room certificates and keys -----

    /** GET config: the key servers (this server's rest/json), as FscConfiguration reads it. */
    public JSONObject configuration(String keyServerUrl) throws JSONException {
        return withConfiguration(new JSONObject(), keyServerUrl);
    }

    /** The configuration's fields in an answer of the FSC side (key, certificate list), where the client reads them too. */
    public JSONObject withConfiguration(JSONObject answer, String keyServerUrl) throws JSONException {
        return answer.put("keyserver", new JSONArray().put(keyServerUrl)).put("group", GROUP).put("certauth", false);
    }

    /** The signer group of this server's integrity key. */
    static final String GROUP = "standin";

    /** POST {keyserver, operation}: a one-time token for that operation. */
    public JSONObject authzToken(String body) throws JSONException {
        JSONObject req = new JSONObject(body != null && !body.isEmpty() ? body : "{}");
        String operation = req.optString("operation", "");
        if (operation.isEmpty()) {
            return WebServices.error("nooperation", "No operation given");
        }
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
        tokens.put(token, operation);
        return new JSONObject().put("authztoken", token);
    }

    /** The certificates a room's key is wrapped for: the room certificate (if made) and the integrity one. */
    public JSONObject certList(String room) throws IOException, JSONException, GeneralSecurityException {
        JSONArray certs = new JSONArray();
        File roomCert = new File(dir, "room-" + safe(room) + ".crt");
        if (roomCert.exists()) {
            certs.put(new String(Files.readAllBytes(roomCert.toPath()), StandardCharsets.US_ASCII));
        }
        certs.put(pem(integrityCert));
        return new JSONObject().put("room", room).put("seqnr", String.valueOf(seqNr(room))).put("certificates", certs);
    }

    /** The integrity certificates of a signer group: this server's for its own group, none for another. */
    public JSONObject integrity(String check) throws JSONException, GeneralSecurityException {
        JSONArray certs = new JSONArray();
        if (GROUP.equals(check)) {
            certs.put(pem(integrityCert));
        }
        return new JSONObject().put("integrity", certs);
    }

    /** The key server's trust store: its CA (the integrity certificate, which certifies the rooms' certificates), PEM. */
    public String trustStore() throws GeneralSecurityException {
        return pem(integrityCert);
    }

    /** The key server's certificate store: the rooms' certificates, PEM. */
    public String certStore() throws IOException {
        StringBuilder b = new StringBuilder();
        File[] rooms = dir.listFiles((d, name) -> name.startsWith("room-") && name.endsWith(".crt"));
        for (File f : rooms != null ? rooms : new File[0]) {
            b.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII));
        }
        return b.toString();
    }

    /**
     * The server's own encryption of content stored into a secure room: signed by its integrity key
     * (signer group attribute 1.3.6.1.4.1.17100.2.1) and enveloped (AES-256-CBC) for the room's
     * certificate, whose key the server makes when the room first needs one.
     */
    public synchronized byte[] seal(String room, byte[] plain) throws IOException {
        try {
            File certFile = new File(dir, "room-" + safe(room) + ".crt"), keyFile = new File(dir, "room-" + safe(room) + ".wrapped");
            if (!certFile.exists() || !keyFile.exists()) {
                KeyPair kp = newKeyPair();
                X509Certificate cert = certify("CN=" + room, kp, integrityKey, new X500Name(integrityCert.getSubjectX500Principal().getName()));
                Files.write(keyFile.toPath(), Base64.getEncoder().encodeToString(wrap(kp.getPrivate().getEncoded())).getBytes(StandardCharsets.UTF_8));
                Files.write(certFile.toPath(), pem(cert).getBytes(StandardCharsets.US_ASCII));
            }
            X509Certificate roomCert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(Files.newInputStream(certFile.toPath()));
            CMSSignedDataGenerator signer = new CMSSignedDataGenerator();
            AttributeTable group = new AttributeTable(new org.bouncycastle.asn1.cms.Attribute(
                    new ASN1ObjectIdentifier("1.3.6.1.4.1.17100.2.1"), new DERSet(new DERPrintableString(GROUP))));
            signer.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(group))
                    .build(new JcaContentSignerBuilder("SHA512withRSA").setProvider(BC).build(integrityKey), integrityCert));
            signer.addCertificate(new JcaX509CertificateHolder(integrityCert));
            byte[] signed = signer.generate(new CMSProcessableByteArray(plain), true).getEncoded();
            CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
            envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(roomCert).setProvider(BC));
            return envelope.generate(new CMSProcessableByteArray(signed),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(BC).build()).getEncoded();
        } catch (GeneralSecurityException | CMSException | OperatorCreationException e) {
            throw new IOException("Cannot seal content for room " + room, e);
        }
    }

    /** The room whose certificate has this serial number (a document's recipient), or null. */
    private String roomOfSerial(String serial) throws IOException, GeneralSecurityException {
        File[] rooms = dir.listFiles((d, name) -> name.startsWith("room-") && name.endsWith(".crt"));
        for (File f : rooms != null ? rooms : new File[0]) {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(Files.newInputStream(f.toPath()));
            if (c.getSerialNumber().equals(new BigInteger(serial, 16))) { // the client sends the serial's bytes in hex
                String name = f.getName();
                return new String(Base64.getUrlDecoder().decode(name.substring(5, name.length() - 4)), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private int seqNr(String room) throws IOException {
        File f = new File(dir, "room-" + safe(room) + ".seqnr");
        return f.exists() ? Integer.parseInt(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim()) : 1;
    }

    private static String safe(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
    }

    /** POST {seqnr, key}: stores the room's wrapped key if seqnr is the current one; the next seqnr follows. */
    public synchronized JSONObject putKey(String room, String body) throws IOException, JSONException {
        JSONObject req = new JSONObject(body != null && !body.isEmpty() ? body : "{}");
        int seq = seqNr(room);
        if (!String.valueOf(seq).equals(req.optString("seqnr", null)) || req.optString("key", "").isEmpty()) {
            return WebServices.error("seqnr", "Key list changed, current sequence number is " + seq);
        }
        Files.write(new File(dir, "room-" + safe(room) + ".wrapped").toPath(), req.getString("key").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "room-" + safe(room) + ".seqnr").toPath(), String.valueOf(seq + 1).getBytes(StandardCharsets.US_ASCII));
        return new JSONObject().put("room", room).put("seqnr", String.valueOf(seq + 1));
    }

    /**
     * POST {id: {issuer, serial}}: the key of the room of that certificate (else of the named room) to
     * decrypt with, its wrapped private key as data; GET (no key named): the room's encryption key, its
     * certificate with, as data, the room's information signed by the integrity key, naming the
     * certificate that certifies the room's (base64 DER both). Else the "no key" error id the client checks for.
     */
    public JSONObject getKey(String room, String body) throws IOException, JSONException, GeneralSecurityException {
        JSONObject id = new JSONObject(body != null && !body.isEmpty() ? body : "{}").optJSONObject("id");
        String ofSerial = id != null && !id.optString("serial", "").isEmpty() ? roomOfSerial(id.optString("serial")) : null;
        room = ofSerial != null ? ofSerial : room;
        File f = new File(dir, "room-" + safe(room) + ".wrapped"), cert = new File(dir, "room-" + safe(room) + ".crt");
        if (!f.exists() || id == null && !cert.exists()) {
            return new JSONObject().put("errorid", "COO.1.1001.1.422645").put("errortext", "No key stored for room " + room);
        }
        X509Certificate c = cert.exists() ? (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(Files.newInputStream(cert.toPath())) : integrityCert;
        return new JSONObject().put("room", room).put("certificate", Base64.getEncoder().encodeToString(c.getEncoded()))
                .put("data", id != null ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : roomInfo(room));
    }

    /** The room's information, signed by the integrity key (CMS signed data, base64): the room and the certificate that certifies its key. */
    private String roomInfo(String room) throws IOException, JSONException, GeneralSecurityException {
        try {
            CMSSignedDataGenerator signer = new CMSSignedDataGenerator();
            signer.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .build(new JcaContentSignerBuilder("SHA512withRSA").setProvider(BC).build(integrityKey), integrityCert));
            String info = new JSONObject().put("room", room)
                    .put("encodedInnerSigningCertificate", Base64.getEncoder().encodeToString(integrityCert.getEncoded())).toString();
            return Base64.getEncoder().encodeToString(signer.generate(new CMSProcessableByteArray(info.getBytes(StandardCharsets.UTF_8)), true).getEncoded());
        } catch (CMSException | OperatorCreationException e) {
            throw new GeneralSecurityException("Cannot sign the information of room " + room, e);
        }
    }

    // ----- key server: rest/json envelopes -----

    private static JSONObject status(int code) throws JSONException {
        return new JSONObject().put("payload", new JSONObject().put("type", "status").put("code", code));
    }

    private static JSONObject response(String type, JSONObject payload) throws JSONException {
        return new JSONObject().put("header", new JSONObject().put("type", "standardSkyTrustHeader").put("protocolVersion", "2.0"))
                .put("payload", payload.put("type", type));
    }

    public JSONObject restJson(String authzToken, String body) throws JSONException {
        JSONObject payload;
        try {
            payload = new JSONObject(body).getJSONObject("payload");
        } catch (JSONException | NullPointerException e) {
            return status(601);
        }
        String type = payload.optString("type", "");
        if (authzToken == null || !type.equals(tokens.remove(authzToken))) {
            return status(609);
        }
        try {
            switch (type) {
                case "generateWrappedKeyRequest": {
                    JSONArray keys = payload.optJSONArray("encryptionKeys");
                    for (int i = 0; keys != null && i < keys.length(); i++) { // the certificates must be readable
                        String enc = keys.getJSONObject(i).optString("encodedCertificate", "");
                        try {
                            CertificateFactory.getInstance("X.509", BC).generateCertificate(new java.io.ByteArrayInputStream(
                                    enc.startsWith("-----") ? enc.getBytes(StandardCharsets.US_ASCII) : Base64.getMimeDecoder().decode(enc)));
                        } catch (GeneralSecurityException | IllegalArgumentException e) {
                            return status(603);
                        }
                    }
                    String subject = payload.optString("certificateSubject", "CN=key");
                    KeyPair kp = newKeyPair();
                    X509Certificate cert = certify(subject, kp, integrityKey, new X500Name(integrityCert.getSubjectX500Principal().getName()));
                    if (subject.startsWith("CN=")) { // the room's certificate joins its certificate list
                        Files.write(new File(dir, "room-" + safe(subject.substring(3)) + ".crt").toPath(),
                                pem(cert).getBytes(StandardCharsets.US_ASCII));
                    }
                    return response("generateWrappedKeyResponse", new JSONObject()
                            .put("encodedWrappedKey", Base64.getEncoder().encodeToString(wrap(kp.getPrivate().getEncoded())))
                            .put("encodedX509Certificate", Base64.getEncoder().encodeToString(cert.getEncoded())));
                }
                case "decryptRequest": {
                    if (!"RSAES-PKCS1-v1_5".equals(payload.optString("algorithm"))) {
                        return status(608);
                    }
                    PrivateKey key;
                    try {
                        key = KeyFactory.getInstance("RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(unwrap(Base64.getMimeDecoder().decode(
                                payload.getJSONObject("decryptionKey").getString("encodedWrappedKey")))));
                    } catch (GeneralSecurityException | IllegalArgumentException e) {
                        return status(605);
                    }
                    Object data = payload.opt("encryptedData");
                    JSONArray in = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(String.valueOf(data));
                    JSONArray out = new JSONArray();
                    for (int i = 0; i < in.length(); i++) {
                        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
                        c.init(Cipher.DECRYPT_MODE, key);
                        out.put(Base64.getEncoder().encodeToString(c.doFinal(Base64.getMimeDecoder().decode(in.getString(i)))));
                    }
                    return response("decryptResponse", new JSONObject().put("plainData", out));
                }
                case "signRequest": {
                    if (!"RSASSA-PKCS1-v1_5-SHA-512".equals(payload.optString("algorithm"))) {
                        return status(608);
                    }
                    if (!"integrity".equals(payload.getJSONObject("signatureKey").optString("id"))) {
                        return status(607);
                    }
                    JSONArray hashes = payload.getJSONArray("hashesToBeSigned"), signed = new JSONArray();
                    for (int i = 0; i < hashes.length(); i++) {
                        byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512),
                                Base64.getMimeDecoder().decode(hashes.getString(i))).getEncoded();
                        Signature s = Signature.getInstance("NONEwithRSA", BC);
                        s.initSign(integrityKey);
                        s.update(digestInfo);
                        signed.put(Base64.getEncoder().encodeToString(s.sign()));
                    }
                    return response("signResponse", new JSONObject().put("signedHashes", signed));
                }
                case "getKeyRequest": {
                    JSONObject key = payload.getJSONObject("key");
                    if (!"integrity".equals(key.optString("id"))) {
                        return status(607);
                    }
                    String subId = key.optString("subId", ""); // none named: the current one, its certificate's serial
                    return response("getKeyResponse", new JSONObject().put("key", new JSONObject().put("type", "handle").put("id", "integrity")
                            .put("subId", subId.isEmpty() ? integrityCert.getSerialNumber().toString(16) : subId)
                            .put("encodedCertificate", Base64.getEncoder().encodeToString(integrityCert.getEncoded()))));
                }
                default:
                    return status(601);
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return status(604);
        }
    }
}
