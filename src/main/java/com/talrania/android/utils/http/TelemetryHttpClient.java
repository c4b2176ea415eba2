/*
 * Sends HTTP requests for the download layer through an OkHttp client that is built lazily and
 * cached, adding telemetry context, user agent, authorization, proxy settings and a redirect
 * allow-list check. executeRequest builds the client if needed and wraps the body in a
 * stream-backed request body. It runs the call while logging start and end events, hands any sync
 * mark header back to telemetry, and reads the body through the base class. It then returns an
 * HttpResponse or maps the status or failure to an HttpException. Setters that change how the
 * client is built clear the cached client, so the next request rebuilds it, and shutdown evicts
 * pooled connections.
 */
package com.talrania.android.utils.http;

import android.os.Build;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import okio.BufferedSink;
import okio.Okio;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.common.Base64;
import com.talrania.android.utils.common.DateFormats;
import com.talrania.android.utils.common.Stopwatch;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.WebViewCookieJar;
import com.talrania.android.utils.download.BaseHttpClient;
import com.talrania.android.utils.download.CacheStore;
import com.talrania.android.utils.download.DownloadListener;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.Downloader;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.download.HttpResponse;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

public class TelemetryHttpClient extends BaseHttpClient {
    private int maxRetries2 = 1;
    /**
     * Built by setRedirectAllowList from the allow list; while null, RedirectInterceptor checks
     * nothing.
     */
    private UrlFilter redirectFilter = null;
    /**
     * Read by buildClient both for OkHttp's own redirect settings and to decide whether
     * RedirectInterceptor is installed.
     */
    private boolean followRedirects = true;
    /**
     * setBufferSize2 drops the built client only when the new value differs from this one.
     */
    private int bufferSize2 = 131072; // 128k

    /**
     * Same as TelemetryHttpClient(false), since the autoGzip constructor passes its flag straight
     * to the same base constructor.
     */
    public TelemetryHttpClient() {
        super(false);
    }

    public TelemetryHttpClient(CacheStore cache, boolean autoGzip) {
        super(cache, autoGzip);
    }

    /**
     * The only constructor here that sets redirectsEnabled, which makes buildClient offer
     * cleartext connections alongside TLS.
     */
    public TelemetryHttpClient(CacheStore cache, String sslPrivateKeyFile, String sslPrivateKeyPwd, boolean autoGzip) {
        super(cache, sslPrivateKeyFile, sslPrivateKeyPwd, null, autoGzip);
        redirectsEnabled = true;
    }

    /**
     * Uses a pin file instead of a client key, so the base constructor gets null for the key file
     * and its password.
     */
    public TelemetryHttpClient(CacheStore cache, String sslPinFile, boolean autoGzip) {
        super(cache, null, null, sslPinFile, autoGzip);
    }

    public TelemetryHttpClient(boolean autoGzip) {
        super(autoGzip);
    }

    /**
     * Shared by executeRequest, the setters and closeConnectionPool; null means the next
     * executeRequest builds a new one.
     */
    private OkHttpClient client = null;

