/*
 * Walks a MIME part from the outside in and turns each nested signed, enveloped or plain body into
 * an ESSLayer. The layers are appended to _layers in the order they are met, so index 0 is the
 * outermost. parsePart resets state and calls processDataHandler, which recurses once for each
 * nested data handler. Enveloped layers are decrypted with a key looked up in the key database.
 * Signed layers have their signatures checked by verifySignatures, which falls back to the
 * certificate database, and their MLExpansionHistory and ReceiptRequest attributes examined. The
 * databases, owner, security-label handler and logger must be set before parsePart; a failure is
 * stored on its layer and thrown as an ESSLayerException.
 */
package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLExpansionLoopException;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SecurityLabelException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Class for parsing MIME Body Parts which have a hierarchical structure of layers, e.g. one or
 * more layers of SignedData followed by an EnvelopedData layer.
 *
 */
public class ESSLayers {
    /**
     * Depth of the data handler being processed; it starts at -1 so the first handler gets depth
     * 0, and getNumberOfLayers adds one back.
     */
    private int _layerCount;
    /**
     * Depth of the first signed layer found with an MLExpansionHistory attribute, or -1.
     */
    private int _outerSignedIndex;
    /**
     * Depth of a signed layer with a ReceiptRequest attribute, or -1; a deeper such layer
     * overwrites it, since layers are visited outside-in.
     */
    private int _innerSignedIndex;
    /**
     * Depth of the first enveloped layer met; deeper ones do not overwrite it.
     */
    private int _envelopedIndex;

    /**
     * Compared with each mail list identifier in an MLExpansionHistory to detect expansion loops;
     * null disables that check.
     */
    private EntityIdentifier _owner;
    private KeyDatabase _keyDatabase;
    private CertificateDatabase _certificateDatabase;
    private SecurityLabelHandler _securityLabelHandler;

    /**
     * ESSLayer objects, outermost first; every layer that fails is already in this list when its
     * exception is thrown, so callers can inspect it.
     */
    private Vector _layers;

    /**
     * When true, the first failed signature check aborts parsing with
     * SIGNATURE_VERIFICATION_ERROR; otherwise failures are only recorded in the per-signer
     * results.
     */
    private boolean _verifySignatures;

    private PrintWriter _logWriter;
    private String _logPrefix;
    private String _logName;

    ESSLayers() {
        initialize();
    }

    ESSLayers(EntityIdentifier owner) {
        this();
        _owner = owner;
    }

    /**
     * Used by toString; plain layers have type -1 and never match a signed or enveloped code.
     */
    private int countLayersOfType(int type) {
        ESSLayer[] allLayers = getAllLayers();
        int count = 0;

        for (int i = 0; i < allLayers.length; i++) {
            if (allLayers[i].getType() == type) {
                count++;
            }
        }
        return count;
    }

    private void log(String message) {
        logMessage(message, false);
    }

    /**
     * With asMultiline, each newline-separated piece goes on its own prefixed line and
     * continuation lines are indented by one space; with no writer set, nothing is logged.
     */
    private void logMessage(String message, boolean asMultiline) {
        if (_logWriter != null) {
            if (asMultiline) {
                StringTokenizer tokenizer = new StringTokenizer(message, "\n");
                String firstToken = tokenizer.nextToken();
                _logWriter.println((_logPrefix == null ? "" : _logPrefix + ": ") + firstToken);
                while (tokenizer.hasMoreTokens()) {
                    _logWriter.println((_logPrefix == null ? "" : _logPrefix + ": ") + " " + tokenizer.nextToken());
                }
            } else {
                _logWriter.println((_logPrefix == null ? "" : _logPrefix + ": ") + message);
            }
        }
    }

