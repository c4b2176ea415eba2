/*
 * Web view client for a login and content web view. It loads URLs with the configured headers and
 * a telemetry context header, and passes load errors, SSL errors, HTTP auth requests and page
 * start and finish events to the StatusCallbacks host. It also tracks page-ready and history
 * state, which back navigation and reload use. Client certificate requests go through
 * handleClientCertRequest, which either reuses the session's chosen certificate or opens the
 * system alias chooser; KeyChainCallback and ClientCertRunnable then finish the request on
 * background threads. On API 19, certificate-path URLs are fetched by a UrlLoadTask through a
 * static, lazily built certificate HTTP client, and the result comes back to handleMessage as
 * message 4000, 4001 or 4002. The constructor needs a non-null web view, and release() destroys
 * it.
 */
package com.evnetia.android.cmis.client.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClientClassicExt;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.http.TelemetryHttpClient;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.view.SaveWebView;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.cookie.CacheProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class StatusWebViewClient extends WebViewClientClassicExt {

    private static final Log2 LOG = Log2.getLogger(StatusWebViewClient.class);
    /**
     * Certificate HTTP client shared by every instance and thread. getCertClient builds it lazily
     * for the session's chosen alias, and releaseCachedCertClient drops it so that the next fetch
     * builds a new one.
     */
    private static TelemetryHttpClient httpClient = null;

    //-------------------------------------------------------------------------------------

    public interface StatusCallbacks {
        /**
         * Receives HTTP-like statuses: the mapped web view error codes from onReceivedError, and
         * 430 for SSL errors that are not proceeded.
         */
        void onErrorCode(int errorcode, String description);
        /**
         * hostSeen is the current httpAuthSent flag. It is true once credentials were sent or a
         * prompt was requested since the last message 1006.
         */
        void onHttpAuthRequest(WebView view, String currentUrl, String host, String realm, boolean hostSeen);
        void onPageStateChanged(WebView view, String url, boolean started);
        boolean isNavigationAllowed();
        boolean isLoginRequired();
        /**
         * Receives the messages 2 and 4000 to 4002 that the background certificate threads post.
         */
        Handler getHandler3();
        Activity getActivity();
    }

    //-------------------------------------------------------------------------------------

    private class KeyChainCallback implements KeyChainAliasCallback {
        /**
         * Host name or URL that is passed to onReceivedError as the failing URL when the user
         * picks no certificate.
         */
        final String                        host;
        final Handler                       uiHandler;
        private final ClientCertRequestHandler certHandler;
        private final ClientCertRequest request;
        private final UrlLoadTask       loadTask;

        /**
         * Receives the alias chosen by the user and continues or cancels the certificate request.
         */
        public KeyChainCallback(final String serverUrl, final ClientCertRequestHandler certHandler, final UrlLoadTask urlLoad, final ClientCertRequest request, final Handler uiHandler) {
            this.host                       = serverUrl;
            this.certHandler                = certHandler;
            this.loadTask                   = urlLoad;
            this.request = request;
            this.uiHandler                  = uiHandler;
        }

        @SuppressLint("NewApi")
        @Override
        public void alias(String alias) {
            // alias: The alias string, or null if no certificate was supplied by the user.
            final String oldAlias                = getApp().getSession().getChosenCertificate();
            // The sanitized alias decides every branch below. An empty alias counts as no
            // selection for clientCertSelected, but only null takes the cancel path; an empty
            // alias still starts ClientCertRunnable.
            final String realAlias               = ViewUtils.sanitizeCertAlias(alias);
            getApp().getSession().removeKeyLocked(realAlias);
            // Once this is true, handleClientCertRequest skips the chooser for later requests and
            // reuses the session's alias, until reloadWithHistoryCleared resets the flag.
            StatusWebViewClient.this.clientCertSelected  = !StringUtils.isNullOrEmpty(realAlias);
            StatusWebViewClient.this.pageReady           = true;

            // A changed alias makes the cached certificate client stale, so it is shut down;
            // getCertClient builds a new one on the next fetch.
            if(!StringUtils.equalsNullSafe(oldAlias, realAlias) && hasCertClient())     {
                releaseCachedCertClient();
            }

            if (realAlias == null) {
                // Makes onReceivedError keep status 403 for the -1 error posted below, instead of
                // mapping it to 503.
                StatusWebViewClient.this.keyChainFailed = true;
                if (certHandler != null) {
                    certHandler.ignore();
                } else if (request != null) {
                    request.ignore();
                }

                if (uiHandler != null) {
                    // onReceivedError runs on the web view's handler, with a null view, code -1
                    // and host as the failing URL. Without a handler, no error is reported.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            StatusWebViewClient.this.onReceivedError(null, -1, null, host);
                        }
                    });
                }
            } else {
                // The key loading or the URL task runs on a new thread because KeyChain calls can
                // block.
                final Thread t = new Thread(new ClientCertRunnable(certHandler, loadTask, request));
                t.start();
            }
        }
    }

    //-------------------------------------------------------------------------------------

    final class UrlLoadTask implements Runnable {
        /**
         * Absolute URL to fetch. If it does not parse as java.net.URL, the task reports message
         * 4002 with the exception.
         */
        private final String url;
        public UrlLoadTask(final String _url){ url = _url;}

        @Override
        public void run() {
            final EventLogger logger = getTelemetryHelper().getLogin();
            // A new telemetry id for this fetch, ended in the finally block. The context header is
            // added only when the id is nonzero.
            long subTelemetryId = Telemetry.logText(0L, getTelemetryHelper().getCurrentUser());
            try {
                try {
                    //validate the url, throws MalformedURLException
                    new URL(url);
                    // Logs event 1001, step 1, with the URL. The finally block logs step 2 for
                    // every outcome, including the early return after a redirect.
                    logger.logWithArgs(subTelemetryId, 1001L, (byte) 50, (byte) 1, url);

                    // The configured headers are copied into a new map, so adding the telemetry
                    // header does not change the config's own map.
                    final Map<String, String> headers = new HashMap<String, String>(10);
                    if( getApp() .getConfig().getHeaders() != null ) {
                        headers.putAll( getApp() .getConfig().getHeaders());
                    }

                    if (subTelemetryId != 0) {
                        byte[] buffer = Telemetry.getInstance().readBytes(subTelemetryId);
                        if ((buffer != null) && (buffer.length > 0)) {
                            // The telemetry context bytes are sent Base64-encoded in the
                            // x-apm-telemetry-context header.
                            headers.put("x-apm-telemetry-context", Base64.encode(buffer).toString());
                        }
                    }

                    // Null when there is no session or no chosen alias. The NullPointerException
                    // on the next line is then caught by the generic handler and reported as 4002.
                    final TelemetryHttpClient loader = getCertClient();
                    // With redirects off, a redirect that arrives as an HttpException with a
                    // location is sent back as message 4000, and the web view loads the target
                    // itself.
                    loader.setFollowRedirects(false);
                    final DownloadResponse response = loader.fetchUrlString(url, headers, subTelemetryId);
                    // Only a cached response is shown, as message 4001 with its content loaded as
                    // HTML. Any other response goes to 4002, which becomes an error alert listing
                    // URL, status, length and encoding.
                    if (response.isCached()) {
                        callbacks.getHandler3().sendMessage(Message.obtain(callbacks.getHandler3(), 4001, response));
                    } else {
                        callbacks.getHandler3().sendMessage(Message.obtain(callbacks.getHandler3(), 4002, response));
                    }
                } catch(MalformedURLException mue) {
                    callbacks.getHandler3().sendMessage(Message.obtain(callbacks.getHandler3(), 4002, mue));
                } catch(HttpException httpException) {
                    // A non-empty redirect location is loaded by handleMessage through
                    // loadUrlWithTelemetry. The return still runs the finally block, so telemetry
                    // is ended.
                    final String redirectLocation = httpException.getRedirectLocation();
                    if( ! StringUtils.isNullOrEmpty( redirectLocation ) ) {
                        callbacks.getHandler3().sendMessage(Message.obtain(callbacks.getHandler3(), 4000, redirectLocation ));
                        return;
                    }
                    //unexpected return code
                    callbacks.getHandler3().sendMessage(Message.obtain(callbacks.getHandler3(), 4002, httpException));
                } catch(Exception ioe) {
                    callbacks.getHandler3().sendMessage(Message.obtain(callbacks.getHandler3(), 4002, ioe));
                }
            } finally {
                logger.log(subTelemetryId, 1001L, (byte) 50, (byte) 2);
                Telemetry.end(subTelemetryId);
            }
        }
    }

    //-------------------------------------------------------------------------------------

    final class ClientCertRunnable implements Runnable {

        /**
         * When both handler and request are present, every branch uses handler and leaves request
         * untouched.
         */
        private final ClientCertRequestHandler handler;
        private final ClientCertRequest request;
        private final UrlLoadTask               loadTask;


        public ClientCertRunnable(final ClientCertRequestHandler handler, final UrlLoadTask urlLoadTask, final ClientCertRequest request)   {
            this.handler     = handler;
            this.request = request;
            this.loadTask       = urlLoadTask;
        }

        @Override
        @SuppressLint("NewApi")
        public void run() {
            PrivateKey key               = null;
            X509Certificate[] chain      = null;
            // May be null. Then key and chain stay null and the failure branch runs; MessageFormat
            // prints the alias as null in the toast.
            final String alias                  = getApp().getSession().getChosenCertificate();    //read again to complete async flow

            //------------------------------------------------------------
            //either handle cert idp url
            if( loadTask != null) {
                // In the certificate URL flow no key is loaded here. The UrlLoadTask fetches
                // through the alias-based certificate client, and handler and request are neither
                // proceeded nor ignored.
                final Thread t = new Thread(loadTask);
                t.start();
                return;
            }

            //------------------------------------------------------------
            //or handle regular login request
            if ( alias != null ) {
                try {
                    // Both calls can block, which is why every ClientCertRunnable is started on
                    // its own thread. A caught exception leaves key or chain null.
                    key            = getApp().loadPrivateKey(alias);
                    chain = KeyChain.getCertificateChain(getApp(), alias);
                } catch (KeyChainException e) {
                    // catch null chain/privatekey case here...
                } catch (InterruptedException e) {
                    // catch null chain/privatekey case here...
                }
            }

            //chain was unusable -> exception or empty, or user choose a cancel
            if (key == null || chain == null) {
                String alert_msg = MessageFormat.format(
                        getApp().getString(ResourceIds.StringResources.StrErrLoadCertificate),
                        alias);
                getApp().showToast(alert_msg, 0, Toast.LENGTH_LONG);
                if (handler != null) {
                    handler.ignore();
                } else if (request != null) {
                    request.ignore();
                }
                // After the request is ignored, the host handler gets the empty message 2.
                callbacks.getHandler3().sendEmptyMessage(2);
                return;
            }

            //chain available ok, so proceed the accompany requests
            if (handler != null) {
                // Hands key and chain to the web view so the TLS client authentication can
                // continue.
                handler.proceed(key, chain);
            } else if( request != null) {
                request.proceed(key, chain);
            }
            //else ignore..
        }
    }

    //-------------------------------------------------------------------------------------

    private boolean   httpAuthSent     = false;
    /**
     * Set when a page finishes while the view has window focus, or when a certificate choice
     * returns. Cleared by setCurrentUrl, clearPageReady and release. reloadOrRetry reloads when it
     * is false, or when the error page is shown.
     */
    private boolean   pageReady        = false;
    /**
     * Set in onPageStarted when an overridden load lands on a URL that matches currentUrl. It
     * makes isInNavigationHistory check the last two history entries, and reloadWithHistoryCleared
     * resets it.
     */
    private boolean   historyNavigated = false;
    private boolean   clientCertSelected = false;
    private ImageView progressView   = null;
    private SaveWebView webView        = null;
    private String    currentUrl     = null;
    private String    pendingUrl     = null;
    /**
     * Set when the chooser returns no alias, so that onReceivedError keeps 403 for code -1.
     */
    private boolean   keyChainFailed = false;
    /**
     * True from a load started in shouldOverrideUrlLoading until the next onPageFinished.
     */
    private boolean   urlOverridden  = false;

    private final StatusCallbacks callbacks;
    private String pendingData      = null;
    private String pendingDataType  = null;
    /**
     * Returns the app's config object, typed as Session, or null when there is no app instance.
     */
    private static Session getSession(){
        return getApp() != null ? getApp().getConfig() : null;
    }

    //-------------------------------------------------------------------------------------
    //statics

    protected static CmisClientApp getApp(){
        return CmisClientApp.getInstance();
    }

    /**
     * Shuts the shared client down if one exists, and clears the reference in either case.
     */
    public static void releaseCachedCertClient(){
        if(hasCertClient()) {
            httpClient.shutdown();
        }
        httpClient = null;
    }

    private static boolean hasCertClient(){
        return httpClient != null;
    }

    private static TelemetryHttpClient getCertClient(){
        // A client is built only when none is cached, a session exists and an alias is chosen.
        // Otherwise the current value is returned, possibly null, and a null result is tried again
        // on the next call.
        if( !hasCertClient() ) {
            final Session session = getSession();
            if(session != null) {
                final String userAlias = getApp().getSession().getChosenCertificate();
                if (!StringUtils.isNullOrEmpty(userAlias)) {
                    // The client is tied to the current server and to this alias, which is why a
                    // changed alias releases it.
                    httpClient = session.createHttpClient(session.getCurrentServer(), false, false, null, null, true, userAlias);
                }
            }
        }

        return httpClient;
    }

    //-------------------------------------------------------------------------------------

    public StatusWebViewClient(final SaveWebView currentView, final ImageView progressView, final StatusCallbacks callbacks){
        super();

        setWebView(currentView);
        setProgressView(progressView);
        this.callbacks                  = callbacks;

        // Appends the crash handler's user agent suffix to the view's existing user agent. This
        // needs a non-null currentView and a crash handler that is a CacheProvider.
        final String userAgentString = getWebView().getSettings().getUserAgentString()
                + ((CacheProvider) getApp().getCrashHandler()).getUserAgent();

        getWebView().getSettings().setUserAgentString(userAgentString);
    }

    //-------------------------------------------------------------------------------------

    /**
     * @param handler Preloaded from onHttpAuthRequest for receive* case. MUST be null for load* case
     * @param _loadTask Url load task, needed when a certificate url has to be loaded
     * @param request Client certificate request of the web view or null
     */
    @SuppressLint("NewApi")
    private void handleClientCertRequest(final String url, final ClientCertRequestHandler handler, final UrlLoadTask _loadTask, final ClientCertRequest request) {
        // Any exception, including one from the chooser call, is only logged, and the request is
        // then neither proceeded nor cancelled.
        try {
            final Activity activity = callbacks.getActivity();
            if (activity != null) {
                final String clientCertAlias  = getApp().getSession().getChosenCertificate();
                // With SAML auto login and a stored alias, the stored certificate is reused
                // without asking. The same happens once the user has picked a certificate since
                // the last reset.
                final boolean doClearCert = !StringUtils.isNullOrEmpty(clientCertAlias) && getApp().getSession().isAutologinSaml();
                final boolean lastCert    = this.clientCertSelected;

                if (doClearCert || lastCert) {
                    final Thread t = new Thread(new ClientCertRunnable(handler, _loadTask, request));
                    t.start();
                } else {
                    int port                                = -1;
                    Principal[] acceptedCAIssuers           = null;
                    String[] keyTypes                       = {"RSA"};    //defaults, if no request is given
                    String hostName                         = url;
                    if (url != null) {
                        if (url.startsWith("https://")) {
                            port = 443;
                        } else if (url.startsWith("http://")) {
                            port = 80;
                        }
                    }
                    // A web view request supplies the real key types, accepted issuers, host and
                    // port, and replaces all the defaults.
                    if(request != null){
                        keyTypes = request.getKeyTypes();
                        acceptedCAIssuers = request.getPrincipals();
                        hostName = request.getHost();
                        port = request.getPort();
                    }

                    // The chooser preselects the stored alias. Its callback posts errors to the
                    // web view's handler and starts a new thread on success.
                    KeyChain.choosePrivateKeyAlias(activity, new KeyChainCallback(hostName, handler, _loadTask, request, getWebView().getHandler()), keyTypes, acceptedCAIssuers, hostName, port, clientCertAlias);
                }
            } else {
                // Without an activity no chooser can be shown, so the request is cancelled rather
                // than ignored.
                if( handler != null ) {
                    handler.cancel();
                } else if( request != null) {
                    request.cancel();
                }
            }
        } catch (Exception e) {
            LOG.warn("StatusWebViewClient::handleOnReceivedClientCertRequest:: failed", e);
        }
    }

    //-------------------------------------------------------------------------------------

    public String getCurrentUrl() {
        return currentUrl;
    }

    //-------------------------------------------------------------------------------------

    public void reloadPage( final long telemetryParentId ){
        reloadOrRetry(false, telemetryParentId );
    }

    //-------------------------------------------------------------------------------------

    public void setProgressView(final ImageView progressView) {
        this.progressView = progressView;
    }

    //-------------------------------------------------------------------------------------

    public void setWebView(final SaveWebView oldWebView) {
        this.webView = oldWebView;
    }

    //-------------------------------------------------------------------------------------

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
        // A new target URL means the previous page no longer counts as ready.
        this.pageReady  = false;
    }

    //-------------------------------------------------------------------------------------

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    //-------------------------------------------------------------------------------------

    public void loadUrlWithTelemetry(final String newUrl, final long telemetryId){
        // True only when the URL was handed to the certificate flow; in that case the web view
        // does not load it here.
        boolean isURLCertRequest = false;
        // Only on API 19 are URLs with /idp/certificate in their path routed through
        // handleClientCertRequest and a background UrlLoadTask. Other versions load them directly
        // in the web view.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            try {
                if( isCertificateUrl(newUrl) ) {
                    handleClientCertRequest(newUrl, null, new UrlLoadTask(newUrl), null);
                    isURLCertRequest = true;
                }
            } catch (NullPointerException ignored) {
            }
        }

        if (!isURLCertRequest && hasWebView()) {
            // Any running load is stopped, the web view shown and the progress view hidden before
            // the new load starts.
            getWebView().stopLoading();
            ViewUtils.setVisibleOrGone(getWebView(), true);
            ViewUtils.setVisibleOrGone(getProgressView(), false);

            // Same headers as UrlLoadTask: the configured headers plus the Base64 telemetry
            // context, which is added only for a nonzero telemetryId with stored bytes.
            final Map<String, String> headers = new HashMap<String, String>();
            final Session session = getApp().getConfig();
            if (session != null && session.getHeaders() != null) {
                headers.putAll(session.getHeaders());
            }

            if (telemetryId != 0) {
                byte[] buffer = Telemetry.getInstance().readBytes(telemetryId);
                if ((buffer != null) && (buffer.length > 0)) {
                    final String encoded = Base64.encode(buffer).toString();
                    headers.put("x-apm-telemetry-context", encoded);
                }
            }

            if (pendingData != null) {
                final String dataType = pendingDataType;
            }

            // Event 1000, steps 5 and 6, brackets loadUrl; the end step is logged even if loadUrl
            // throws.
            final EventLogger logger = getTelemetryHelper().getWebClient();
            try {
                logger.logWithArgs(telemetryId, 1000L, (byte) 50, (byte) 5, newUrl);
                getWebView().loadUrl(newUrl, headers);
            } finally {
                logger.log(telemetryId, 1000L, (byte) 50, (byte) 6);
            }
        }


    }

    //-------------------------------------------------------------------------------------

    public void setPendingData(final String pendingData, final String pendingDataType) {
        this.pendingData     = pendingData;
        this.pendingDataType = pendingDataType;
    }

    //-------------------------------------------------------------------------------------

    public void clearCache2( final boolean includeDisk){
        if(hasWebView()) {
            getWebView().clearCache(includeDisk);
        }
    }

    //-------------------------------------------------------------------------------------

    public void reloadOrRetry(final boolean clickedOnReload, final long telemetryParentId ) {
        // Resumes timers paused by pauseWebTimers before any reload.
        if( hasWebView() ) {
            getWebView().resumeTimers();
        }
        // A reload click with a pending URL loads that URL instead of the current one.
        if (clickedOnReload && this.pendingUrl != null) {
            loadUrlWithTelemetry(this.pendingUrl, telemetryParentId);
        } else if (!pageReady || ((getWebView().getUrl() != null) && (getWebView().getUrl().equals("file:///android_asset/errorpage.html")))) {
            //reload when the page is not ready or there is an error page
            boolean doReload = true;

            // On the error page with pageReady true, re-registration is tried first, and a true
            // result from tryReregister skips the reload. Example: pageReady false reloads at
            // once, while pageReady true on a normal page does nothing.
            if (pageReady) {
                if( getApp().getConfig().tryReregister(telemetryParentId) ){
                    doReload = false;
                }
            }

            if ( doReload ) {
                reloadWithHistoryCleared(telemetryParentId);
            }
        }
    }

    //-------------------------------------------------------------------------------------

    /**
     * Used by the cmis client to handle related status events
     * @param msg Message to handle
     * @return true if the message was consumed
     */
    public boolean handleMessage(final Message msg) {
        EventLogger logger;
        long subTelemetryId;

        // 1006 allows a new HTTP auth attempt, 4000 loads a redirect URL, 4001 shows cached HTML
        // and 4002 shows an error. Only a handled 4000 or 4001 returns true.
        switch(msg.what){
            case 1006:
                //allow a new http auth
                httpAuthSent = false;
                break;
            case 4000: {
                if (msg.obj != null && msg.obj instanceof String) {
                    final String url               = (String) msg.obj;
                    logger       = getTelemetryHelper().getLogin();
                    subTelemetryId      = Telemetry.logText(0L, getTelemetryHelper().getCurrentUser());
                    // Each redirect load gets its own telemetry id. It is logged as event 1013 and
                    // ended even if the load throws.
                    try {
                        logger.logWithArgs(subTelemetryId, 1013L, (byte) 50, (byte) 1, url);
                        loadUrlWithTelemetry(url, subTelemetryId);
                    } finally {
                        logger.log(subTelemetryId, 1013L, (byte) 50, (byte) 2);
                        Telemetry.end(subTelemetryId);
                    }

                    return true;
                }
                break;
            }
            // Takes either a DownloadResponse or a String. For a response, its URL becomes the
            // base URL and its getEncoding() text the page content. A String is used as the HTML
            // with a null base URL. Any other object falls through and returns false.
            case 4001: {
                final String url;
                String html = null;

                if (msg.obj != null && msg.obj instanceof DownloadResponse) {
                    final DownloadResponse response = (DownloadResponse) msg.obj;
                    url = response.getUrl().toString();
                    html = response.getEncoding();
                } else {
                    url = null;
                }

                if (msg.obj != null && msg.obj instanceof String) {
                    html = (String) msg.obj;
                }

                if( html != null) {
                    logger = getTelemetryHelper().getLogin();
                    subTelemetryId = Telemetry.logText(0L, getTelemetryHelper().getCurrentUser());
                    try {
                        logger.logWithArgs(subTelemetryId, 1014L, (byte) 50, (byte) 1);
                        getWebView().loadDataWithBaseURL(url, html, "text/html", null, null);
                    } finally {
                        logger.log(subTelemetryId, 1014L, (byte) 50, (byte) 2);
                        Telemetry.end(subTelemetryId);
                    }

                    return true;
                }
                break;}
            // Builds a login alert from an exception, from a response summary shaped like
            // "<error>: <url>(<status>)[<length>]:<encoding>", or from a string. A null object
            // gives the internal error alert, and an object of any other type adds no alert. The
            // error dialog is shown in every case.
            case 4002: {
                Throwable exception = null;
                Alert.ErrorKind errorKind = Alert.ErrorKind.Login;

                if (msg.obj != null) {
                    if (msg.obj instanceof Exception) {
                        exception = (Throwable)msg.obj;
                        getApp().addPendingMessage(new Alert(errorKind, exception));
                    } else if (msg.obj instanceof DownloadResponse) {
                        final DownloadResponse response = (DownloadResponse)msg.obj;
                        String text = getApp().getString(ResourceIds.StringResources.StrError) + ": " + response.getUrl().toString() + "(" + response.getStatusCode() + ")[" + response.getContentLength() + "]:" + response.getEncoding();
                        exception = new Exception(text);
                        getApp().addPendingMessage(new Alert(errorKind, exception));
                    } else if (msg.obj instanceof String) {
                        exception = new Exception((String)msg.obj);
                        getApp().addPendingMessage(new Alert(errorKind, exception));
                    }
                } else {
                    getApp().addPendingMessage(new Alert(errorKind, ResourceIds.StringResources.StrInternalError));
                }

                getApp().showErrorDialog(true);
                // Returns false even though the message was handled.
                return false;}
            default:
                break;
        }

        return false;
    }

    //-------------------------------------------------------------------------------------

    public boolean hasWebView(){
        return getWebView() != null;
    }

    public void clearPageReady() {
        pageReady = false;
    }

    public SaveWebView getWebView() {
        return webView;
    }

    public ImageView getProgressView() {
        return progressView;
    }
    //-------------------------------------------------------------------------------------

    public void onResume() {
    }

    //-------------------------------------------------------------------------------------

    /**
     * Releases the web view and the progress view.
     */
    public void release() {
        // Destroys and drops the web view, so later calls guarded by hasWebView do nothing.
        pageReady = false;
        if (hasWebView()) {
            getWebView().destroy();
            setWebView(null);
        }
        setProgressView(null);
    }

    //-------------------------------------------------------------------------------------

    public void reloadWithHistoryCleared( final long telemetryParentId ) {
        // Needs a web view and a current URL. History is cleared even in offline mode, but only
        // online mode resets the certificate state and reloads.
        if( hasWebView() && currentUrl != null) {
            getWebView().clearHistory();
            if (!getApp().getSession().isOfflineEnabled()) {
                this.clientCertSelected = false;
                this.keyChainFailed     = false;
                //clear old client certs
                clearClientCerts();
                //clear old ssl preferences
                getWebView().clearSslPreferences();
                //now start with the first page
                loadUrlWithTelemetry(currentUrl, telemetryParentId );
                // Reset after the load call, so later checks compare against the web view's URL
                // rather than the history entries.
                this.historyNavigated   = false;
            }
        }
    }

    /**
     * Loads the offline login page with the default message.
     */
    public void showOfflineLoginPage() {
        showOfflinePage(null);
    }

    //-------------------------------------------------------------------------------------

    private void clearClientCerts(){
        // Skipped in SAML auto-login mode and below API 21. Otherwise the web view's
        // clearClientCertPreferences is invoked reflectively with a null callback, and every
        // failure is ignored.
        if(hasWebView() && !getApp().getSession().isAutologinSaml() ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    final Method clearClientCache = getWebView().getClass().getMethod("clearClientCertPreferences", java.lang.Runnable.class);
                    clearClientCache.setAccessible(true);
                    clearClientCache.invoke(getWebView(), (Object) null);
                } catch (final NoSuchMethodException nsme) {
                } catch (final IllegalArgumentException iae) {
                } catch (final InvocationTargetException itx) {
                } catch (final IllegalAccessException iacc) {
                } catch (final Exception e) {
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------

    protected ServiceRegistry getTelemetryHelper(){
        return getApp().getStatsManager();
    }

    //-------------------------------------------------------------------------------------

    /**
     * @return whether the webview may go back to a previous page in its history
     */
    public boolean canGoBack2() {
        // Going back is refused on the error page, and whenever isInNavigationHistory finds
        // currentUrl in the shown URL or the last history entries.
        return hasWebView() && getWebView().canGoBack() && (currentUrl != null) &&
                !isOnErrorPage() &&
                !isInNavigationHistory();
    }

    //-------------------------------------------------------------------------------------

    public boolean isCurrentUrl(final String url){
        // Case-insensitive; false when either URL is null.
        return url != null && currentUrl != null && url.equalsIgnoreCase(currentUrl);
    }

    //-------------------------------------------------------------------------------------

    public boolean isErrorPageUrl(final String url){
        return url != null && url.equalsIgnoreCase("file:///android_asset/errorpage.html");
    }

    /**
     * @return current web page is the errorpage.html page
     */
    public boolean isOnErrorPage(){
        return hasWebView() && isErrorPageUrl(getWebView().getUrl());
    }

    //-------------------------------------------------------------------------------------

    /**
     * @return Current url is part of the last one or two pages in the browsing history.
     */
    public boolean isInNavigationHistory() {
        boolean lastUrlExpanded = false;

        if (hasWebView()) {
            if (this.historyNavigated) {
                final WebBackForwardList list = getWebView().copyBackForwardList();
                // At most the last two entries are checked. For a list of 5 items, indices 3 and 4
                // are compared with currentUrl; for 1 item only index 0; an empty list returns
                // false.
                final int start               = Math.min(list.getSize(), 2);
                for (int i = start; i > 0; i--) {
                    final WebHistoryItem item = list.getItemAtIndex(list.getSize() - i);
                    lastUrlExpanded = isCurrentUrl(item.getOriginalUrl());
                    if (lastUrlExpanded)
                        return lastUrlExpanded;
                }
            } else {
                // The original URL, the one before any redirect, is compared first. An empty
                // original URL falls back to getUrl.
                String lastUrl          = getWebView().getOriginalUrl();
                if( StringUtils.isNullOrEmpty( lastUrl ) ) {
                    lastUrl = getWebView().getUrl();
                }
                lastUrlExpanded = isCurrentUrl(lastUrl);
            }
        }
        return lastUrlExpanded;
    }

    //-------------------------------------------------------------------------------------

    /**
     * @return True when able to go back, otherwise false
     */
    public boolean goBackIfPossible() {
        if (canGoBack2()) {
            // Stops any running load before going back in history.
            getWebView().stopLoading();
            getWebView().goBack();
            return true;
        }

        return false;
    }

    //-------------------------------------------------------------------------------------

    public void pauseWebTimers() {
        if( hasWebView() ) {
            getWebView().pauseTimers();
        }
    }

    //-------------------------------------------------------------------------------------

    public void stopLoadingQuietly() {
        // Unlike stopLoading2 there is no web view check. Any Throwable, including the
        // NullPointerException after release, is swallowed.
        try {
            getWebView().stopLoading();
        }catch (Throwable t){
            //noop
        };
    }

    //-------------------------------------------------------------------------------------

    public void stopLoading2() {
        if( hasWebView() ) {
            getWebView().stopLoading();
        }
    }

    //-------------------------------------------------------------------------------------

    /**
     * Show Offline mode page, or the local error page when the offline page is not available.
     * @param message  Error message to display or <code>null</code> to use default.
     */
    public void showOfflinePage( final String message ) {
        if( hasWebView() ) {
            // Fallback target when the offline asset cannot be read.
            String offlineUrl= "file:///android_asset/errorpage.html";

            // The progress view stays visible while the page is prepared. Visibility flips back
            // only for the offline page, not for the fallback.
            ViewUtils.setVisibleOrGone(getProgressView(), true);
            ViewUtils.setVisibleOrGone(getWebView(), false);


            InputStream is = null;
            try {
                is = getWebView().getContext().getAssets().open("OfflineLoginPage.html");
            } catch (final IOException e) {
                // ignore
            }

            //when null: load local errorfile instead
            final String offlineHtml = ViewUtils.readStreamAsString(is);

            if (offlineHtml != null) {
                //inject the errormessage.
                final String title =
                        StringUtils.isNullOrEmpty( message )
                            ? getWebView().getContext().getString(ResourceIds.StringResources.StrErrNoInternetConnection)
                            : message;

                final int offline_text_color   = getWebView().getContext().getResources().getColor(ResourceIds.ColorResources.Blue1);
                final int loginbutton_bg_color = getWebView().getContext().getResources().getColor(ResourceIds.ColorResources.Blue3);

                // Masking keeps only RGB and drops the alpha byte, so 0xFF1E88E5 becomes
                // "#1E88E5".
                final String offline_text_hex   = String.format("#%06X", (0xFFFFFF & offline_text_color));
                final String button_bg_color    = String.format("#%06X", (0xFFFFFF & loginbutton_bg_color));
                // The dollar signs are escaped because replaceAll takes a regular expression. The
                // image placeholder is set to a bundled asset URL.
                final String nohtmltext         = offlineHtml.replaceAll("\\$offline_title", title)
                                                    .replaceAll("\\$color_blue_1", offline_text_hex)
                                                    .replaceAll("\\$color_blue_3", button_bg_color)
                                                    .replaceAll("\\$offline_login_img", "file:///android_asset/BackgroundLogin.png");
                // The generated page is loaded with a null base URL.
                offlineUrl      = null;

                getWebView().loadDataWithBaseURL(offlineUrl, nohtmltext, "text/html", null, null);

                ViewUtils.setVisibleOrGone(getWebView(), true);
                ViewUtils.setVisibleOrGone(getProgressView(), false);
            } else {
                getWebView().loadUrl(offlineUrl);
            }
        }
    }

    //-------------------------------------------------------------------------------------

    public boolean isCertificateUrl(String url){
        // True when the URL parses and its path contains /idp/certificate. A malformed or null URL
        // gives false, and the query string is not checked.
        boolean isUrlCertificate = false;
        try {
            final URL fileUrl = new URL(url);
            String path = fileUrl.getPath();
            isUrlCertificate = path.contains("/idp/certificate");
        } catch (MalformedURLException ignored) {
        }
        return isUrlCertificate;
    }

    //-------------------------------------------------------------------------------------

    /**
     * Hands mail and phone links to the system and loads other urls with telemetry.
     *
     * @param view      Webview to load/delegate
     * @param nextUrl   Url to launch
     * @return true if the url loading was handled here
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String nextUrl) {
        // Returns false when navigation is not allowed, which lets the web view load the URL
        // itself. When navigation is allowed, every path that returns gives true.
        boolean consumed = false;
        if (callbacks.isNavigationAllowed()) {
            // When login is required, ordinary URLs are blocked: the result is already true and
            // they are not loaded.
            consumed = callbacks.isLoginRequired();
            try {
                // Spaces are removed from mail and phone links before parsing, so "tel:12 34"
                // becomes "tel:1234"; a space would make URI parsing fail.
                if (nextUrl.startsWith("mailto") || nextUrl.startsWith("tel")) {
                    nextUrl = nextUrl.replace(" ", "");
                }

                URI uri = new URI(nextUrl);
                String scheme = uri.getScheme();
                if (scheme.startsWith("mailto") || scheme.startsWith("tel")) {
                    try {
                        // use android's mail or phone app
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(nextUrl));
                        // Launch failures are ignored, and the link still counts as handled.
                        callbacks.getActivity().startActivity(intent);
                    } catch (Exception e) {
                    }
                    consumed = true;
                }
            } catch (URISyntaxException use) {
                // An unparsable URL is swallowed rather than passed to the web view.
                consumed = true;
            }

            if (!consumed) {
                final long subTelemetryId        = Telemetry.logText(0L, getTelemetryHelper().getCurrentUser());
                try {
                    loadUrlWithTelemetry(nextUrl, subTelemetryId);
                    // Marks the load as overridden, so onPageStarted checks whether it landed on
                    // currentUrl.
                    urlOverridden = true;
                } finally {
                    Telemetry.end(subTelemetryId);
                }
                return true;
            }
        }

        return consumed;
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
        LOG.warn("StatusWebViewClient::onReceivedError: ["+errorCode+"] "+description);

        super.onReceivedError(view, errorCode, description, failingUrl);

        // Default status; it is kept for -11, and for -1 after a declined certificate choice.
        int httpstatus = 403;

        //map the web view error codes to http status codes
        switch(errorCode){
            case -15:
            case -10:
            case -9:
            case -6:
                httpstatus = 503;
                break;
            case -14:
            case -13:
                httpstatus = 404;
                break;
            case -12:
            case -8:
            case -2:
                httpstatus = 408;
                break;
            case -11:
                break;
            case -7:
                httpstatus = 1003;
                break;
            case -5:
                httpstatus = 407;
                break;
            case -4:
            case -3:
                httpstatus = 401;
                break;
            case -1:
                //keeps 403 when the certificate selection was canceled
                if( !keyChainFailed ) {
                    httpstatus = 503;
                }
                break;
            default:
                // Any code not listed, including positive ones, maps to 500.
                httpstatus = 500;
                break;
        }
        // failingUrl reaches the host as the description argument.
        callbacks.onErrorCode(httpstatus, failingUrl);
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm  )
    {
        boolean handled = false;
        // Stored credentials are used only if the handler allows it and the web view holds a
        // non-empty name and password for this host and realm.
        if( handler.useHttpAuthUsernamePassword() ){
            final String[] suggestion = view.getHttpAuthUsernamePassword( host, realm );
            if( suggestion != null && suggestion.length == 2 &&
                !StringUtils.isNullOrEmpty( suggestion[0] ) &&         //dont call with bogus data
                !StringUtils.isNullOrEmpty( suggestion[1] )){

                // In single-login mode the stored password is wiped and the user is always asked.
                if (getApp().getConfig().isSingleLogin() ) {
                    //clear the webviews stored password and continue to the dialog
                    view.setHttpAuthUsernamePassword(host, realm, suggestion[0], null);
                } else if (! urlMatchesHost(getCurrentUrl(), host) ) {
                    // Stored credentials are sent automatically only when the auth host differs
                    // from the host of currentUrl. The password is then wiped, so they are sent
                    // once.
                    handler.proceed(suggestion[0], suggestion[1]);
                    view.setHttpAuthUsernamePassword(host, realm, suggestion[0], null);

                    httpAuthSent = true;
                    handled = true;
                }
            }
        }

        //failed -> need to user interact
        if( !handled ){
            // The host learns whether credentials were already sent or a prompt was already
            // requested. From here on the flag stays true until message 1006 resets it.
            callbacks.onHttpAuthRequest(view, getCurrentUrl(), host, realm, httpAuthSent);
            httpAuthSent = true;
        }
    }


    //-------------------------------------------------------------------------------------

    /**
     * Proceeds for trusted servers and A-Trust certificates, otherwise reports the ssl error.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        String atrustorg = "A-Trust Ges. f. Sicherheitssysteme im elektr. Datenverkehr GmbH";
        boolean handle_page_loading = false;
        LOG.warn("StatusWebViewClient::onReceivedSslError: " + error.toString());
        // isTrustServer decides: true proceeds past the certificate error with nothing reported,
        // while false runs the default handling and reports status 430 with no URL.
        if ( getApp().isTrustServer()) {
            handler.proceed();

        } else if ( getApp().isTrustServer()) {
            if ((
                (error.getCertificate().getIssuedBy()
                        .getOName().equals(atrustorg))
                        || (error.getCertificate().getIssuedTo()
                        .getOName().equals("A-Trust Gesellschaft fr Sicherheitssysteme im elekt Datenverkehr")))) {
                handler.proceed();
            } else {
                handle_page_loading = true;
            }
        } else {
            handle_page_loading = true;

        }
        //show alert page normaly
        if (handle_page_loading) {
            super.onReceivedSslError(view, handler, error);
            //go into error mode (forward ssl error)
            callbacks.onErrorCode(430, null);
        }
    }

    //-------------------------------------------------------------------------------------

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // pageReady is set only when the view has window focus at the time the page finishes.
        if(view.hasWindowFocus()){
            this.pageReady = true;
        }

        callbacks.onPageStateChanged(view, url, false);

        //persist the cookies
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Cookies are persisted after every page: through CookieSyncManager below API 21, and
            // through CookieManager.flush from API 21 on.
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }

        // Ends the overridden-load window opened in shouldOverrideUrlLoading.
        urlOverridden = false;
    }

    @Override
    public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request)   {
        // The page URL matters here only for the chooser defaults, which the request's own host
        // and port then replace.
        handleClientCertRequest(view.getUrl(), null, null, request);
    }

    @Override
    public void onReceivedClientCertRequest(final WebView view, final ClientCertRequestHandler handler, final String idpCertificateUrl)   {
        // The idp certificate URL argument is not used. The page URL serves as host name and port
        // source for the chooser.
        handleClientCertRequest(view.getUrl(), handler, null, null);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)  {
        super.onPageStarted(view, url, favicon);
        callbacks.onPageStateChanged(view, url, true);

        // Only loads started by shouldOverrideUrlLoading can turn on historyNavigated, and only
        // when they match currentUrl.
        if(urlOverridden) {
            if ( isInNavigationHistory() ) {
                this.historyNavigated = true;
            }
        }
    }

    /**
     * Compares the host of url with host minus any port, so "srv:8443" becomes "srv". The
     * comparison is null-safe, and a null or malformed url returns false.
     */
    public static boolean urlMatchesHost( final String url, final String host ) {
        try {
            final URL fullUrl    = new URL(url);
            final String cleanedHost     = StringUtils.isNullOrEmpty(host) ? host : host.split(":")[0]; //strip the port from the host

            return StringUtils.equalsNullSafe(fullUrl.getHost(), cleanedHost);
        } catch(final Exception e) {
            return false;
        }
    }
}
