/*
 * Declares the request API of the download layer. It has verb-specific calls (fetch, ranged fetch,
 * post, put, head, delete, send) and a generic startRequest, each returning a DownloadResponse,
 * most taking a header map and a timeout, and some taking a DownloadListener for callbacks. Status
 * queries report availability, active and queued counts, user agent, base URL and the CacheStore
 * in use, and shutdown ends the downloader. The nested HttpMethod names the verb passed to
 * startRequest.
 */
package com.talrania.android.utils.download;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public interface Downloader {

    /**
     * Holds shared verb constants and allows custom verbs. equals is not overridden, so two
     * instances compare equal only when they are the same object, and a custom verb built with the
     * name of a constant is still a distinct instance.
     */
    public static class HttpMethod {
        /**
         * Built-in verbs carry codes 0 to 4, 6 and 7, which leaves 5 for the public constructor
         * below.
         */
        public static final HttpMethod GET = new HttpMethod(0, "GET");
        public static final HttpMethod HEAD = new HttpMethod(1, "HEAD");
        public static final HttpMethod PUT = new HttpMethod(2, "PUT");
        public static final HttpMethod POST = new HttpMethod(3, "POST");
        public static final HttpMethod DELETE = new HttpMethod(4, "DELETE");
        public static final HttpMethod LOCK = new HttpMethod(6, "LOCK");
        public static final HttpMethod UNLOCK = new HttpMethod(7, "UNLOCK");

        private final String name;
        private final int code;

        private HttpMethod(final int code, final String name) {
            this.name = name;
            this.code = code;
        }

        /** Creates a custom HTTP method, marked by code 5. */
        public HttpMethod(final String name) {
            this(5, name);
        }

        /**
         * Yields only the verb, for example "GET" for the GET constant; the numeric code is not
         * part of it.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    DownloadResponse startRequest(HttpMethod method, String urlString, Object tag, String userAgent, Map<String, String> headers, long readTimeout, DownloadListener listener);

    DownloadResponse startRequest(HttpMethod method, URL url, Object tag, String userAgent, Map<String, String> headers, long readTimeout, DownloadListener listener);

    DownloadResponse fetchString(String urlString, String requestMethod, String contentType, Map<String, String> headers, long timeoutMillis);

    DownloadResponse fetchUrlString(String urlString, Map<String, String> headers, long timeoutMillis);

    DownloadResponse send(URL url, InputStream postdata, String requestMethod, Map<String, String> headers, long timeoutMillis, DownloadListener listener);

    DownloadResponse fetch(URL url, Map<String, String> headers, long timeoutMillis);

    DownloadResponse fetchRange(URL url, Map<String, String> headers, long rangeStart, long rangeEnd, DownloadListener listener);

    DownloadResponse fetch(URL url, Map<String, String> headers, long timeoutMillis, DownloadListener listener);

    DownloadResponse post(URL url, byte[] postdata, String contentType, Map<String, String> headers, long readTimeout);

    DownloadResponse post(URL url, byte[] postdata, String contentType, Map<String, String> headers, long readTimeout, DownloadListener listener);

    DownloadResponse put(URL url, InputStream postdata, String requestMethod, Map<String, String> headers, long readTimeout, DownloadListener listener);

    DownloadResponse head(URL url, Map<String, String> headers, long readTimeout);

    DownloadResponse delete(URL url, Map<String, String> headers, long readTimeout, DownloadListener listener);

    DownloadResponse put(URL url, byte[] postdata, String contentType, Map<String, String> headers, long readTimeout, DownloadListener listener);

    void shutdown();

    CacheStore getCache();

    boolean isAvailable();

    int getActiveCount();

    int getQueueSize();

    String getUserAgent();

    String getBaseUrl();

}