    /**
     * Handles one data handler and recurses into the next handler inside it, so a message nested
     * three layers deep causes three nested calls; a null handler ends the descent without adding
     * a layer.
     */
    private void processDataHandler(DataHandler dataHandler) throws ESSLayerException, MessagingException {
        Object content = null;
        if (dataHandler != null) {
            // Depth is raised before the content is read, so even a layer that fails to parse gets
            // its own index.
            _layerCount++;
            log("Processing layer at level " + _layerCount);
            try {
                content = dataHandler.getContent();
            } catch (IOException e) {
                log("Error parsing part content: " + e.toString());
                // The failed layer has no content, only the handler, so callers can still reach
                // the raw data.
                ESSLayer layer = new ESSLayer();
                layer.setDataHandler(dataHandler);
                ESSLayerException layerException = new ESSLayerException(
                  ESSLayerException.CONTENT_PARSING_PROBLEM, e, layer);
                layer.setException(layerException);
                _layers.addElement(layer);
                throw layerException;
            }

            // A body part wrapper is unwrapped in place: its own handler and content replace the
            // outer ones, so the wrapper and its payload count as one layer.
            if (content instanceof Part) {
                Part part = (Part)content;
                try {
                    logMessage("Layer is part with content type " + ((Part)content).getContentType(), true);
                } catch (MessagingException e) {
                    log("Layer is part; error getting content type: " + e.getMessage());
                }
                try {
                    dataHandler = part.getDataHandler();
                    // Installs the S/MIME command map on the part's handler before its content is
                    // read, as is done for each handler this class reads.
                    SMimeParameters.setDataHandlerCommandMap(dataHandler);
                    content = part.getContent();
                } catch (Exception e) {
                    log("Error parsing part content: " + e.toString());
                    ESSLayer layer = new ESSLayer();
                    layer.setDataHandler(dataHandler);
                    ESSLayerException layerException = new ESSLayerException(
                      ESSLayerException.CONTENT_PARSING_PROBLEM, e, layer);
                    layer.setException(layerException);
                    _layers.addElement(layer);
                    throw layerException;
                }
            }

            if (content instanceof EncryptedContent) {
                EncryptedContent encryptedContent = (EncryptedContent)content;

                ESSLayer layer = new EnvelopedESSLayer(encryptedContent);
                layer.setDataHandler(dataHandler);
                _layers.addElement(layer);
                EnvelopedESSLayer envelopedLayer = (EnvelopedESSLayer)layer;

                // Only the outermost enveloped layer's depth is kept.
                if (_envelopedIndex == -1) {
                    _envelopedIndex = _layerCount;
                }

                log("Layer is enveloped (content type "
                  + encryptedContent.getContentType() + "). Searching for decryption key");
                Key secretKey = null;
                KeyIdentifier recipientIdentifier = null;
                // Tries each identifier of each recipient in turn and stops at the first key the
                // database returns; a database error for one identifier is logged and the search
                // continues. Without a key database no key is found.
                if (_keyDatabase != null) {
                    RecipientInfo[] recipientInfos = encryptedContent.getRecipientInfos();
                    for (int i = 0; i < recipientInfos.length; i++) {
                        RecipientInfo recipientInfo = recipientInfos[i];
                        KeyIdentifier[] keyIdentifiers = recipientInfo.getRecipientIdentifiers();
                        if (keyIdentifiers != null) {
                            for (int j = 0; j < keyIdentifiers.length; j++) {
                                recipientIdentifier = keyIdentifiers[j];
                                try {
                                    secretKey = _keyDatabase.getKey(recipientIdentifier);
                                } catch (KeyDatabaseException e) {
                                    log("Problem to fetch key from database: " + e.getMessage()
                                      + ". Trying next one.");
                                }
                                if (secretKey != null) {
                                    break;
                                }
                            }
                        }
                        // Leaves the outer loop as well once a key is found, so
                        // recipientIdentifier still names the identifier that matched.
                        if (secretKey != null)
                            break;
                    }
                }

                // Example: recipients with identifiers A and B, neither known to the database,
                // leave secretKey null, and NO_DECRYPTION_KEY is thrown for the enveloped layer.
                if (secretKey == null) {
                    log("Cannot decrypt layer; no key available.");
                    ESSLayerException layerException = new ESSLayerException(
                      ESSLayerException.NO_DECRYPTION_KEY, envelopedLayer);
                    layer.setException(layerException);
                    throw layerException;
                } else {
                    log("Found decryption key for recipient " + recipientIdentifier);
                    log("Decrypting content encryption key...");
                    try {
                        // The matching identifier is passed with the key so the content encryption
                        // key is unwrapped for that recipient; the layer is marked decrypted only
                        // if this succeeds.
                        encryptedContent.decryptSymmetricKey(secretKey, recipientIdentifier);
                        envelopedLayer.setDecrypted(true);
                    } catch (Exception e) {
                        log("Error decrypting content encryption key: " + e.toString());
                        ESSLayerException layerException = new ESSLayerException(
                          ESSLayerException.CEK_DECRYPTION_ERROR, e, envelopedLayer);
                        layer.setException(layerException);
                        throw layerException;
                    }
                    try {
                        // Descends into the decrypted content; any failure below, including an
                        // ESSLayerException from a deeper layer, is rethrown as
                        // CONTENT_PARSING_PROBLEM on this enveloped layer, with the deeper
                        // exception as its cause.
                        processDataHandler(encryptedContent.getDataHandler());
                    } catch (Exception e) {
                        log("Error parsing content: " + e.toString());
                        ESSLayerException layerException = new ESSLayerException(
                          ESSLayerException.CONTENT_PARSING_PROBLEM, e, layer);
                        layer.setException(layerException);
                        throw layerException;
                    }
                }

            } else if (content instanceof SignedContent) {
                SignedContent sContent = (SignedContent)content;
                // The handler must be set before the content is read, because reading it is where
                // a SecurityLabelException can arise.
                sContent.setSecurityLabelHandler(_securityLabelHandler);
                ESSLayer layer = new SignedESSLayer(sContent);
                layer.setDataHandler(dataHandler);
                SignedESSLayer signedLayer = (SignedESSLayer)layer;
                _layers.addElement(signedLayer);
                logMessage("Layer is signed (content type " + sContent.getContentType() + ").", true);

                log("Getting layer content");
                Object sContentContent = null;
                DataHandler signedDataDataHandler = null;
                try {
                    // The inner content is read before verification, so a label restriction or
                    // parse error stops processing before any signature is checked.
                    signedDataDataHandler = sContent.getDataHandler();
                    SMimeParameters.setDataHandlerCommandMap(signedDataDataHandler);
                    sContentContent = signedDataDataHandler.getContent();
                } catch (SecurityLabelException e) {
                    log("Detected content access restriction by SecurityLabel attribute.");
                    ESSLayerException layerException = new ESSLayerException(
                      ESSLayerException.SECURITY_LABEL, e, signedLayer);
                    layer.setException(layerException);
                    throw layerException;
                } catch (Exception e) {
                    log("Error parsing content of signed layer: " + e.toString());
                    ESSLayerException layerException = new ESSLayerException(
                      ESSLayerException.CONTENT_PARSING_PROBLEM, e, signedLayer);
                    layer.setException(layerException);
                    throw layerException;
                }

                SignerInfoVerificationResult[] siResults = null;
                log("Verifying signatures...");
                try {
                    // With _verifySignatures off, verifySignatures never throws, and bad
                    // signatures only show up in the per-signer results.
                    siResults = verifySignatures(sContent, _verifySignatures);
                } catch (CMSSignatureException e) {
                    // After an aborting failure the layer keeps no per-signer results at all.
                    signedLayer.setSignerInfoVerificationResults(null);
                    ESSLayerException layerException = new ESSLayerException(
                      ESSLayerException.SIGNATURE_VERIFICATION_ERROR, e, signedLayer);
                    signedLayer.setException(layerException);
                    throw layerException;
                }
                signedLayer.setSignerInfoVerificationResults(siResults);

                // check for MLExpansionHistory attribute
                if (siResults.length > 0) {
                    // Once an outer layer has been found, deeper signed layers are not searched
                    // for MLExpansionHistory.
                    if (_outerSignedIndex == -1) {
                        log("No signed outer layer so far. Search for MLExpansionHistory attribute");
                        SignerInfo[] signerInfos;
                        try {
                            // Collects the SignerInfos that carry the attribute; an ESSException
                            // here is reported as differing copies of the attribute between
                            // signers.
                            signerInfos = ESSUtil.getSignerInfosWithAttribute(sContent,
                              MLExpansionHistory.oid, true);
                        } catch (CodingException e) {
                            log("Error parsing MLExpansionHistory attribute: " + e.toString());
                            ESSLayerException layerException = new ESSLayerException(
                              ESSLayerException.ATTRIBUTE_PARSING_ERROR, "Error parsing MLExpansionHistory attribute: " + e.toString(), e, signedLayer);
                            layer.setException(layerException);
                            throw layerException;
                        } catch (ESSException e) {
                            log("Error: There are MLExpansionHistory attributes in the SignedData layer that are not identical.");
                            ESSLayerException layerException = new ESSLayerException(
                              ESSLayerException.ATTRIBUTE_MISMATCH, "There are MLExpansionHistory attributes in the SignedData layer that are not identical.", signedLayer);
                            layer.setException(layerException);
                            throw layerException;
                        }

                        if (signerInfos.length > 0) {
                            log("Detected MLExpansionHistory attriute.");
                            MLExpansionHistory mlExpansionHistory = null;
                            try {
                                // The first SignerInfo's value stands for all, since the copies
                                // must match; a read failure is logged and leaves the history
                                // null, which skips the loop check but still marks this as the
                                // outer layer.
                                mlExpansionHistory = (MLExpansionHistory)signerInfos[0].getSignedAttributeValue(MLExpansionHistory.oid);
                            } catch (CMSException e) {
                                log("Error getting MLExpansionHistory attribute: " + e.toString());
                            }

                            signedLayer.setMLExpansionHistory(signerInfos, mlExpansionHistory);
                            signedLayer.setIsOuterLayer(true);
                            // With a signed layer at depth 0 carrying the history and wrapping an
                            // enveloped layer at depth 1, the outer signed index becomes 0.
                            _outerSignedIndex = _layerCount;

                            if (_owner != null && mlExpansionHistory != null) {
                                log("Check for mail list expansion loop...");
                                MLData[] mlDataList = mlExpansionHistory.getMLDataList();
                                // Finding the owner among the lists that already expanded this
                                // message means it has passed through this list before, so parsing
                                // stops with MAIL_LIST_EXPANSION_LOOP.
                                for (int i = 0; i < mlDataList.length; i++) {
                                    if (mlDataList[i].getMailListIdentifier().equals(_owner)) {
                                        log("Error: Detected mail list expandion loop for "
                                          + _owner);
                                        ESSLayerException layerException = new ESSLayerException(
                                          ESSLayerException.MAIL_LIST_EXPANSION_LOOP,
                                          new MLExpansionLoopException(_owner), signedLayer);
                                        layer.setException(layerException);
                                        throw layerException;
                                    }
                                }
                            }
                        } else {
                            log("No MLExpansionHistory found.");
                        }
                    }

                    // A signed layer whose content is encrypted counts as outer even without
                    // MLExpansionHistory, but the outer index stays unset; this affects the
                    // ReceiptRequest check below.
                    if (_outerSignedIndex == -1
                      && signedLayer.isOuterLayer() == false
                      && sContentContent instanceof EncryptedContent) {
                        signedLayer.setIsOuterLayer(true);
                    }

                    log("Search for ReceiptRequest attribute");
                    SignerInfo[] signerInfos;
                    try {
                        // Unlike the MLExpansionHistory search, this one runs on every signed
                        // layer that has signers.
                        signerInfos = ESSUtil.getSignerInfosWithAttribute(sContent,
                          ReceiptRequest.oid, true);
                    } catch (CodingException e) {
                        log("Error parsing ReceiptRequest attribute: " + e.toString());
                        ESSLayerException layerException = new ESSLayerException(
                          ESSLayerException.ATTRIBUTE_PARSING_ERROR, "Error parsing ReceiptRequest attribute: " + e.toString(), e, signedLayer);
                        layer.setException(layerException);
                        throw layerException;
                    } catch (ESSException e) {
                        log("Error: There are ReceiptRequest attributes in the SignedData layer that are not identical.");
                        ESSLayerException layerException = new ESSLayerException(
                          ESSLayerException.ATTRIBUTE_MISMATCH, "There are ReceiptRequest attributes in the SignedData layer that are not identical.", signedLayer);
                        layer.setException(layerException);
                        throw layerException;
                    }

                    if (signerInfos.length > 0) {
                        log("Detected ReceiptRequest attribute.");
                        ReceiptRequest receiptRequest = null;
                        try {
                            receiptRequest = (ReceiptRequest)signerInfos[0].getSignedAttributeValue(ReceiptRequest.oid);
                        } catch (CMSException e) {
                            log("Error getting ReceiptRequest attribute: " + e.toString());
                        }
                        signedLayer.setReceiptRequest(signerInfos, receiptRequest);
                        // Set before the outer-layer test, so the index still points at this layer
                        // when RECEIPT_REQUEST_IN_OUTER_LAYER is thrown.
                        _innerSignedIndex = _layerCount;

                        if (signedLayer.isOuterLayer()) {
                            log("Error: ReceiptRequest attribute not allowed in outer signed layer.");
                            ESSLayerException layerException = new ESSLayerException(
                              ESSLayerException.RECEIPT_REQUEST_IN_OUTER_LAYER, "ReceiptRequest attribute not allowed in outer signed layer", signedLayer);
                            layer.setException(layerException);
                            throw layerException;
                        }

                    } else {
                        log("No ReceiptRequest attribute found.");
                    }
                }
                // Recurses into the signed content, which may be plain data or another signed or
                // enveloped layer.
                processDataHandler(signedDataDataHandler);
            } else {
                log("Layer is neither signed nor encrypted.");
                // Plain content becomes a layer of type -1; only a nested Message is descended
                // into, and any other content ends the walk here.
                ESSLayer layer = new ESSLayer(content);
                layer.setDataHandler(dataHandler);
                _layers.addElement(layer);
                if (content instanceof Message) {
                    log("Content is a Nested Message");
                    // The handler passed on is the one whose content is the Message, so the next
                    // call unwraps it as a Part and reads its body.
                    processDataHandler(dataHandler);
                }
            }
        }
    }

