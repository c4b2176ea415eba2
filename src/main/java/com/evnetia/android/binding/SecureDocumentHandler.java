/*
 * Encrypts and signs documents into CMS enveloped and signed data for export, and reverses this
 * when a cached document is opened, getting keys, certificates, signatures and configuration from
 * remote key services. Each remote exchange goes through the Session's request dispatcher with
 * this handler as listener; onResult stores each response in a field by request type, and the
 * requesting method reads that field right after the send call returns. Decryption runs
 * decryptStream, decryptDocument, decryptEnvelopedStream, processSignedContent and
 * verifySignedData, recording progress in a DecryptResult that picks the error text. Export runs
 * exportFile, wrapWithEncryption, wrapWithSignature and copyStream, so content is signed first and
 * the signed data is then enveloped.
 */
package com.evnetia.android.binding;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import java.nio.charset.StandardCharsets;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.common.KeyChainAliasWaiter;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.cryptoservice.protocol.FscCertList;
import com.talrania.android.utils.cryptoservice.protocol.FscCertListIntegrity;
import com.talrania.android.utils.cryptoservice.protocol.FscConfiguration;
import com.talrania.android.utils.cryptoservice.protocol.FscGetKeyResult;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;
import com.talrania.android.utils.cryptoservice.protocol.GenerateWrappedKeyResponse;
import com.talrania.android.utils.cryptoservice.protocol.GetSignCertificateAndKeyResponse;
import com.talrania.android.utils.cryptoservice.protocol.SignatureResult;
import com.talrania.android.utils.cryptoservice.protocol.SigningProvider;
import com.talrania.android.utils.cryptoservice.protocol.WrappedKeyResponse;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.offline.OfflineStatus;
import com.evnetia.crypto.Fingerprints;

import com.evnetia.android.binding.CertificateValidator;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoOutputStream;
import iaik.cms.ContentInfoStream;
import iaik.cms.DigestedDataStream;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.EnvelopedDataOutputStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignedData;
import iaik.cms.SignedDataOutputStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.security.cipher.SecretKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CryptoService for the decrypt, export and block-signing entry points, and
 * ResultListener so that dispatcher responses come back through onResult. The response fields are
 * plain instance fields with no synchronization, so two operations overlapping on one instance
 * would read each other's responses.
 */
@SuppressWarnings({"SpellCheckingInspection", "FinalizeCalledExplicitly"})
public class SecureDocumentHandler implements CryptoService, ResultListener {
    private static final Log2 LOG = Log2.getLogger(SecureDocumentHandler.class);
    // Bytes read from telemetry at construction; each public operation passes them to
    // Telemetry.logBytes to get the trace id that links its begin and end log events.
    protected final byte[] keyBytes;

    // Algorithm names accepted by isCmsSupported; an entry whose encryption algorithm string
    // equals one of these exactly qualifies.
    private static final String[] supportedContentTypes = new String[]{
            "Cryptographic Message Syntax"
    };
    // Names accepted by isCmsEligible; both lists hold the same single entry, so the two checks
    // give the same answer for the same settings.
    private static final String[] cmsContentTypes = new String[]{
            "Cryptographic Message Syntax"
    };


    // Key-server configuration built by applyConfiguration from the JSON of get-key and cert-list
    // responses; the encrypt, decrypt and verify paths stop with a could-not-read-configuration
    // error while it is null or lists no key servers.
    protected FscConfiguration config;

    // Client certificate alias chosen by the user in applyConfiguration; createRequestHandler
    // prefers it over the alias stored in the session.
    private String                 selectedCertificate;
    // Document entry the handler works for; every request method sends nothing while it is null,
    // and decryptDocument returns null.
    private CmisEntry              settings                = null;
    // Certificate list from a cert-list response; fetchWrappedKey needs it non-null before it
    // sends it on to the key servers and stores the generated key.
    private FscCertList            certList                = null;
    // Integrity certificates for one signer group; verifySignedData sets it to null before each
    // group request so a list from an earlier signer cannot match.
    private FscCertListIntegrity   certListIntegrity       = null;
    // Get-key response; its data, certificate, room and plain key fields feed decryption,
    // encryption certificate lookup and the signed attributes.
    private FscGetKeyResult        sharedKey               = null;
    // Document key unwrapped by the key servers; decryptDocument clears it before asking so only
    // this document's answer counts.
    private WrappedKeyResponse     wrappedKey              = null;
    // Generated wrapped key with its certificate; storeWrappedKey uploads it and
    // resolveEncryptionKey uses its certificate.
    private GenerateWrappedKeyResponse wrappedKeyResponse  = null;
    // Signature returned for encryptBlock.
    private SignatureResult        signRequest             = null;
    // Signing certificate plus the two ids that encryptBlock sends with each signature request.
    private GetSignCertificateAndKeyResponse signCertificateAndKey = null;
    // Outcome of the last put-key request; fetchWrappedKey resets it to false before storing.
    private boolean                putKeyResult            = false;
    private final boolean          legacyMode              = false;
    // HTTP client shared by the requests sent to the key servers; created on demand by
    // createRequestHandler and shut down after each operation or when the configuration changes.
    private TelemetryHttpClient    activeRequest           = null;
    // Trust and certificate store loader, created once by getCertValidator.
    private TrustStoreLoader       certStores              = null;
    // Validator cached by getCertValidator with the loader attached and revocation checks turned
    // off.
    private CertificateValidator   certValidator           = null;

    // A null settings leaves the field null, which makes decryption produce nothing and the
    // request methods send nothing. Telemetry is initialised before readBytes because keyBytes is
    // taken from it.
    public SecureDocumentHandler(final CmisEntry settings, final long startTrace) {
        if (settings != null) {
            this.settings = settings;
        }
        Telemetry.ensureInitialized();
        keyBytes = Telemetry.readBytes(startTrace);
    }

    /** Open destination file for writing envelope-encrypted documents. */
    private FileOutputStream openSecureOutput(final File localFile) throws FileNotFoundException {
        // Read-write, create and truncate mean an existing file is emptied, not appended to; the
        // AutoCloseOutputStream releases the descriptor when the returned stream is closed.
        final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_WRITE |
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        return new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
    }

