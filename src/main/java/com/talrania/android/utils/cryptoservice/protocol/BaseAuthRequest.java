/*
 * Minimal WebServiceJob base for dispatcher requests that need no URL, request path or transport
 * of their own. The transport is taken from the store's config and no URL list is given.
 * sendRequest reports success without sending anything, and parsing yields null; subclasses supply
 * the remaining job methods.
 */
package com.talrania.android.utils.cryptoservice.protocol;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.WebServiceJob;
import com.talrania.android.utils.webservice.WebServiceManager;

import java.net.MalformedURLException;
import java.util.Map;

public abstract class BaseAuthRequest extends WebServiceJob {

    protected BaseAuthRequest(String jobHandler, FscRequestDispatcher client, CertificateSource store, CmisEntry entry, Map<String, String> headers, long timeout, ResultListener listener) {
        // store, its getStore() and that store's getConfig() must not be null; the transport comes
        // from there rather than from the caller.
        super(jobHandler, client, store, store.getStore(), entry, null, store.getStore().getConfig().getTransport(), headers, null, timeout, listener);
    }

    @Override
    protected Object parseResponse(DownloadResponse response, String mediaType) throws HttpException, MalformedURLException {
        return null;
    }

    @Override
    protected String buildUrl(String url) {
        return null;
    }

    @Override
    protected void prepare(long timeout) {

    }

    @Override
    protected boolean sendRequest(String requestBody, Map<String, String> headers, long timeout) {
        // Returns true without a network call, so the job proceeds with the body and headers
        // unchanged.
        return true;
    }

    @Override
    protected String getRequestPath() {
        return null;
    }

    @Override
    protected WebServiceManager getManager() {
        return getClient();
    }

    @Override
    protected boolean isRetryable() {
        return true;
    }

    @Override
    protected boolean requiresCheck() {
        return false;
    }

    protected FscRequestDispatcher getClient() {
        return (FscRequestDispatcher)manager;
    }
}