    /**
     * Checks each SignerInfo in order and returns one result per signer in the same order, or an
     * empty array when there are none.
     */
    private SignerInfoVerificationResult[] verifySignatures(SignedContent sContent, boolean throwException)
            throws CMSSignatureException {
        SignerInfoVerificationResult[] result = new SignerInfoVerificationResult[0];
        SignerInfo[] signerInfos = sContent.getSignerInfos();
        int numberOfSignerInfos = signerInfos.length;

        if (numberOfSignerInfos != 0) {
            result = new SignerInfoVerificationResult[numberOfSignerInfos];
            for (int j = 0; j < signerInfos.length; j++) {
                CertificateIdentifier sid = signerInfos[j].getSignerIdentifier();
                logMessage("Verifying signature of signer:\n" + sid, true);
                SignerInfoVerificationResult sivRes = new SignerInfoVerificationResult(sid);
                X509Certificate signerCert = null;
                try {
                    // A signer certificate missing from the SignedData raises CMSException; only
                    // then is the certificate database asked, and its errors are only logged.
                    signerCert = sContent.getCertificate(sid);
                } catch (CMSException e) {
                    if (_certificateDatabase != null) {
                        log("Certificate not included in SignedData object; trying to fetch it from certificate database");
                        try {
                            signerCert = _certificateDatabase.getCertificate(sid);
                        } catch (CertificateDatabaseException e1) {
                            log("Problem to fetch certificate from database: "
                              + e1.getMessage());
                        }
                    }
                }
                // A missing certificate is recorded on the result as CertificateNotFoundException;
                // verify is still called below, and its failure can replace that exception.
                if (signerCert == null) {
                    log("Cannot verify signature. Certificate not available for signer\n:" + sid);
                    sivRes.setException(new CertificateNotFoundException("Certificate not available!", sid));
                }

                try {
                    sContent.verify(signerCert);
                    log("Signature successfully verified.");
                    // Status 1 is set only after verify returns normally.
                    sivRes.setVerificationStatus(1);
                } catch (CMSSignatureException e) {
                    log("Signature verification failed: " + e.toString());
                    sivRes.setException(e);
                    Exception wrappedException = e.getWrappedException();
                    // unsupported algorithms and coding problems do not count as failed verification
                    if (!(wrappedException instanceof NoSuchAlgorithmException
                      || wrappedException instanceof CodingException)) {
                        // Example: a failure wrapping a NoSuchAlgorithmException keeps the
                        // exception on the result but does not get status 2.
                        sivRes.setVerificationStatus(2);
                    }
                    // Throwing here discards the results of signers already checked; the caller
                    // then clears the layer's results.
                    if (throwException) {
                        throw e;
                    }
                }
                result[j] = sivRes;
            }
        } else {
            log("No SignerInfos included.");
        }
        return result;
    }