    /**
     * Does nothing while a client exists. Any exception is logged and swallowed, leaving client
     * null; the following newCall in executeRequest then throws a NullPointerException, which ends
     * as an HttpException with status -1.
     */
    private void buildClient() {
        if (client == null) {
            try {
                SSLSocketFactory sslSocketFactory = this.getSslSocketFactory();

                // Starts from OkHttp's modern TLS spec but replaces its cipher list with every
                // suite the socket factory supports.
                ConnectionSpec.Builder connSpecBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .cipherSuites(sslSocketFactory.getSupportedCipherSuites());
                // From Jelly Bean on, TLS is limited to versions 1.3, 1.2 and 1.1; older platforms
                // keep the versions of MODERN_TLS.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    connSpecBuilder.tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1);
                }
                ConnectionSpec connSpec = connSpecBuilder.build();

                AuthInterceptor authInterceptor = new AuthInterceptor(this);
                RedirectInterceptor redirectInterceptor = new RedirectInterceptor(this);
                GzipRequestInterceptor gzipRequestInterceptor = new GzipRequestInterceptor();

                TimingInterceptor timingInterceptor = new TimingInterceptor();

                WebViewCookieJar cookieJar = new WebViewCookieJar();

                // Each build gets a new ConnectionPool. Application interceptors run in the order
                // they are added, so the Authorization header is set before the redirect check and
                // the timing step see the request.
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                    .sslSocketFactory(sslSocketFactory)
                    .followRedirects(getFollowRedirects())
                    .followSslRedirects(getFollowRedirects())
                    .cookieJar(cookieJar)
                    .connectionPool(new ConnectionPool())
                    .addInterceptor(authInterceptor);

                // With following off, OkHttp returns 3xx responses as they are and no allow-list
                // check runs.
                if (getFollowRedirects()) {
                    clientBuilder.addInterceptor(redirectInterceptor);
                }

                if (LOG.isVerboseEnabled()) {
                    clientBuilder.addInterceptor(timingInterceptor);
                }

                // Without CLEARTEXT, OkHttp refuses plain http URLs with an IOException, which
                // executeRequest reports as status 1003.
                if (redirectsEnabled) {
                    clientBuilder.connectionSpecs(Arrays.asList(connSpec, ConnectionSpec.CLEARTEXT));
                } else {
                    clientBuilder.connectionSpecs(Collections.singletonList(connSpec));
                }

                // This is the base class's field, separate from the local AuthInterceptor; OkHttp
                // calls it to answer 401 challenges.
                if (this.authInterceptor != null) {
                    clientBuilder.authenticator(this.authInterceptor);
                }

                // An unresolved address is rebuilt from its host name and port so the lookup is
                // tried again on each build.
                if (proxyAddress != null) {
                    if (proxyAddress.isUnresolved()) {
                        // re-create the address from host name and port
                        proxyAddress = new InetSocketAddress(proxyAddress.getHostName(), proxyAddress.getPort());
                    }
                    Proxy httpProxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
                    clientBuilder.proxy(httpProxy);

                    if (proxyAuthInterceptor != null) {
                        clientBuilder.proxyAuthenticator(proxyAuthInterceptor);
                    }
                }

                client = clientBuilder.build();
            } catch (Exception ex) {
                LOG.error("TelemetryHttpClient::buildClient: failed", ex);
            }
        }
    }

    /**
     * Evicts on a separate thread and joins it, so the caller waits until eviction ends; an
     * interrupt while waiting is ignored. If client is already null, the exception is caught and
     * logged, and client stays null.
     */
    private void closeConnectionPool() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.connectionPool().evictAll();
                } catch (Exception e) {
                    LOG.warn("Faba5AndroidHttpClient::closeClientConnectionPool: failed", e);
                }
                client = null;
            }
        });

        t.start();

        try {
            t.join();
        } catch (InterruptedException e) {
        }
    }

    @Override
    protected int getAbortLevel(URL url, DownloadListener listener) {
        return super.getAbortLevel(url, listener);
    }

    /**
     * Returns an HttpResponse for 2xx and 304 statuses and throws HttpException for every other
     * outcome. The caller's headers map is changed in place, and the response and any file opened
     * here are closed before returning.
     */
    @Override
    protected DownloadResponse executeRequest(Downloader.HttpMethod method, URL url,
                                              Object body,
                                              String contentType,
                                              Map<String, String> headers,
                                              long ifModifiedSince,
                                              int logLevelForHttpResponseCILogger, BodySink bodySink,
                                              long telemetryId,
                                              DownloadListener listener)
        throws HttpException {

        buildClient();

        // Stays -1 when no response arrives; the ThreadDeath and Throwable branches report that
        // value.
        int httpStatus = -1;
        Stopwatch sw = new Stopwatch();

        Response response = null;
        FileInputStream fileStream = null;

        try {
            if (headers == null) {
                headers = new HashMap<String, String>();
            }

            // A zero telemetryId means no context header; otherwise the stored bytes are sent
            // Base64-encoded.
            if (telemetryId != 0) {
                Telemetry telemetry = Telemetry.getInstance();
                byte[] telemetryContext = telemetry.readBytes(telemetryId);
                if (telemetryContext != null && telemetryContext.length > 0) {
                    headers.put("x-apm-telemetry-context", Base64.encode(telemetryContext).toString());
                }
            }

            // Put after the caller's headers were copied in, so this User-Agent replaces any the
            // caller supplied.
            headers.put("User-Agent", this.getUserAgent2());

            headers.put("Content-Charset", "utf8");

            // Only byte arrays, streams, strings (as UTF-8) and files become a body; any other
            // object or null sends no body, which OkHttp rejects for methods such as POST, and
            // that ends in the Throwable branch.
            InputStream inputStream = null;
            if (body instanceof byte[]) {
                inputStream = new ByteArrayInputStream((byte[]) body);
            } else if (body instanceof InputStream) {
                inputStream = (InputStream) body;
            } else if (body instanceof String) {
                inputStream = new ByteArrayInputStream(((String) body).getBytes(com.google.common.base.Charsets.UTF_8));
            } else if (body instanceof File) {
                // fileStream remembers the stream opened here so the final block can close it; a
                // stream passed in by the caller is not closed here.
                inputStream = fileStream = new FileInputStream((File) body);
            }

            RequestBody requestBody = null;
            if (inputStream != null) {
                requestBody = new StreamRequestBody(url, inputStream, contentType, this, telemetryId, listener);
            }

            Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .method(method.toString(), requestBody);

            // Zero or a negative time adds no conditional header.
            if (ifModifiedSince > 0) {
                headers.put("If-Modified-Since", DateFormats.formatHttpDate(new Date(ifModifiedSince)));
            }

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }

            EventLogger evLogger = getConfig().getHttpClient();

            try {
                try {
                    evLogger.logWithArgs(telemetryId, 1000L, (byte) 50, (byte) 5, url);

                    sw.start();
                    // A synchronous call; when redirects are followed, it returns the final
                    // response after them.
                    response = client.newCall(requestBuilder.build()).execute();
                    httpStatus = response.code();
                } catch (Exception ex) {
                    // response is still null when execute threw; the rethrown exception reaches
                    // the outer catch blocks that map it to a status.
                    LOG.error("response: " + response + " failed: ", ex);
                    throw ex;
                }
            } finally {
                // hand the server's sync mark back to telemetry, then log the end of the request
                if (response != null) {
                    // The header exists only on a received response; its value is Base64-decoded
                    // and logged as binary under the same telemetryId.
                    String syncMark = response.header("x-apm-telemetry-syncmark");
                    if (syncMark != null) {
                        byte[] bytes = Base64.decode(syncMark);
                        Telemetry.getInstance().logBinary(telemetryId, bytes);
                    }
                }
                // In the finally block, so each start event has a matching end event even when
                // execute throws.
                evLogger.log(telemetryId, 1000L, (byte) 50, (byte) 6);
            }

            LOG.isDebugEnabled();
            HttpResponse httpResponse = HttpResponse.create(method.toString(), url, httpStatus, response);
            // A 200 whose HttpResponse body map holds a non-empty X-FSC-ERRORDETAIL is treated as
            // 500. For example, status 200 with detail "quota" becomes 500, and 500 / 100 = 5 then
            // leads to the HttpException below.
            if (httpStatus == 200 && (httpResponse.getBody() != null
                && (httpResponse.getBody().get("X-FSC-ERRORDETAIL") != null
                && !httpResponse.getBody().get("X-FSC-ERRORDETAIL").isEmpty()))) {
                LOG.warn("Faba5AndroidHttpClient::doRequest: Response for url: " + url
                    + " is OK, but got X-FSC-ERRORDETAIL: " + httpResponse.getBody().get("X-FSC-ERRORDETAIL"));
                LOG.warn("Faba5AndroidHttpClient::doRequest: ATTENTION! THE RESPONSECODE FROM THE SERVER IS CHANGED TO 500 (SERVER ERROR)!!! OTHERWISE IT WOULD BE INCONSISTENT");
                httpStatus = 500;
            }

            // Every X-FSC-WARNING value is joined with newlines into one Network alert, which is
            // queued and shown at once; the request itself goes on.
            if (httpResponse.getBody() != null) {
                Collection warnings = httpResponse.getBody().values("X-FSC-WARNING");
                if (warnings != null && !warnings.isEmpty()) {
                    LOG.warn("Faba5AndroidHttpClient::doRequest: Response for url: " + url
                        + " contains X-FSC-WARNING: " + warnings);
                    String warningText = StringUtils.join(warnings, "\n").toString();
                    Exception warning = new Exception(warningText);
                    getApplication().addPendingMessage(new Alert(Alert.ErrorKind.Network, 0, warning, Integer.valueOf(0)));
                    getApplication().showPendingMessages(1);
                }
            }

            // readBody consumes the raw body stream; the outer finally closes the response body
            // afterwards.
            Object result = readBody(response.body().source().inputStream(), httpResponse, bodySink,
                telemetryId, listener);
            if (LOG.isVerboseEnabled()) {
                if (result instanceof byte[]) {
                    new String((byte[]) result, "UTF-8");
                } else if (result != null) {
                    result.toString();
                }
                LOG.debug("pending alerts: " + getApplication().hasPendingMessages());
            }

            // For a 304 the body set by HttpResponse.create is kept instead of what readBody
            // returned.
            if (httpStatus != 304) {
                httpResponse.setBody(result);
            }

            sw.stop();

            // Integer division groups the codes: 201 gives 2 and passes, 404 gives 4 and throws,
            // and 304 passes as not modified. A byte-array result is decoded as UTF-8 for the
            // error body.
            if (httpStatus / 100 != 2 && httpStatus != 304) {
                String errorBody = null;
                if (result != null) {
                    errorBody = result instanceof byte[] ? new String((byte[]) result, "UTF-8") : result.toString();
                }
                throw new HttpException(httpStatus, url, httpResponse, errorBody, sw.elapsedMillis(), messages);
            }

            // The age covers the whole request, from just before execute until the body has been
            // read.
            httpResponse.setAge(sw.elapsedMillis());

            return httpResponse;
        } catch (SocketException ex) {
            sw.stop();
            checkAbort(url, listener, null);
            throw new HttpException(408, url, ex.getMessage(), sw.elapsedMillis(), ex, messages);
        } catch (SocketTimeoutException ex) {
            sw.stop();
            checkAbort(url, listener, null);
            throw new HttpException(408, url, ex.getMessage(), sw.elapsedMillis(), ex, messages);
        } catch (SSLException ex) {
            sw.stop();
            throw new HttpException(403, url, ex.getMessage(), sw.elapsedMillis(), ex, messages);
        } catch (IOException ex) {
            sw.stop();
            if (StringUtils.equalsNullSafe("Redirect is not allowed", ex.getMessage())) {
                Throwable cause = ex.getCause();
                if (cause instanceof HttpException) {
                    throw (HttpException) cause;
                }
            }
            checkAbort(url, listener, null);
            throw new HttpException(1003, url, "Unable to create connection", sw.elapsedMillis(), ex, messages);
        } catch (HttpException ex) {
            throw ex;
        } catch (ThreadDeath ex) {
            sw.stop();
            checkAbort(url, listener, null);
            throw new HttpException(httpStatus, url, ex.getLocalizedMessage(), sw.elapsedMillis(), ex, messages);
        } catch (Throwable ex) {
            sw.stop();
            checkAbort(url, listener, null);
            LOG.error("request(): " + ex.getMessage(), ex);
            throw new HttpException(httpStatus, url, ex.getLocalizedMessage(), sw.elapsedMillis(), ex, messages);
        } finally {
            // Closing the body lets OkHttp release the connection; any failure while closing is
            // ignored.
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (Throwable ex) {
                    // ignore
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    public void setBufferSize2(int bufferSize) {
        if (bufferSize2 != bufferSize) {
            this.bufferSize2 = bufferSize;
            client = null;
        }
    }

    /**
     * The proxy is read only while building, so the client is dropped to pick up the new address
     * and credentials.
     */
    @Override
    public void setProxyWithAuth(String proxy, int port, String proxyAuthUser, String proxyAuthPassword) {
        super.setProxyWithAuth(proxy, port, proxyAuthUser, proxyAuthPassword);
        client = null;
    }

    /**
     * A null or empty list removes the filter. A list of only blank entries gives a filter whose
     * isAllowed is true for every URL.
     */
    public void setRedirectAllowList(Collection<String> redirectAllowList) {
        if (redirectAllowList != null && ! redirectAllowList.isEmpty()) {
            this.redirectFilter = new UrlFilter(redirectAllowList);
        } else {
            this.redirectFilter = null;
        }
        client = null;
    }

    /**
     * Only a real change drops the built client.
     */
    public void setFollowRedirects(boolean followRedirects) {
        if (this.followRedirects != followRedirects) {
            this.followRedirects = followRedirects;
            client = null;
        }
    }

    public boolean getFollowRedirects() {
        return followRedirects;
    }

    /**
     * True when the client's SSL sockets trust every server certificate.
     */
    public boolean isUnsecure() {
        return getSslSocketFactory() instanceof TrustAllSocketFactory;
    }

    /**
     * The base shutdown runs first, then pooled connections are evicted and the client is cleared.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        closeConnectionPool();
    }

    @Override
    public void setSystemSslEnabled(boolean systemSslEnabled) {
        super.setSystemSslEnabled(systemSslEnabled);
        client = null;
    }

    /**
     * As an application interceptor it runs outside OkHttp's redirect handling, so chain.proceed
     * returns after redirects, and response.request() is the last request sent.
     */
    static class RedirectInterceptor implements Interceptor {
        private final TelemetryHttpClient client;

        public RedirectInterceptor(TelemetryHttpClient client) {
            this.client = client;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = null;

            try {
                response = chain.proceed(request);

                Response.Builder builder = response.newBuilder();
                // Location is overwritten with the final URL, so the returned response tells where
                // the request ended even after followed redirects.
                builder.header("Location", response.request().url().toString());
                response = builder.build();

                HttpUrl redirectedUrl = response.request().url();
                if (client.getFollowRedirects()) {
                    // the filter matches the listed URLs, so a redirect target it does not match is rejected
                    if (client.redirectFilter != null && !redirectedUrl.equals(request.url())
                        && client.redirectFilter.isAllowed(redirectedUrl.toString())) {
                        // For example, with one entry starting with http, a final URL that differs
                        // from the request URL and does not start with that entry makes isAllowed
                        // true, so the call fails here.
                        HttpResponse bodyHttpResponse = HttpResponse.create(request.method(), request.url().url(), response.code(), response);
                        HttpException innerException = new HttpException(302, request.url().url(), bodyHttpResponse, "Redirect is not allowed", 0, client.messages);
                        // executeRequest matches this exact message to unwrap the inner
                        // HttpException.
                        throw new IOException("Redirect is not allowed", innerException);
                    }
                }
            } catch (NullPointerException ex) {
                // a null response is returned
            }

            return response;
        }
    }

    /**
     * Reads authHeader for each request, so changing it needs no client rebuild; an empty or null
     * header leaves the request untouched.
     */
    static class AuthInterceptor implements Interceptor {
        private final TelemetryHttpClient client;

        public AuthInterceptor(TelemetryHttpClient client) {
            this.client = client;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Request authorizedRequest = ! StringUtils.isNullOrEmpty(client.authHeader)
                ? request.newBuilder().addHeader("Authorization", client.authHeader).build()
                : request;

            Response response = null;

            try {
                response = chain.proceed(authorizedRequest);
            } catch (NullPointerException ex) {
                // a null response is returned
            }

            return response;
        }
    }

    static class TimingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Takes nanoTime before and after the chain call.
            long t1 = System.nanoTime();
            Response response = null;

            try {
                response = chain.proceed(request);
                long t2 = System.nanoTime();
            } catch (NullPointerException ex) {
                // a null response is returned
            }

            return response;
        }
    }

    /**
     * Wraps a request body so it is written through gzip and marks the request with
     * Content-Encoding gzip.
     */
    static class GzipRequestInterceptor implements Interceptor {
        private RequestBody gzipBody(final RequestBody body) {
            return new RequestBody() {
                @Override public MediaType contentType() {
                    return body.contentType();
                }

                @Override public long contentLength() {
                    return -1; // We don't know the compressed length in advance!
                }

                @Override public void writeTo(BufferedSink sink) throws IOException {
                    // Closing the gzip sink writes the gzip trailer and also closes the sink
                    // passed in.
                    BufferedSink gzipSink = Okio.buffer(new okio.GzipSink(sink));
                    body.writeTo(gzipSink);
                    gzipSink.close();
                }
            };
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Absent bodies and bodies that already have an encoding pass unchanged, so no body is
            // compressed twice.
            if (request.body() == null || request.header("Content-Encoding") != null) {
                return chain.proceed(request);
            }

            Request compressedRequest = request.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(request.method(), gzipBody(request.body()))
                .build();

            return chain.proceed(compressedRequest);
        }
    }

    private static class UrlFilter {

        private String[] prefixes;

        private String[] substrings;

        private String[] suffixes;

        /**
         * A group with no entries stays null, so isAllowed skips it.
         */
        public UrlFilter(Collection<String> blackList) {
            ArrayList<String> prefixesList = new ArrayList<String>(blackList.size()), substringsList =
                new ArrayList<String>(blackList.size()), suffixesList =
                new ArrayList<String>(blackList.size());

            String trimmedString;
            for (String string : blackList) {
                // Trimmed before sorting, so surrounding spaces affect neither the http check nor
                // the trailing-slash check.
                trimmedString = string.trim();
                //ignore empty strings
                if (trimmedString.length() > 0) {
                    if (StringUtils.startsWithIgnoreCase(trimmedString, "http")) {
                        prefixesList.add(trimmedString);
                    } else if (trimmedString.charAt(trimmedString.length() - 1) == '/') {
                        substringsList.add(trimmedString);

                    } else {
                        suffixesList.add(trimmedString);
                    }
                }
            }
            if (!prefixesList.isEmpty()) {
                prefixes = new String[prefixesList.size()];
                prefixes = prefixesList.toArray(prefixes);
            } else {
                prefixes = null;
            }

            if (!substringsList.isEmpty()) {
                substrings = new String[substringsList.size()];
                substrings = substringsList.toArray(substrings);
            } else {
                substrings = null;
            }

            if (!suffixesList.isEmpty()) {
                suffixes = new String[suffixesList.size()];
                suffixes = suffixesList.toArray(suffixes);
            } else {
                suffixes = null;
            }
        }

        /**
         * Each later group is checked only while result is still true.
         */
        public boolean isAllowed(String url) {
            boolean result = true;
            if (prefixes != null) {
                for (String prefix : prefixes) {
                    if (StringUtils.startsWithIgnoreCase(url, prefix)) {
                        //url matched one of blacklisted prefixes
                        result = false;
                    }
                }
            }
            if (result && substrings != null) {
                for (String substring : substrings) {
                    // The index must be above zero, so a substring found only at the very start of
                    // the URL does not count as a match.
                    if (StringUtils.indexOfIgnoreCase(url, substring, 0) > 0) {
                        //url matched one of blacklisted substrings
                        result = false;
                    }
                }
            }
            if (result && suffixes != null) {
                for (String sufix : suffixes) {
                    if (StringUtils.endsWithIgnoreCase(url, sufix)) {
                        //url matched one of blacklisted sufixes
                        result = false;
                    }
                }
            }
            return result;
        }
    }

    // Streams content from an input stream directly to the request
    private static class StreamRequestBody extends RequestBody {
        /**
         * -1 tells OkHttp the length is unknown, so the body is sent in chunks.
         */
        private long contentLength = -1;

        /**
         * closed keeps closeStream from closing the stream twice; written records that writeTo has
         * run, so a repeated write resets the stream first.
         */
        private boolean closed = false;
        private boolean written = false;

        private final InputStream stream;
        private final MediaType mediaType;
        private final DownloadListener listener;
        private final URL url;
        private final TelemetryHttpClient client;
        private final long telemetryId;

        public StreamRequestBody(URL url,
                                 InputStream stream,
                                 String contentType,
                                 TelemetryHttpClient client,
                                 long telemetryId, DownloadListener listener) {
            this.stream = stream;

            // files and byte arrays can be included by content length
            try {
                // available() gives the bytes still unread, which for a fresh byte array or file
                // equals its size; other streams and an IOException leave -1.
                if (stream instanceof ByteArrayInputStream || stream instanceof FileInputStream) {
                    contentLength = stream.available();
                }
            } catch (IOException ex) {
            }

            // OkHttp's parse gives null for a string it cannot read, and the body then has no
            // media type.
            this.mediaType = MediaType.parse(contentType);
            this.listener = listener;
            this.url = url;

            this.client = client;
            this.telemetryId = telemetryId;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {
            if (bufferedSink == null) {
                throw new IllegalArgumentException("BufferedSink may not be null");
            }

            OutputStream outstream = bufferedSink.outputStream();
            if (outstream == null) {
                throw new IllegalArgumentException("BufferedSink Output stream may not be null");
            }

            rewind(); //reset stream to first position (not closing it on completion)

            try {
                client.copyStream(url, stream, outstream, contentLength, telemetryId, listener);
            } catch (IOException ex) {
                // close input stream on error
                try {
                    closeStream();
                } catch (IOException ignored) {
                }

                throw ex;
            }

            written = true;
        }

        @Override
        public long contentLength() {
            return contentLength;
        }

        /**
         * Only a stream that was already written is reset; whether reset returns it to its start
         * depends on the stream's mark support.
         */
        protected void rewind() throws IOException {
            if (written) {
                stream.reset();
            }
        }

        /**
         * closed is set before close, so a close that throws is not tried again.
         */
        public void closeStream() throws IOException {
            if (!closed) {
                closed = true;
                stream.close();
            }
        }
    }
}