    // Sets up a decrypting stream from one of two key sources: a server-unwrapped symmetric key
    // takes priority, otherwise the RSA private key and certificate carried in the get-key result
    // are used to recover the content key from the recipient info. Certificate, algorithm, key and
    // CMS errors are captured and all reported with the same could-not-decrypt text, so callers
    // cannot tell them apart.
    private InputStream decryptEnvelopedStream(final EnvelopedDataStream inStr, final FscGetKeyResult keyInfo, final WrappedKeyResponse response) throws FscRequestException {
        CertificateException ce = null;
        NoSuchAlgorithmException ne = null;
        InvalidKeyException ve = null;
        CMSException se = null;
        InputStream dInStr = null;
        if (inStr == null) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotDecryptDocument);
            throw new FscRequestException(msg);
        }
        try {
            // Wrapped-key path: the base64 key bytes become a SecretKey for the algorithm named by
            // the content-encryption AlgorithmID, and the content cipher is set up directly
            // without touching the recipient infos.
            if (response != null && !StringUtils.isNullOrEmpty(response.getWrappedKey())) {
                final EncryptedContentInfoStream eStream = inStr.getEncryptedContentInfo();
                final AlgorithmID encKeyAlgorithm = eStream.getContentEncryptionAlgorithm();
                final SecretKey aesKey = new SecretKey(Base64.decode(response.getWrappedKey()), encKeyAlgorithm.getRawImplementationName());
                eStream.setupCipher(aesKey);
                dInStr = eStream.getInputStream();
            } else if (keyInfo != null && !StringUtils.isNullOrEmpty(keyInfo.getCertificate()) && !StringUtils.isNullOrEmpty(keyInfo.getPlain())) {
                final byte[] derKey = Base64.decode(keyInfo.getPlain());
                final RSAPrivateKey decryptKey = new RSAPrivateKey(derKey);
                final X509Certificate certificate = new X509Certificate(Base64.decode(keyInfo.getCertificate()));
                inStr.setupCipher(decryptKey, certificate);
                dInStr = inStr.getInputStream();
            } else {
                final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadKey);
                throw new FscRequestException(msg);
            }
        } catch (final CertificateException e) {
            ce = e;
        } catch (final NoSuchAlgorithmException e) {
            ne = e;
        } catch (final InvalidKeyException e) {
            ve = e;
        } catch (final CMSException e) {
            se = e;
        }
        // Any captured failure ends here with an exception, so dInStr is only returned when setup
        // finished.
        if (ce != null || ne != null || ve != null || se != null) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotDecryptDocument);
            throw new FscRequestException(msg);
        }
        return dInStr;
    }

    // Parses the input as a CMS content info holding enveloped data, finds its single
    // key-transport recipient, gets key material from the key services and returns a stream of
    // decrypted bytes. Returns null without touching decryptResult when settings, stream or
    // decryptResult is null, and decryptStream then writes nothing.
    private InputStream decryptDocument(final FileInputStream stream, final DecryptResult decryptResult, final long startTrace) throws FscRequestException {
        InputStream decryptedStream = null;
        if (settings != null && stream != null && decryptResult != null) {
            final EventLogger sec = getTracker().getSec();
            try {
                // Begin event (1) here and end event (2) in the finally, which also runs when an
                // exception leaves, logging the result's state at that point.
                sec.logWithArgs(startTrace, 1003L, (byte) 50, (byte) 1, new Object[0]);
                EnvelopedDataStream edStream = null;
                try {
                    final ContentInfoStream ciStream = new ContentInfoStream(stream);
                    ciStream.getContentType();
                    edStream = new EnvelopedDataStream(ciStream.getContentInputStream());
                } catch (final CMSParsingException e) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotLoadDocument);
                    throw new FscRequestException(msg);
                } catch (final IOException e) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotLoadDocument);
                    throw new FscRequestException(msg);
                }

                final RecipientInfo[] rInfos = edStream.getRecipientInfos();
                if (rInfos != null) {
                    // Only a single recipient is handled; zero or several recipients give the
                    // could-not-find-document-key text, while a null array gives the plural
                    // variant.
                    if (rInfos.length == 1) {
                        KeyTransRecipientInfo kti;
                        CharSequence encryptedSymmetricKey;
                        encryptedSymmetricKey = null;
                        IssuerAndSerialNumber ias = null;

                        if (rInfos[0] instanceof KeyTransRecipientInfo) {

                            kti = (KeyTransRecipientInfo)rInfos[0];
                            // The recipient's encrypted content key is base64-encoded so it can be
                            // sent to the key servers for unwrapping.
                            encryptedSymmetricKey = Base64.encode(kti.getEncryptedKey());
                            final KeyIdentifier[] rIdentifiers = kti.getRecipientIdentifiers();
                            // Only an IssuerAndSerialNumber identifier is used; other identifier
                            // kinds are skipped, and a recipient that is not key transport leaves
                            // ias null and ends in an error.
                            for (final KeyIdentifier ki : rIdentifiers) {
                                if (ki instanceof IssuerAndSerialNumber) {
                                    ias = (IssuerAndSerialNumber) ki;
                                    break;
                                }
                            }
                        }

                        if (ias != null) {
                            // Issuer and serial number select the shared key. sharedKey and config
                            // are read right below, so the get-key response must have reached
                            // onResult, which stores the key and applies its configuration, before
                            // this call returns; a failed send only queues an alert and leaves
                            // earlier values in place.
                            requestIssuerCertificate(ias.getIssuer(), ias.getSerialNumber(), startTrace); // sharedKey arrives via onResult
                        } else {
                            final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotFindDocumentKey);
                            throw new FscRequestException(msg);
                        }

                        if (config == null || config.getKeyServers().isEmpty()) {
                            final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotReadConfiguration);
                            throw new FscRequestException(msg);
                        }

                        // Cleared first so a key from an earlier document cannot pass the null
                        // check below.
                        wrappedKey = null;
                        if (sharedKey == null) {
                            final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotReadSharedKey);
                            throw new FscRequestException(msg);
                        } else if (!StringUtils.isNullOrEmpty(sharedKey.getData())) {
                            requestDocumentKey(sharedKey.getData(), encryptedSymmetricKey, startTrace);
                            if (wrappedKey == null) {
                                final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotDecryptDocumentKey);
                                throw new FscRequestException(msg);
                            }
                        }

                        decryptedStream = decryptEnvelopedStream(edStream, sharedKey, wrappedKey);
                        // Set as soon as the cipher is ready, before any byte is read;
                        // decryptStream relies on it to pick its error text and to decide whether
                        // to copy raw decrypted content after a later failure.
                        decryptResult.setDecrypted(true);
                    } else {
                        final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotFindDocumentKey);
                        throw new FscRequestException(msg);
                    }
                } else {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotFindDocumentKeys);
                    throw new FscRequestException(msg);
                }

            } finally {
                sec.logWithArgs(startTrace, 1003L, (byte) 50, (byte) 2, decryptResult);
            }
        }
        return decryptedStream;
    }

    // Adds a CMS signed-data layer in front of secStream when a signing certificate is available.
    // secStream comes back unchanged when it is null, when the certificate text is empty, or when
    // createSignedStream yields null; a certificate that cannot be parsed raises the cannot-load
    // text, and a failure inside resolveSignCertificate passes straight through.
    private OutputStream wrapWithSignature(final OutputStream secStream, final long startTrace) throws FscRequestException {
        CertificateException certificateException = null;

        final EventLogger sec = getTracker().getSec();

        OutputStream sigStream = null;
        boolean isSigningStream = false;
        final Map<String, String> signedAttrs;
        List<X509Certificate> signCerts;

        try {
            sec.logWithArgs(startTrace, 1004L, (byte) 50, (byte) 1, new Object[0]);
            if (secStream != null) {
                final String certResource = resolveSignCertificate(startTrace);
                if (!StringUtils.isNullOrEmpty(certResource)) {

                    // The base64 DER certificate names the single signer; createSignedStream
                    // attaches a SigningProvider built on this handler for producing the
                    // signature.
                    final X509Certificate signCert = new X509Certificate(Base64.decode(certResource));
                    signedAttrs = buildSignedAttributes(startTrace);
                    signCerts = new ArrayList<>();
                    signCerts.add(signCert);
                    sigStream = createSignedStream(secStream, signCerts, signedAttrs, startTrace);
                    isSigningStream = sigStream != null;

                }
            }
        } catch (final CertificateException e) {
            certificateException = e;
        } finally {
            sec.log(startTrace, 1004L, (byte) 50, (byte) 2);
        }

        if (isSigningStream) {
            return sigStream;
        } else if (certificateException != null) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotLoadSignCertificate);
            throw new FscRequestException(msg);
        } else {
            return secStream;
        }
    }

    // Builds an implicit signed-data stream with one SHA-512 with RSA signer info per certificate,
    // each carrying content type, signing time and the extra attributes. No private key is handed
    // to SignerInfo; the SigningProvider set on both the stream and each signer info is built
    // around this handler. Returns null on null input or after one of the two caught exceptions,
    // and wrapWithSignature then writes unsigned data.
    private OutputStream createSignedStream(final OutputStream workStream, final List<X509Certificate> signerCerts, final Map<String, String> signedAttrs, final long startTrace) {
        OutputStream sigStream = null;
        try {
            if (workStream != null && signerCerts != null && signedAttrs != null) {
                final SigningProvider securityProvider = new SigningProvider(this, startTrace);
                final ContentInfoOutputStream eStream = new ContentInfoOutputStream(ObjectID.cms_signedData, workStream);
                // the content is embedded in the signed data
                final SignedDataOutputStream signedStream = new SignedDataOutputStream(eStream, SignedDataOutputStream.IMPLICIT);
                signedStream.setSecurityProvider(securityProvider);

                // one signer info per certificate
                for (final X509Certificate signCert : signerCerts) {
                    final SignerInfo si = new SignerInfo(signCert, AlgorithmID.sha512, AlgorithmID.rsaEncryption, null);
                    si.setSecurityProvider(securityProvider);
                    // create signed Attributes (2 defaults + additional attributes)
                    final Attribute[] signedAttributes = new Attribute[signedAttrs.size() + 2];
                    signedAttributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[]{ObjectID.pkcs7_data});
                    // The signing-time value is created here, when the stream is set up.
                    signedAttributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[]{new ChoiceOfTime().toASN1Object()});
                    int i = 2;
                    for (final String ref : signedAttrs.keySet()) { // add signed attributes as printable strings
                        // Each key must be a dotted object identifier string; each value is stored
                        // as a PrintableString.
                        signedAttributes[i] = new Attribute(new ObjectID(ref), new ASN1Object[]{
                                new PrintableString(signedAttrs.get(ref))
                        });
                        i++;
                    }
                    si.setSignedAttributes(signedAttributes);
                    signedStream.addSignerInfo(si);
                }
                final X509Certificate[] cl = new X509Certificate[signerCerts.size()];
                signerCerts.toArray(cl);
                // Embedding the signer certificates lets a verifier look them up by signer
                // identifier, as verifySignedData does with getCertificate.
                signedStream.setCertificates(cl);
                sigStream = signedStream;
            }
        } catch (final NoSuchAlgorithmException ignored) {
        } catch (final IndexOutOfBoundsException ignored) {
        }
        return sigStream;
    }

    // Wraps cipherStream in a buffered CMS enveloped-data stream with one RSA key-transport
    // recipient per certificate. Throws for a null target, an unavailable content algorithm, or an
    // empty certificate list; the empty-list check runs only after the stream objects were built.
    private OutputStream createEnvelopedStream(final List<X509Certificate> certificates, final OutputStream cipherStream, final AlgorithmID contentEncryptionAlgo) throws FscRequestException {
        NoSuchAlgorithmException nsa = null;
        if (cipherStream == null) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotEncrypt);
            throw new FscRequestException(msg);
        }
        final BufferedOutputStream bos = new BufferedOutputStream(cipherStream);

        final RecipientInfo[] recipientInfos = new RecipientInfo[certificates.size()];
        final AlgorithmID keyEncryptionAlgorithm = AlgorithmID.rsaEncryption;
        for (int i = 0; i < certificates.size(); i++) {
            recipientInfos[i] = new KeyTransRecipientInfo(certificates.get(i), keyEncryptionAlgorithm);
        }
        OutputStream resultStream;
        final ContentInfoOutputStream cios = new ContentInfoOutputStream(ObjectID.cms_envelopedData, bos);
        try {
            resultStream = new EnvelopedDataOutputStream(cios, contentEncryptionAlgo);
        } catch (final NoSuchAlgorithmException nsae) {
            nsa = nsae;
            resultStream = null;
        }
        if (nsa != null) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotCreateEnvelopedData);
            throw new FscRequestException(msg);
        }

        // With no recipient nobody could recover the content key, so an empty list is rejected.
        if (recipientInfos.length > 0) {
            ((EnvelopedDataOutputStream) resultStream).setRecipientInfos(recipientInfos);
        } else {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotAddRecipient);
            throw new FscRequestException(msg);
        }
        return resultStream;
    }

    /** get String value from Attribute */
    private String getAttributeString(final Attribute attr) {
        // Returns an attribute's value as text, or null for a null attribute or a value that
        // cannot be read. String-typed ASN.1 values are returned as they are; other values are
        // taken as byte arrays and decoded with the platform's default charset; if that decoding
        // fails the value's toString is used.
        if (attr != null) {
            AttributeValue value = null;
            try {
                value = attr.getAttributeValue();
            } catch (final CodingException ignored) {
            }
            if (value != null) {
                String attributeString = null;
                try {
                    final ASN1Object asn1Object = value.toASN1Object();
                    if (asn1Object.isStringType()) {
                        attributeString = (String) asn1Object.getValue();
                    } else {
                        attributeString = new String((byte[]) value.toASN1Object().getValue());
                    }
                } catch (final CodingException ignored) {
                }
                if (attributeString == null) {
                    attributeString = value.toString();
                }
                return attributeString;
            }
        }
        return null;
    }

    /** Copies the whole read stream into the write stream and closes the write stream. */
    private void copyStream(final InputStream readStream, final OutputStream writeStream, final long startTrace) throws FscRequestException {
        // Copies in 32 KiB chunks; read returning -1 ends the loop, a zero-length read simply
        // loops again, and Thread.yield lets other threads run between chunks.
        final int BUFFER_SIZE = 32768;
        final byte[] copyBuffer = new byte[BUFFER_SIZE];

        final EventLogger sec = getTracker().getSec();
        try {
            sec.logWithArgs(startTrace, 1006L, (byte) 50, (byte) 1, new Object[0]);

            // Starts at a non-negative value so the loop body runs at least once.
            int readChunk = 1;
            while (readChunk >= 0) {
                try {
                    readChunk = readStream.read(copyBuffer);
                    if (readChunk > 0) {
                        writeStream.write(copyBuffer, 0, readChunk);
                        Thread.yield();
                    }
                } catch (final IOException e) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotDecryptDocument);
                    throw new FscRequestException(msg);
                }
            }
            try {
                writeStream.flush();
                // For a file stream the descriptor is synced so the written bytes reach storage
                // before the stream is closed.
                if (writeStream instanceof FileOutputStream) {
                    ((FileOutputStream) writeStream).getFD().sync();
                }
            } catch (final IOException e) {
                final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotDecryptDocument);
                throw new FscRequestException(msg);
            } finally {
                try {
                    // Closing is what completes wrapped output: closing a signed-data or
                    // enveloped-data stream writes its trailing structures, which is why
                    // exportFile's file is complete once copyStream returns.
                    writeStream.close();
                } catch (final IOException ignore) {
                }
            }
        } finally {
            sec.log(startTrace, 1006L, (byte) 50, (byte) 2);
        }
    }


    /** Checks that the encryption certificate is signed by the trusted teamroom organisation certificate. */
    private void verifyTeamroomKey(final String encodedCMSSignedData, final X509Certificate encryptionCertificate) throws FscRequestException {
        // Decodes base64 CMS signed data whose content is JSON, reads the base64 certificate under
        // encodedInnerSigningCertificate, requires the validator to rate it TRUSTED at the current
        // time, and then checks that encryptionCertificate carries a signature made with that
        // certificate's key. Empty input and any parse, validation or signature failure end in an
        // FscRequestException; success returns nothing.
        InputStream certTRStr = null;
        X509Certificate teamroomOrgCert = null;

        if (StringUtils.isNullOrEmpty(encodedCMSSignedData)) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotLoadTeamroomKey);
            throw new FscRequestException(msg);
        }

        try {
            certTRStr = new ByteArrayInputStream(Base64.decode(encodedCMSSignedData));
            final SignedData signedData = new SignedData(certTRStr);
            final ByteArrayInputStream contentStream = new ByteArrayInputStream(signedData.getContent());
            final String jsonTRInfo = ViewUtils.readStreamAsString(contentStream);
            final JSONObject jsonObject = new JSONObject(jsonTRInfo);
            final String certificateRef = jsonObject.optString("encodedInnerSigningCertificate", null);
            if (StringUtils.isNullOrEmpty(certificateRef)) {
                final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadTROrgCert);
                throw new FscRequestException(msg);
            }
            teamroomOrgCert = new X509Certificate(Base64.decode(certificateRef));

            final CertificateValidator.ValidationResult vr = getCertValidator().validate(new Date(), teamroomOrgCert, null, false, null);
            if (vr != CertificateValidator.ValidationResult.TRUSTED) {
                // The validation result's name becomes the message; wrapWithEncryption later
                // replaces it with its generic text.
                throw new FscRequestException(vr.toString());
            }
            encryptionCertificate.verify(teamroomOrgCert.getPublicKey()); // other is used to sign this exact certificate
        } catch (final JSONException e) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotParseTeamroomKey);
            throw new FscRequestException(msg);
        } catch (final CMSParsingException e) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotLoadTeamroomKey);
            throw new FscRequestException(msg);
        } catch (final CertificateException e) {
            // A CertificateException before the organisation certificate exists means that
            // certificate could not be decoded; once it exists the failure is reported as a
            // verification failure.
            if (teamroomOrgCert == null) {
                final String msg = getMainClient().getString(R.string.StrErrCryptCannotLoadTROrgCertRoomKey);
                throw new FscRequestException(msg);
            }
            final String msg = getMainClient().getString(R.string.StrErrCryptVerifyCertificate);
            throw new FscRequestException(msg);
        } catch (final InvalidKeyException | NoSuchAlgorithmException | SignatureException e) {
            final String msg = getMainClient().getString(R.string.StrErrCryptVerifyCertificate);
            throw new FscRequestException(msg);
        } finally {
            if (certTRStr != null) {
                try {
                    certTRStr.close();
                } catch (final IOException ignore) {
                }
            }
        }
    }

    // Builds configuration from a key-service response and applies it only when it differs from
    // the current one, so repeated identical responses change nothing; the first one always
    // applies because equals against null is false. A change shuts down the cached HTTP client so
    // the next request uses the new settings. When certificate authentication is required and the
    // session holds no encryption certificate, the user is asked to choose a client certificate
    // alias.
    private void applyConfiguration(final JSONObject json) {
        final FscConfiguration newCfg = FscConfiguration.fromJson(json);
        if (!newCfg.equals(config)) {
            config = newCfg;
            clearActiveRequest();
            if (config.isCertAuth() && StringUtils.isNullOrEmpty(getMainClient().getSession().getEncryptionCertificate())) {
                final List<String> trustedServer = config.getKeyServers();
                // The key servers joined with "|" go both to the alias chooser and into the user
                // message.
                final String serverList = StringUtils.join(trustedServer, "|").toString();

                int port = -1;
                for (final String s : trustedServer) {
                    if (StringUtils.startsWithIgnoreCase(s, "http://")) {
                        port = 80;
                    } else if (StringUtils.startsWithIgnoreCase(s, "https://") && port < 0) {
                        port = 443;
                    }
                }
                final ScreenBase activity = getMainClient().findComponent(MainActivity.class);
                if (activity instanceof Activity) {
                    final Activity curMainActivity = (Activity) activity;

                    final KeyChainAliasWaiter wait4Alias = new KeyChainAliasWaiter(curMainActivity, serverList, port, null);
                    wait4Alias.awaitAlias();

                    // selectedCertificate is overwritten even by an empty choice, but only a
                    // non-empty alias is saved to the session.
                    selectedCertificate = wait4Alias.getSelectedAlias();
                    if (!StringUtils.isNullOrEmpty(selectedCertificate)) {
                        getMainClient().getSession().setCertificateEncryption(selectedCertificate, getMainClient());
                    }
                } else {
                    // Without the main activity no chooser can be shown, so the user gets a long
                    // toast made of two messages, formatted with the server list and the app name.
                    final String explainRetrieveCertificate = getMainClient().getString(R.string.StrErrCryptExplainNoClientCertificate);
                    final String explainOpenApp = getMainClient().getString(R.string.StrErrCryptExplainNoAppRunning);
                    final String msg = java.text.MessageFormat.format("{0} {1}", java.text.MessageFormat.format(explainRetrieveCertificate, serverList),
                            java.text.MessageFormat.format(explainOpenApp, getMainClient().getAppName()));
                    getMainClient().showToast(msg, 0, Toast.LENGTH_LONG);
                }
            }
        }
    }


    // Three dependent round trips: get the certificate list, send it to the key servers to
    // generate a wrapped key, then store that key. Each result arrives through onResult, and a
    // missing one throws with text naming that step, so the method returns true or throws.
    private boolean fetchWrappedKey(final long startTrace) throws FscRequestException {
        requestCertificateList(startTrace);
        if (certList != null) {
            sendCertList(startTrace);
            if (wrappedKeyResponse != null) {
                // Reset so that true from an earlier store cannot report success for this one.
                putKeyResult = false;
                storeWrappedKey(startTrace);
                if (putKeyResult) {
                    return true;
                } else {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCannotStoreWrappedKey);
                    throw new FscRequestException(msg);
                }
            } else {
                final String msg = getMainClient().getString(R.string.StrErrCryptCannotGenerateWrappedKey);
                throw new FscRequestException(msg);
            }
        } else {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotRetrieveCertList);
            throw new FscRequestException(msg);
        }
    }

    // Requires settings with encryption set and a writable license. An empty algorithm name counts
    // as eligible; otherwise it must equal an entry of cmsContentTypes exactly, including case.
    public static boolean isCmsEligible(final CmisEntry settings) {
        if (settings != null && settings.isEncryptionSet() && isCmsAvailable()) {
            if (!StringUtils.isNullOrEmpty(settings.getEncryptionAlgorithm())) {
                for (final String cmsContentType : cmsContentTypes) {
                    if (cmsContentType.equals(settings.getEncryptionAlgorithm())) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    // Sends a get-key request for the given issuer and serial; resolveEncryptionKey passes null
    // for both. The local config is the Session, which hides the FscConfiguration field of the
    // same name. Any exception from the dispatcher becomes a pending alert plus an error dialog
    // and a false return, so callers learn of failure by finding sharedKey unchanged.
    private boolean requestIssuerCertificate(final Name issuerName, final BigInteger issuerAndSerialNumber, final long startTrace) {
        boolean certUpdateRequested = false;

        final Session config = getActiveSession();
        if (config != null && settings != null) {
            final EventLogger webService = getTracker().getWebService();
            try {
                webService.logWithArgs(startTrace, 1006L, (byte) 50, (byte) 1, settings);

                config.getRequestDispatcher().sendGetKeyRequest(config, noHeaders(), settings, issuerName, issuerAndSerialNumber, true, startTrace, this);
                certUpdateRequested = true;
            } catch (final Exception e) {
                getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
                getMainClient().showErrorDialog(true);
            } finally {
                webService.log(startTrace, 1006L, (byte) 50, (byte) 2);
            }
        }
        return certUpdateRequested;
    }

    /** Copies digested content or verifies signed content of the decrypted stream.
     * @param decryptedStream Input stream to be treated
     * @param destinationFile Destination output stream
     * @param decryptResult Decryption result, updated by this method
     * @param startTrace TraceID
     * @return <strong>true</strong> When the content was written to the destination */
    private boolean processSignedContent(final InputStream decryptedStream, final FileOutputStream destinationFile, final DecryptResult decryptResult, final long startTrace) throws FscRequestException {
        // Parses the decrypted bytes as a CMS content info; signed data is verified and its
        // content written, digested data is copied. Another parsed content type throws at once.
        // Bytes that do not parse as CMS are rewound to the mark and nothing is written, yet the
        // method still throws because no signature was recorded, and decryptStream then copies the
        // rewound bytes.
        SignedDataStream sds = null;
        DigestedDataStream dds = null;

        final EventLogger sec = getTracker().getSec();
        try {
            sec.logWithArgs(startTrace, 1005L, (byte) 50, (byte) 1, new Object[0]);
            // reset can return here only while parsing has read at most 8192 bytes; decryptStream
            // passes a BufferedInputStream, which supports mark. If reset fails the error is
            // ignored and the stream stays where parsing stopped.
            decryptedStream.mark(8192);

            try {
                final ContentInfoStream ciStream = new ContentInfoStream(decryptedStream);
                final ObjectID contentType = ciStream.getContentType();
                if (ObjectID.pkcs7_signedData.equals(contentType) || ObjectID.cms_digestedData.equals(contentType)) {
                    if (ObjectID.pkcs7_digestedData.equals(contentType)) { // digestData
                        dds = new DigestedDataStream(ciStream.getContentInputStream());
                    }

                    if (ObjectID.pkcs7_signedData.equals(contentType)) { // signedData
                        sds = new SignedDataStream(ciStream.getContentInputStream());
                    }
                } else {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadSignedContent);
                    throw new FscRequestException(msg);
                }
            } catch (final CMSParsingException cmse) {
                dds = null;
                sds = null;
                try {
                    decryptedStream.reset();
                } catch (final IOException ignore) {
                }
            } catch (final IOException ioe) {
                dds = null;
                sds = null;
                try {
                    decryptedStream.reset();
                } catch (final IOException ignore) {
                }
            }

            // Digested content is written, but no signature flag is set, so the no-integrity check
            // below still throws after the file is written.
            if (dds != null) { // digest only: directly copy content
                copyStream(dds.getInputStream(), destinationFile, startTrace);
                decryptResult.setStreamReadWritten(true);
            }

            if (sds != null) { // signature: check validity or throw exception

                // Checked before verification because verifySignedData sends group integrity
                // requests to the key servers.
                if (config == null || config.getKeyServers().isEmpty()) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotReadConfiguration);
                    throw new FscRequestException(msg);
                }

                try {
                    verifySignedData(sds, destinationFile, decryptResult, true, startTrace);
                } catch (final FscRequestException fre) {
                    // The inner message, for example a validator result name, is placed into the
                    // cannot-verify template.
                    final String msg = MessageFormat.format(getMainClient().getString(R.string.StrErrCryptCannotVerifySignature), fre.getLocalizedMessage());
                    throw new FscRequestException(msg);
                }
            }

            // Also reached when nothing parsed or only digested data was found; the entry's name
            // goes into the message.
            if (!decryptResult.isSignatureAvailable()) {
                final String msg = MessageFormat.format(getMainClient().getString(R.string.StrErrCryptExplainNoIntegrity), settings.getName());
                throw new FscRequestException(msg);
            }

        } finally {
            sec.logWithArgs(startTrace, 1005L, (byte) 50, (byte) 2, decryptResult);
        }
        return decryptResult.isStreamReadWritten();
    }

    // Requests the integrity certificate list for one signer group; verifySignedData reads it from
    // certListIntegrity once this returns. A failed send queues an alert, shows the error dialog
    // and returns false.
    private boolean requestGroupOfSigner(final String groupNumber, final long startTrace) {
        boolean groupRequested = false;
        final Session config = getActiveSession();
        if (config != null) {
            final EventLogger webService = getTracker().getWebService();
            try {
                webService.logWithArgs(startTrace, 1005L, (byte) 50, (byte) 1, settings);
                config.getRequestDispatcher().sendCertIntegrityRequest(config, noHeaders(), settings, groupNumber, true, startTrace, this);
                groupRequested = true;
            } catch (final Exception e) {
                getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
                getMainClient().showErrorDialog(true);
            } finally {
                webService.log(startTrace, 1005L, (byte) 50, (byte) 2);
            }
        }
        return groupRequested;
    }

    /** Copies the signed content and verifies the signatures against the integrity certificates of the signer groups.
     * @return <strong>true</strong> When all signer certificates were validated */
    private boolean verifySignedData(final SignedDataStream sds, final FileOutputStream outStream, final DecryptResult decryptResult, final boolean updateCertificates, final long startTrace) throws FscRequestException {
        try { // copy stream
            final InputStream contentStream = sds.getInputStream();
            boolean verifyRequired = false;
            final Collection<X509Certificate> certs = new ArrayList<X509Certificate>();
            final SignerInfo[] signerInfos;
            if (contentStream != null) {
                // Content is copied out before any signature is checked, so the destination holds
                // the document even when verification fails later.
                copyStream(contentStream, outStream, startTrace);
                decryptResult.setStreamReadWritten(true);

                if (sds.getMode() == SignedDataStream.EXPLICIT) { // the content is decoded separately
                    sds.decode(contentStream);
                }
                signerInfos = sds.getSignerInfos();
                if (signerInfos.length == 0) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadSignerCertificates);
                    throw new FscRequestException(msg);
                }
                // verify signature immediately on stream
                verifyRequired = true;
                // processSignedContent always passes true for updateCertificates: the first bad
                // signature stops the loop and leads to the cannot-read-signer-infos error. With
                // false the signer's certificate is collected unverified and the loop goes on.
                for (int i = 0; i < signerInfos.length; i++) {
                    try {
                        certs.add(sds.verify(i));
                    } catch (final iaik.cms.CMSSignatureException e) {
                        if (updateCertificates) {
                            verifyRequired = false;
                            break;
                        }
                        certs.add(sds.getCertificate(signerInfos[i].getSignerIdentifier()));
                    }
                }
            } else {
                signerInfos = null;
            }
            // signerInfos is null only when contentStream was null, and then verifyRequired is
            // false, so the loop below always gets an array.
            if (!verifyRequired || certs.size() <= 0) {
                final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadSignerInfos);
                throw new FscRequestException(msg);
            }

            // Set before the group checks so that, if one fails, decryptStream reports a present
            // but unvalidated signature instead of a missing one.
            decryptResult.setSignatureAvailable(true);
            final CertificateValidator validator = getCertValidator();

            for (final SignerInfo signerInfo : signerInfos) { // verify signatures on document
                final X509Certificate cert = sds.getCertificate(signerInfo.getSignerIdentifier());
                if (cert == null) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadSignerCertificate);
                    throw new FscRequestException(msg);
                }

                // detect current group
                final Attribute groupAttr = signerInfo.getSignedAttribute(new ObjectID("1.3.6.1.4.1.17100.2.1"));
                final String groupNumber = getAttributeString(groupAttr);
                // In debug mode the other two attributes written by buildSignedAttributes are
                // decoded as well; the results are not kept.
                if (getMainClient().isDebugMode()) {
                    getAttributeString(signerInfo.getSignedAttribute(new ObjectID("1.3.6.1.4.1.17100.2.2")));
                    getAttributeString(signerInfo.getSignedAttribute(new ObjectID("1.3.6.1.4.1.17100.2.3")));
                }

                if (StringUtils.isNullOrEmpty(groupNumber)) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadGroupOfSigner);
                    throw new FscRequestException(msg);
                }
                // Reset before each request so a list fetched for an earlier signer cannot satisfy
                // this one.
                certListIntegrity = null;
                requestGroupOfSigner(groupNumber, startTrace); // certListIntegrity arrives via onResult

                if (certListIntegrity == null) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCannotLoadIntegrityCertificate);
                    throw new FscRequestException(msg);
                }
                boolean complies = false;
                // Trust alone is not enough: the signer certificate must also equal one of the
                // group's integrity certificates.
                for (final X509Certificate certificate : certListIntegrity.getCertificates()) {
                    if (cert.equals(certificate)) {
                        complies = true;
                        break;
                    }
                }
                if (!complies) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptNoMatchingIntegrity);
                    throw new FscRequestException(msg);
                }
                // cert validation without revocation checks
                final CertificateValidator.ValidationResult vr = validator.validate(new Date(), cert, null, false, null);
                if (vr != CertificateValidator.ValidationResult.TRUSTED) {
                    throw new FscRequestException(vr.toString());
                }
                // Set for each signer in turn; since any failing signer throws, it ends true only
                // when all signers pass.
                decryptResult.setSignatureValidated(true);
            }
        } catch (final CMSException cms) {
            // failed to read signature
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadSignerCertificate);
            throw new FscRequestException(msg);
        }
        return decryptResult.isSignatureValidated();
    }

    // Sends the shared-key data and the base64 encrypted content key to the key servers over the
    // shared HTTP client; decryptDocument expects the answer in wrappedKey. With no configuration
    // or an empty key-server list nothing is sent and false is returned, which decryptDocument
    // sees as a missing wrappedKey.
    private boolean requestDocumentKey(final String ownTeamRoomCertificate, final CharSequence encryptionIssuerSerial, final long startTrace) {
        boolean certUpdateRequested = false;

        final Session config = getActiveSession();
        if (config != null && settings != null && this.config != null && !this.config.getKeyServers().isEmpty()) {
            final List<String> keyServers = this.config.getKeyServers();
            final EventLogger webService = getTracker().getWebService();
            try {
                webService.logWithArgs(startTrace, 1010L, (byte) 50, (byte) 1, settings);
                config.getRequestDispatcher().sendSignedRequest(config, createRequestHandler(), newAttributeMap(), keyServers, settings, ownTeamRoomCertificate, encryptionIssuerSerial, true, startTrace, this);
                certUpdateRequested = true;
            } catch (final Exception e) {
                getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
                getMainClient().showErrorDialog(true);
            } finally {
                webService.log(startTrace, 1010L, (byte) 50, (byte) 2);
            }
        }
        return certUpdateRequested;
    }

    // Sends the two signing ids and the bytes to sign to the key servers; encryptBlock reads the
    // answer from signRequest. Same preconditions and error handling as the other key-server
    // requests.
    private boolean requestSignature(final String authCertId, final String refCertId, final byte[] data, final long startTrace) {
        boolean requested = false;
        final Session config = getActiveSession();
        if (config != null && settings != null && this.config != null && !this.config.getKeyServers().isEmpty()) {
            final List<String> keyServers = this.config.getKeyServers();
            final EventLogger webService = getTracker().getWebService();
            try {
                webService.logWithArgs(startTrace, 1017L, (byte) 50, (byte) 1, settings);
                config.getRequestDispatcher().sendDataRequest(config, createRequestHandler(), newAttributeMap(), keyServers, settings, authCertId, refCertId, data, true, startTrace, this);
                requested = true;
            } catch (final Exception e) {
                getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
                getMainClient().showErrorDialog(true);
            } finally {
                webService.log(startTrace, 1017L, (byte) 50, (byte) 2);
            }
        }
        return requested;
    }

    // Top-level decryption that reports problems through the result instead of throwing
    // FscRequestException: creates a result when given null, decrypts, handles signed or digested
    // content, and otherwise copies the plaintext. Errors become a localized message stored on the
    // result and queued as an alert.
    @Override
    public DecryptResult decryptStream(DecryptResult decryptResult, final FileInputStream inputStream, final FileOutputStream outputStream) {
        if (decryptResult == null) {
            decryptResult = new DecryptResult();
        }
        final long startTrace = Telemetry.logBytes(0, keyBytes);

        final EventLogger sec = getTracker().getSec();
        BufferedInputStream decryptStream = null;
        try {
            sec.logWithArgs(startTrace, 1001L, (byte) 50, (byte) 1, settings);
            final InputStream temporaryStream = decryptDocument(inputStream, decryptResult, startTrace);
            if (temporaryStream != null) {
                decryptStream = new BufferedInputStream(temporaryStream);
                final boolean signedContentReadWrite = processSignedContent(decryptStream, outputStream, decryptResult, startTrace);

                // When processSignedContent returns without having written anything, the rest of
                // the buffered stream is copied as it is.
                if (!signedContentReadWrite) { // content was not written as signed or digested data
                    copyStream(decryptStream, outputStream, startTrace);
                    decryptResult.setStreamReadWritten(true);
                }
            }
        } catch (final FscRequestException re) {
            // After decryption succeeded but before anything was written, for example when the
            // plaintext was not CMS data, the remaining decrypted bytes are still copied; a
            // failure of this copy is ignored.
            if (decryptResult.isDecrypted() && !decryptResult.isStreamReadWritten()) {
                try {
                    copyStream(decryptStream, outputStream, startTrace);
                    decryptResult.setStreamReadWritten(true);
                } catch (final FscRequestException ignored) {
                }
            }
            final String errorDescription = re.getLocalizedMessage();
            String msg = null;
            // Message choice: not decrypted gives the decryption-failure text with the cause;
            // decrypted without a signature gives the open-integrity text and marks the result
            // encrypted; a signature present but unvalidated gives the no-integrity text with the
            // cause; otherwise the decryption-failure text.
            if (!decryptResult.isDecrypted()) {
                msg = MessageFormat.format(getMainClient().getString(R.string.StrStubFailureDecryption), errorDescription);
            } else if (!decryptResult.isSignatureAvailable()) {
                msg = getMainClient().getString(R.string.StrStubExplainOpenIntegrity);
                decryptResult.setEncrypted(true);
            } else if (!decryptResult.isSignatureValidated()) {
                msg = MessageFormat.format(getMainClient().getString(R.string.StrStubExplainNoIntegrity), errorDescription);
            } else {
                msg = MessageFormat.format(getMainClient().getString(R.string.StrStubFailureDecryption), errorDescription);
            }
            final FscRequestException fqe = new FscRequestException(msg);
            decryptResult.setError(fqe);

            getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, fqe));
            // An encrypted result shows the error dialog; otherwise open error dialogs are
            // dismissed although the alert stays queued. decrypt marks its result encrypted before
            // calling, so cache-file decryption always shows the dialog on error.
            if (decryptResult.getEncrypted()) {
                getMainClient().showErrorDialog(true);
            } else {
                getMainClient().dismissErrorDialogs();
            }
        } finally {
            if (decryptStream != null) {
                try {
                    decryptStream.close();
                } catch (final IOException ignore) {
                }
            }
            // The HTTP client is dropped after every decryption, so the next operation builds a
            // fresh one.
            clearActiveRequest();
            sec.logWithArgs(startTrace, 1001L, (byte) 50, (byte) 2, decryptResult);
            Telemetry.end(startTrace);
        }
        return decryptResult;
    }

    // Decrypts a cached file in place: the encrypted file is renamed to a sibling with ".secomo"
    // appended, e.g. doc.pdf to doc.pdf.secomo, and plaintext is written to the original path. On
    // success the encrypted copy is deleted; otherwise the partial plaintext is deleted and the
    // encrypted file renamed back, with an IOException if either step fails. If the first rename
    // fails nothing happens and the result still says encrypted and not decrypted.
    @Override
    public DecryptResult decrypt(final CacheFile cacheFile) throws IOException {
        final DecryptResult decryptResult = new DecryptResult();
        decryptResult.setEncrypted(true);

        if (cacheFile != null) {
            final File origFile = cacheFile.getAbsoluteFile();
            final File secFile = new File(cacheFile.getParent(), cacheFile.getName() + ".secomo");
            boolean move = cacheFile.getAbsoluteFile().renameTo(secFile);
            if (move) {
                final FileOutputStream outStream = openSecureOutput(origFile);
                final FileInputStream inStream = new FileInputStream(secFile);
                // Both streams are closed even when decryptStream throws; the nested finally
                // closes the output after the input.
                try {
                    decryptStream(decryptResult, inStream, outStream);
                } finally {
                    try {
                        inStream.close();
                    } finally {
                        outStream.close();
                    }
                }
                // isDecrypted only means the key setup worked, so the plaintext is kept even when
                // the signature checks failed.
                if (decryptResult.isDecrypted()) {
                    cacheFile.setDecrypted(true);
                    secFile.delete();
                } else {
                    // restore the encrypted file at the original path
                    if (origFile.delete()) {
                        if (!secFile.renameTo(origFile)) {
                            throw new IOException("Can not rename/move encrypted Cache: " + secFile);
                        }
                    } else {
                        throw new IOException("Can not delete old decrypted Cache: " + origFile);
                    }
                }
            }
        }
        return decryptResult;
    }

    // Encrypts and signs content from any type openContentStream accepts into a temporary file and
    // returns that file. An IOException becomes the move-failed message; FscRequestException from
    // the wrapping steps passes through unchanged.
    @Override
    public File exportFile(final Object document) throws FscRequestException {
        final long startTrace = Telemetry.logBytes(0, keyBytes);

        InputStream inputStream = null;
        OutputStream outputStream = null;
        OutputStream signatureStream = null;
        OutputStream encryptionStream = null;
        final EventLogger sec = getTracker().getSec();
        try {
            sec.logWithArgs(startTrace, 1000L, (byte) 50, (byte) 1, settings);
            inputStream = openContentStream(document);
            // The prefix is the entry name's hash code and the suffix ".secomo"; the file is
            // deleted when the VM exits if it still exists.
            final File destination = File.createTempFile(settings.getName().hashCode() + "", ".secomo");
            destination.deleteOnExit();
            outputStream = openSecureOutput(destination);

            // Order matters: encryption wraps the file stream and signing wraps encryption, so
            // bytes flow content, signed data, enveloped data, file.
            encryptionStream = wrapWithEncryption(outputStream, startTrace);
            signatureStream = wrapWithSignature(encryptionStream, startTrace);

            // copyStream closes signatureStream, which closes the whole chain; the close in
            // finally covers failures before the copy.
            copyStream(inputStream, signatureStream, startTrace);

            return destination;
        } catch (final IOException e) {
            final String msg = getMainClient().getString(R.string.StrErrCryptMoveFailed);
            throw new FscRequestException(msg);
        } finally {
            sec.log(startTrace, 1000L, (byte) 50, (byte) 2);
            Telemetry.end(startTrace);
            try {
                // Only one stream is closed: encryptionStream when present, which also closes the
                // file stream under it, else signatureStream, else the raw file stream.
                if (encryptionStream != null) {
                    encryptionStream.close();
                } else if (signatureStream != null) {
                    signatureStream.close();
                } else if (outputStream != null) {
                    outputStream.close();
                }
            } catch (final IOException ignore) {
            }
            // A stream the caller passed in is left open; streams opened here are closed.
            if (inputStream != null && inputStream != document) {
                try {
                    inputStream.close();
                } catch (final IOException ignore) {
                }
            }
            clearActiveRequest();
        }
    }

    // Ready only when the app has a session and it reports itself active.
    @Override
    public boolean isReady() {
        final Session config = getActiveSession();
        return config != null && config.isActive();
    }

    /** Requests a signature for the given data from the key servers. */
    @Override
    public byte[] encryptBlock(final byte[] data, final long startTrace) throws FscRequestException {
        // The id and sub-id come from signCertificateAndKey, filled while resolveSignCertificate
        // runs; without them no request is sent. signRequest is read right after the request
        // returns.
        if (signCertificateAndKey == null || StringUtils.isNullOrEmpty(signCertificateAndKey.getId()) || StringUtils.isNullOrEmpty(signCertificateAndKey.getSubId())) {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotAccessSignatureIDs);
            throw new FscRequestException(msg);
        }
        requestSignature(signCertificateAndKey.getId(), signCertificateAndKey.getSubId(), data, startTrace);

        if (signRequest != null) {
            final byte[] signature = signRequest.getSignature();
            if (signature == null || signature.length == 0) {
                final String msg = getMainClient().getString(R.string.StrErrCryptCannotDecodeSignature);
                throw new FscRequestException(msg);
            }
            return signature;
        } else {
            final String msg = getMainClient().getString(R.string.StrErrCryptCannotSignRequest);
            throw new FscRequestException(msg);
        }
    }

    /** Opens content resources of arbitrary content */
    private InputStream openContentStream(final Object document) throws FscRequestException, FileNotFoundException {
        // Accepts an InputStream, used directly, a File, a byte array, a String encoded as UTF-8,
        // or a Uri opened through the app's ContentResolver; any other type is rejected with an
        // FscRequestException.
        InputStream secureIn;
        if (document instanceof InputStream) {
            secureIn = (InputStream) document;
        } else if (document instanceof File) {
            secureIn = new FileInputStream((File) document);
        } else if (document instanceof byte[]) {
            secureIn = new ByteArrayInputStream((byte[]) document);
        } else if (document instanceof String) {
            secureIn = new ByteArrayInputStream(((String) document).getBytes(StandardCharsets.UTF_8));
        } else if (document instanceof Uri) {
            @SuppressWarnings("ConstantConditions") final ContentResolver resolver = getMainClient().getContentResolver();
            secureIn = resolver.openInputStream((Uri) document);
        } else {
            throw new FscRequestException("Unsupported content type");
        }
        return secureIn;
    }

    /** Wraps an output stream for encryption purposes */
    private OutputStream wrapWithEncryption(final OutputStream outputStream, final long startTrace) throws FscRequestException {
        // Wraps the output in AES-256 CBC enveloped data for a single recipient: the encryption
        // certificate, after checking it was signed by the organisation certificate from the
        // shared key. Returns null when settings is null. Every FscRequestException raised inside
        // becomes the generic cannot-encrypt text.
        OutputStream secureStream = null;
        if (settings != null) {
            final EventLogger sec = getTracker().getSec();
            try {
                sec.logWithArgs(startTrace, 1002L, (byte) 50, (byte) 1, new Object[0]);

                // Resolved before the configuration check because the get-key and cert-list
                // responses it may trigger are what set config.
                final String encodedEncKey = resolveEncryptionKey(startTrace);

                if (config == null || config.getKeyServers().isEmpty()) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotReadConfiguration);
                    throw new FscRequestException(msg);
                }

                X509Certificate encryptionCertificate = null;
                if (StringUtils.isNullOrEmpty(encodedEncKey)) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCannotReadKey);
                    throw new FscRequestException(msg);
                }
                try {
                    encryptionCertificate = new X509Certificate(Base64.decode(encodedEncKey));
                } catch (final CertificateException e) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCannotLoadEncryptionCertificate);
                    throw new FscRequestException(msg);
                }

                // With no shared key the null input makes verifyTeamroomKey throw, so encryption
                // needs a get-key result with data.
                verifyTeamroomKey(sharedKey != null ? sharedKey.getData() : null, encryptionCertificate);

                final AlgorithmID rijndael_256_CBC = AlgorithmID.aes256_CBC;
                final List<X509Certificate> certificates = new ArrayList<>();
                certificates.add(encryptionCertificate);
                secureStream = createEnvelopedStream(certificates, outputStream, rijndael_256_CBC);
            } catch (final FscRequestException e) {
                throw new FscRequestException(getMainClient().getString(R.string.StrErrCryptCannotEncrypt));
            } finally {
                sec.log(startTrace, 1002L, (byte) 50, (byte) 2);
            }
        }
        return secureStream;
    }

    /** Resolves the encryption certificate for the current handler session */
    private String resolveEncryptionKey(final long startTrace) throws FscRequestException {
        // Returns the base64 encryption certificate. A cached sharedKey with data, certificate and
        // room is used directly; otherwise a get-key request is sent, and if that still gives
        // nothing usable a wrapped key is generated and its certificate returned. The try blocks
        // around requestIssuerCertificate only catch what escapes it, since it handles its own
        // exceptions.
        String encEncodedKey;
        if (sharedKey != null) {
            final boolean certWasResolved =
                    !StringUtils.isNullOrEmpty(sharedKey.getData()) &&
                    !StringUtils.isNullOrEmpty(sharedKey.getCertificate()) &&
                    !StringUtils.isNullOrEmpty(sharedKey.getRoom());
            if (certWasResolved) {
                encEncodedKey = sharedKey.getCertificate();
            } else {
                try {
                    requestIssuerCertificate(null, null, startTrace); // sharedKey arrives via onResult
                } catch (final Exception e) {
                    final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotReadSharedKey);
                    throw new FscRequestException(msg);
                }
                // && binds tighter than ||, so the key is accepted when isSuccess() is true, or
                // when data, certificate and room are all non-empty; a successful result with an
                // empty certificate returns empty text, which wrapWithEncryption rejects.
                if (sharedKey != null && (sharedKey.isSuccess() || (!StringUtils.isNullOrEmpty(sharedKey.getData())) && !StringUtils.isNullOrEmpty(sharedKey.getCertificate()) && !StringUtils.isNullOrEmpty(sharedKey.getRoom()))) {
                    encEncodedKey = sharedKey.getCertificate();
                } else {
                    // fetchWrappedKey either throws or returns with wrappedKeyResponse set, so its
                    // certificate can be read directly.
                    fetchWrappedKey(startTrace);
                    encEncodedKey = wrappedKeyResponse.getCertificate();
                }
            }
        } else {
            try {
                // With no cached key the same request-then-generate order is followed.
                requestIssuerCertificate(null, null, startTrace); // sharedKey arrives via onResult
            } catch (final Exception e) {
                final String msg = getMainClient().getString(R.string.StrErrCryptCouldNotReadSharedKey);
                throw new FscRequestException(msg);
            }
            if (sharedKey != null && (sharedKey.isSuccess() || (!StringUtils.isNullOrEmpty(sharedKey.getData())) && !StringUtils.isNullOrEmpty(sharedKey.getCertificate()) && !StringUtils.isNullOrEmpty(sharedKey.getRoom()))) {
                encEncodedKey = sharedKey.getCertificate();
            } else {
                fetchWrappedKey(startTrace);
                encEncodedKey = wrappedKeyResponse.getCertificate();
            }
        }
        return encEncodedKey;
    }

    // CMS features need an app account that reports writable for argument 0; no app instance or no
    // account gives false.
    public static boolean isCmsAvailable() {
        final OfflineStatus license = getLicenseInfo();
        return license != null && license.isWritable(0);
    }

    // Same test as isCmsEligible but against supportedContentTypes: encryption set, writable
    // license, and an empty or listed algorithm name.
    public static boolean isCmsSupported(final CmisEntry settings) {
        if (settings != null && settings.isEncryptionSet() && isCmsAvailable()) {
            if (!StringUtils.isNullOrEmpty(settings.getEncryptionAlgorithm())) {
                for (final String supportedType : supportedContentTypes) {
                    if (supportedType.equals(settings.getEncryptionAlgorithm())) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    // Runs resolveEncryptionKey only to make sure sharedKey is filled, then returns its room; a
    // resolution failure gives null.
    private String getCachedIdentifier(final long startTrace) {
        String encodedRoomIdentifier = null;
        try {
            resolveEncryptionKey(startTrace);
            encodedRoomIdentifier = sharedKey.getRoom();
        } catch (final FscRequestException ignore) {
        }
        return encodedRoomIdentifier;
    }

    // Returns false for every entry; settings is not read.
    public static boolean isExcludedFile(final CmisEntry settings) {
        return false;
    }

    // Uses the cached signing certificate if present, otherwise sends a certificate-check request
    // and expects signCertificateAndKey to be filled by the time it returns; neither way yielding
    // a certificate throws.
    private String resolveSignCertificate(final long startTrace) throws FscRequestException {
        String signCertResource;
        if (signCertificateAndKey != null && !StringUtils.isNullOrEmpty(signCertificateAndKey.getCertificate())) {
            signCertResource = signCertificateAndKey.getCertificate();
        } else {
            try {
                requestCertificateCheck(startTrace); // signCertificateAndKey arrives via onResult
            } catch (final Exception e) {
                throw new FscRequestException(getMainClient().getString(R.string.StrErrCryptCannotReadSignCertificate));
            }

            if (signCertificateAndKey != null && !StringUtils.isNullOrEmpty(signCertificateAndKey.getCertificate())) {
                signCertResource = signCertificateAndKey.getCertificate();
            } else {
                throw new FscRequestException(getMainClient().getString(R.string.StrErrCryptCannotFindSignCertificate));
            }
        }
        return signCertResource;
    }

    // Routes dispatcher responses into the handler's fields by request type; the requesting
    // methods read those fields right after their send calls. Null results and unknown types are
    // ignored.
    @Override
    public void onResult(final RequestEvent result) {
        if (result != null) {
            if (!result.hasError()) {
                // Kinds are handled only when their runtime class is exactly RequestType; any
                // other kind object is ignored.
                if (result.getRequestKind() != null && result.getRequestKind().getClass() == RequestEvent.RequestType.class) {
                    switch ((RequestEvent.RequestType) result.getRequestKind()) {
                        case FscGetKey:
                            sharedKey = (FscGetKeyResult) result.getPayload();
                            // Get-key and cert-list responses also carry configuration JSON, and
                            // applying it may reset the HTTP client or prompt for a certificate.
                            applyConfiguration(sharedKey.getJson());
                            break;
                        case FscCertList:
                            certList = (FscCertList) result.getPayload();
                            applyConfiguration(certList.getJson());
                            break;
                        case FscCertListIntegrity:
                            certListIntegrity = (FscCertListIntegrity) result.getPayload();
                            break;
                        case FscPutKey:
                            putKeyResult = (Boolean) result.getPayload();
                            break;
                        case SecWrappedKey:
                            wrappedKey = (WrappedKeyResponse) result.getPayload();
                            break;
                        case SecGenerateWrappedKey:
                            wrappedKeyResponse = (GenerateWrappedKeyResponse) result.getPayload();
                            break;
                        case SecSignRequest:
                            signRequest = (SignatureResult) result.getPayload();
                            break;
                        case SecGetSignCertificateAndKey:
                            signCertificateAndKey = (GetSignCertificateAndKeyResponse) result.getPayload();
                            break;
                        default:
                            break;
                    }
                }
            } else if (result.getRequestKind() != null && result.getRequestKind().getClass() == RequestEvent.RequestType.class) {
                switch ((RequestEvent.RequestType) result.getRequestKind()) {
                    case FscGetKey:
                        getMainClient().addPendingMessage(
                                new Alert(Alert.ErrorKind.Sec,
                                        new FscRequestException(getMainClient().getString(R.string.StrErrCryptCouldNotReadSharedKey))
                                ));
                        getMainClient().showErrorDialog(true);
                        break;
                    default:
                        if (Log2.initConfig(getMainClient())) {
                        }
                        break;
                }
            }
        }
    }

    /** Clears reference to existing http client*/
    private void clearActiveRequest() {
        // Shuts down the shared client before dropping it, so the next createRequestHandler call
        // builds a new one.
        if (activeRequest != null) {
            activeRequest.shutdown();
        }
        activeRequest = null;
    }

    // An empty map with capacity 2 when a session with a dispatcher exists, otherwise null; passed
    // with each key-server request.
    static Map<String, String> newAttributeMap() {
        return getActiveSession() != null && getActiveSession().getRequestDispatcher() != null ? new HashMap<String, String>(2) : null;
    }

    // Always null; used as the header map for requests not sent through the shared HTTP client.
    private static Map<String, String> noHeaders() {
        return null;
    }

    // Null when there is no app instance; request methods send nothing in that case.
    private static Session getActiveSession() {
        return getMainClient() != null ? getMainClient().getConfig() : null;
    }

    // No null check, so it needs a running app instance.
    private static ServiceRegistry getTracker() {
        return getMainClient().getStatsManager();
    }

    private static OfflineStatus getLicenseInfo() {
        return getMainClient() != null ? getMainClient().getAccount() : null;
    }

    // App singleton through which strings, alerts, dialogs, session and statistics are reached.
    private static CmisClientApp getMainClient() {
        return CmisClientApp.getInstance();
    }

    // Returns the three custom attributes for each signer, keyed by identifiers that
    // verifySignedData reads back. All three default to empty text; e.g. with no session, or a
    // configuration with no group, the map holds three empty values.
    private Map<String, String> buildSignedAttributes(final long startTrace) {
        final Map<String, String> signedAttrs = new HashMap<>(3);
        String grp = "";
        String userCertRef = "";
        String teamroomFingerpringtRef = "";
        if (getActiveSession() != null) {
            // The guard checks the Session, but the group comes from the FscConfiguration field.
            grp = config.getGroup();
            if (!StringUtils.isNullOrEmpty(grp)) {
                // Getting the room identifier may send a get-key request; it becomes null on
                // failure. The fingerprint is computed from the entry's alternate URL and that
                // identifier.
                userCertRef = getCachedIdentifier(startTrace);
                teamroomFingerpringtRef = Fingerprints.compute(settings.getAlternateUrl(), userCertRef);
            } else {
                grp = "";
            }
        }
        signedAttrs.put("1.3.6.1.4.1.17100.2.1", grp);
        signedAttrs.put("1.3.6.1.4.1.17100.2.2", userCertRef);
        signedAttrs.put("1.3.6.1.4.1.17100.2.3", teamroomFingerpringtRef);
        return signedAttrs;
    }

    // Creates the loader and validator once and caches them, naming the trust and certificate
    // stores and turning revocation checks off for every validation made through it.
    private CertificateValidator getCertValidator() {
        if (certStores == null) {
            certStores = new TrustStoreLoader(this);
            certStores.setTrustStoreName("truststore");
            certStores.setCertStoreName("certstore");
        }
        if (certValidator == null) {
            certValidator = CertificateValidator.getInstance();
            certValidator.setTrustStoreLoader(certStores);
            certValidator.setCheckRevocation(false);
        }
        return certValidator;
    }

    // Requests the certificate list without the shared HTTP client; fetchWrappedKey expects it in
    // certList when this returns. Failures queue an alert and return false.
    private boolean requestCertificateList(final long startTrace) {
        boolean certUpdateRequested = false;
        final Session config = getActiveSession();
        if (config != null && settings != null) {
            final EventLogger webService = getTracker().getWebService();
            try {
                webService.logWithArgs(startTrace, 1005L, (byte) 50, (byte) 1, settings);
                config.getRequestDispatcher().sendGetCertListRequest(config, noHeaders(), settings, true, startTrace, this);
                certUpdateRequested = true;
            } catch (final Exception e) {
                getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
                getMainClient().showErrorDialog(true);
            } finally {
                webService.log(startTrace, 1005L, (byte) 50, (byte) 2);
            }
        }
        return certUpdateRequested;
    }

    // Uploads the generated wrapped key together with the certificate list; fetchWrappedKey
    // expects the outcome in putKeyResult. Failures queue an alert and return false.
    private boolean storeWrappedKey(final long startTrace) {
        boolean keyStored = false;
        final Session config = getActiveSession();
        if (config != null && settings != null) {
            final EventLogger webService = getTracker().getWebService();
            try {
                webService.logWithArgs(startTrace, 1007L, (byte) 50, (byte) 1, settings);
                config.getRequestDispatcher().sendPutKeyRequest(config, noHeaders(), settings, certList, wrappedKeyResponse, true, startTrace, this);
                keyStored = true;
            } catch (final Exception e) {
                getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
                getMainClient().showErrorDialog(true);
            } finally {
                webService.log(startTrace, 1007L, (byte) 50, (byte) 2);
            }
        }
        return keyStored;
    }


    // Sends the certificate list to the key servers over the shared client; fetchWrappedKey
    // expects wrappedKeyResponse to be set when this returns. Needs a non-empty key-server list,
    // otherwise it sends nothing.
    private boolean sendCertList(final long startTrace) {
        boolean certInfoPending = false;
        final Session config = getActiveSession();
        if (config != null && settings != null && this.config != null && !this.config.getKeyServers().isEmpty()) {
            final List<String> keyServers = this.config.getKeyServers();
            final EventLogger webService = getTracker().getWebService();
            try {
                webService.logWithArgs(startTrace, 1013L, (byte) 50, (byte) 1, settings);
                config.getRequestDispatcher().sendCertListRequest(config, createRequestHandler(), newAttributeMap(), keyServers, settings, certList, true, startTrace, this);
                certInfoPending = true;
            } catch (final Exception e) {
                getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
                getMainClient().showErrorDialog(true);
            } finally {
                webService.log(startTrace, 1013L, (byte) 50, (byte) 2);
            }
        }
        return certInfoPending;
    }

    // Asks the key servers for the signing certificate and ids; resolveSignCertificate expects
    // them in signCertificateAndKey when this returns. Needs a non-empty key-server list.
    private boolean requestCertificateCheck(final long startTrace) {
        boolean certUpdateRequested = false;
        final Session config = getActiveSession();
        if (config != null && settings != null && this.config != null && !this.config.getKeyServers().isEmpty()) {
            final List<String> keyServers = this.config.getKeyServers();
            final EventLogger webService = getTracker().getWebService();
            try {
                webService.logWithArgs(startTrace, 1018L, (byte) 50, (byte) 1, settings);
                config.getRequestDispatcher().sendPlainRequest(config, createRequestHandler(), newAttributeMap(), keyServers, settings, true, startTrace, this);
                certUpdateRequested = true;
            } catch (final Exception e) {
                getMainClient().addPendingMessage(new Alert(Alert.ErrorKind.Sec, e));
                getMainClient().showErrorDialog(true);
            } finally {
                webService.log(startTrace, 1018L, (byte) 50, (byte) 2);
            }
        }
        return certUpdateRequested;
    }

    // Creates the shared client once per operation. The alias is the user's choice from
    // applyConfiguration, else the session's stored encryption certificate; client certificate
    // authentication is requested only when an alias is present. Returns null when there is no
    // session.
    protected TelemetryHttpClient createRequestHandler() {
        if (activeRequest == null) {
            final Session session = getActiveSession();
            if (session != null) {
                final String alias = !StringUtils.isNullOrEmpty(selectedCertificate) ? selectedCertificate : getMainClient().getSession().getEncryptionCertificate();
                activeRequest = session.createHttpClient(session.getTransport(), false, false, null, null,
                        !StringUtils.isNullOrEmpty(alias), alias);
            }
        }
        return activeRequest;
    }
}