    /**
     * Resets all indices and the layer list; parsePart calls it, so one ESSLayers object can parse
     * several parts in turn.
     */
    private void initialize() {
        _layerCount = -1;
        _outerSignedIndex = -1;
        _innerSignedIndex = -1;
        _envelopedIndex = -1;

        _layers = new Vector();
    }

    String getLogName() {
        return _logName;
    }

    void setCertificateDatabase(CertificateDatabase certificateDatabase) {
        _certificateDatabase = certificateDatabase;
    }

    void setKeyDatabase(KeyDatabase keyDatabase) {
        _keyDatabase = keyDatabase;
    }

    /**
     * With no prefix, the log name becomes the prefix; with both, each line starts with
     * prefix(logName).
     */
    void setLogger(String prefix, String logName, PrintWriter logWriter) {
        _logName = logName;
        if (prefix == null) {
            _logPrefix = logName;
        } else {
            if (logName != null) {
                _logPrefix = prefix + "(" + logName + ")";
            }
        }
        _logWriter = logWriter;
    }

    /**
     * Resets state and walks the part's layers; a MessagingException at the top level becomes
     * CONTENT_PARSING_PROBLEM on a layer built around the part itself.
     */
    void parsePart(Part part) throws ESSLayerException {
        initialize();

        log("Searching layers.");
        try {
            DataHandler dataHandler = part.getDataHandler();
            SMimeParameters.setDataHandlerCommandMap(dataHandler);
            processDataHandler(dataHandler);
        } catch (MessagingException e) {
            log("Error parsing part content: " + e.toString());
            // The part itself becomes the layer's content, with no data handler attached.
            ESSLayer layer = new ESSLayer(part);
            ESSLayerException layerException = new ESSLayerException(
              ESSLayerException.CONTENT_PARSING_PROBLEM, e, layer);
            layer.setException(layerException);
            _layers.addElement(layer);
            throw layerException;
        }

        int numLayers = _layers.size();
        ESSLayer[] layers = new ESSLayer[numLayers];
        _layers.copyInto(layers);
        log("Finished. Detected " + numLayers + " layers.");
    }

