/*
 * Holds one layer of a parsed S/MIME message: its content, the DataHandler it came from, a type
 * code taken from the content's class and any ESSLayerException raised while handling it.
 * ESSLayers fills these in through the package-private setters while parsing, and getContent can
 * load the content from the handler when it is first asked for.
 */
package iaik.smime.ess.utils;

import iaik.smime.EncryptedContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SignedContent;

import java.io.IOException;

import javax.activation.DataHandler;

/**
 * A single layer (signed, enveloped or plain content) of an ESS message.
 *
 */
public class ESSLayer {
    public static final int SIGNED_DATA = 0;
    public static final int ENVELOPED_DATA = 1;

    private ESSLayerException _exception;
    protected DataHandler dataHandler_;
    protected int type_;
    protected Object content_;

    ESSLayer() {
        // -1 marks a layer whose content is neither signed nor enveloped; the public constructor
        // keeps it for plain content.
        type_ = -1;
    }

    public ESSLayer(Object content) {
        this();

        if (content == null) {
            throw new NullPointerException("Cannot create ESSLayer for null content!");
        }

        content_ = content;
        if (content_ instanceof SignedContent) {
            type_ = SIGNED_DATA;
        } else if (content_ instanceof EncryptedContent) {
            type_ = ENVELOPED_DATA;
        }
    }

    protected ESSLayer(Object content, int type) {
        content_ = content;
        type_ = type;
    }

    void setException(ESSLayerException e) {
        _exception = e;
    }

    public Object getContent() throws IOException {
        // Layers built with the no-argument constructor hold only a handler, so the first call
        // fetches the content from it and caches it for later calls.
        if (content_ == null
          && dataHandler_ != null) {
            content_ = dataHandler_.getContent();
        }
        return content_;
    }

    public DataHandler getDataHandler() {
        return dataHandler_;
    }

    public ESSLayerException getException() {
        return _exception;
    }

    public int getType() {
        return type_;
    }

    protected void setDataHandler(DataHandler dataHandler) {
        dataHandler_ = dataHandler;
        SMimeParameters.setDataHandlerCommandMap(dataHandler_);
    }
}
