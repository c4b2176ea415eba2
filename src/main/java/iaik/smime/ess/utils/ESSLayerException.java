/*
 * Reports a failure while parsing one ESS layer. It carries a reason code from the constants
 * below, the layer where parsing stopped and, optionally, the exception that caused it. The
 * message starts with getReasonMsg for the reason, followed by any text the caller gives. The
 * four-argument constructor is the exception: it uses the caller's message alone.
 */
package iaik.smime.ess.utils;

import iaik.smime.ess.ESSException;

/**
 * Exceptions thrown when parsing ESSLayers.
 *
 */
public class ESSLayerException extends ESSException {
    public static final int CONTENT_PARSING_PROBLEM = 0;
    public static final int NO_DECRYPTION_KEY = 1;
    public static final int CEK_DECRYPTION_ERROR = 2;
    public static final int ATTRIBUTE_PARSING_ERROR = 3;
    public static final int ATTRIBUTE_MISMATCH = 4;
    public static final int MAIL_LIST_EXPANSION_LOOP = 5;
    public static final int SECURITY_LABEL = 6;
    public static final int RECEIPT_REQUEST_IN_OUTER_LAYER = 7;
    public static final int SIGNATURE_VERIFICATION_ERROR = 8;

    private ESSLayer _layer;
    private Exception _wrappedException;
    private int _reason;

    /**
     * Message is just the fixed reason text, for example "No decryption key." for reason 1.
     */
    public ESSLayerException(int reason, ESSLayer layer) {
        super(getReasonMsg(reason));
        _reason = reason;
        _layer = layer;
    }

    public ESSLayerException(int reason, Exception wrappedException, ESSLayer layer) {
        // wrappedException must not be null, because its message is read to build the text; reason
        // 1 with a cause whose message is "x" gives "No decryption key. x".
        super(getReasonMsg(reason) + " " + wrappedException.getMessage());
        _reason = reason;
        _wrappedException = wrappedException;
        _layer = layer;
    }

    public ESSLayerException(int reason, String message, ESSLayer layer) {
        super(getReasonMsg(reason) + " " + message);
        _reason = reason;
        _layer = layer;
    }

    public ESSLayerException(int reason, String message, Exception wrappedException, ESSLayer layer) {
        // No reason text is prefixed here; ESSLayers passes a complete message when an attribute
        // cannot be parsed.
        super(message);
        _reason = reason;
        _wrappedException = wrappedException;
        _layer = layer;
    }

    /**
     * Maps a reason code to its fixed text; codes outside 0 to 8 match no case and get the initial
     * value back, and the last case needs no break.
     */
    public static String getReasonMsg(int reason) {
        String msg = "";
        switch (reason) {
            case CONTENT_PARSING_PROBLEM:
                msg = "Error parsing content.";
                break;
            case NO_DECRYPTION_KEY:
                msg = "No decryption key.";
                break;
            case CEK_DECRYPTION_ERROR:
                msg = "Error decrypting content encryption key.";
                break;
            case ATTRIBUTE_PARSING_ERROR:
                msg = "Error parsing attribute.";
                break;
            case ATTRIBUTE_MISMATCH:
                msg = "Attributes not identical as required.";
                break;
            case MAIL_LIST_EXPANSION_LOOP:
                msg = "Mail list expansion loop deteceted!";
                break;
            case SECURITY_LABEL:
                msg = "Access denied by SecurityLabel attribute.";
                break;
            case RECEIPT_REQUEST_IN_OUTER_LAYER:
                msg = "ReceipRequest attribute not allowed in outer layer.";
                break;
            case SIGNATURE_VERIFICATION_ERROR:
                msg = "Signature verification error.";
        }
        return msg;
    }

    /**
     * Gets the parsed layer where the exception occurred.
     *
     * @return layer where the Exception occured.
     */
    public ESSLayer getLayer() {
        return _layer;
    }

    /**
     * Returns the reason constant given at construction.
     */
    public int getReason() {
        return _reason;
    }

    /**
     * Null when built by a constructor that takes no exception.
     */
    public Exception getWrappedException() {
        return _wrappedException;
    }
}