    void setVerifySignatures(boolean verifySignatures) {
        _verifySignatures = verifySignatures;
    }

    /**
     * Returns a new array each time, so callers can change it without affecting _layers.
     */
    public ESSLayer[] getAllLayers() {
        ESSLayer[] allLayers = new ESSLayer[_layers.size()];
        _layers.copyInto(allLayers);
        return allLayers;
    }

    /**
     * Returns the layer index of the layer containing the encrypted content.
     *
     * @return the index of the layer where the enveloped layer is or -1, if no such layer exist.
     */
    public int getIndexOfEnvelopedLayer() {
        return _envelopedIndex;
    }

    /**
     * Returns the layer index of the inner signed layer. This is the innermost signed layer, which does not include the
     * MLExpansionHistory attribute.
     *
     * @return the index of the inner signed layer or -1, if no such layer exists, i.e. no layer containing the ReceiptRequest
     *         attribute.
     */
    public int getIndexOfInnerSignedLayer() {
        return _innerSignedIndex;
    }

    /**
     * Returns the index of the outer signed layer. This is the outermost signed layer including the MLExpansionHistory
     * attribute.
     *
     * @return the index of the outer signed layer or -1, if no such layer exists, i.e. no layer containing the
     *         MLExpansionHistory attribute (:= the top layer).
     */
    public int getIndexOfOuterSignedLayer() {
        return _outerSignedIndex;
    }

    /**
     * Returns the innermost layer.
     *
     * @return the innermost layer.
     */
    public ESSLayer getInnermostLayer() {
        // Vector.lastElement throws NoSuchElementException when no layer was parsed;
        // getOutermostLayer behaves the same way.
        return (ESSLayer)_layers.lastElement();
    }

    public ESSLayer getLayerAtIndex(int index) {
        // Index 0 is the outermost layer; an index outside the list throws
        // ArrayIndexOutOfBoundsException.
        return (ESSLayer)_layers.elementAt(index);
    }

    public int getNumberOfLayers() {
        // Counted from the depth counter rather than the list size; right after a reset it is 0.
        return _layerCount + 1;
    }

    /**
     * Returns the outermost layer.
     *
     * @return the top layer.
     */
    public ESSLayer getOutermostLayer() {
        return (ESSLayer)_layers.firstElement();
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        if (_owner != null) {
            result.append("Owner: " + _owner + "\n");
        }

        int numberOfLayers = getNumberOfLayers();
        // Example: one signed layer wrapping one enveloped layer gives "Contains 2 layers( 1
        // signed, 1 encrypted)".
        result.append("Contains " + numberOfLayers + " layer");
        if (numberOfLayers != 1) {
            result.append("s");
        }

        int numberOfSignedLayers = countLayersOfType(ESSLayer.SIGNED_DATA);
        int numberOfEnvelopedLayers = countLayersOfType(ESSLayer.ENVELOPED_DATA);

        result.append("( " + numberOfSignedLayers + " signed, " + numberOfEnvelopedLayers + " encrypted)");

        return result.toString();
    }

}
