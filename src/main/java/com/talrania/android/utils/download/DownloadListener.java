/*
 * Callback contract for a download: the request's start, progress with sizes, bandwidth and
 * retries, the final response, and per-URL priority and retry-count queries.
 */
package com.talrania.android.utils.download;

import java.net.URL;
import java.util.Map;

public interface DownloadListener {

    void onResponse(DownloadResponse response, long duration);

    void onProgress(URL url, int maximumValue, long gesSize, long position, long bandwidth, long freeSpace, int retryCount, long duration);

    void onStart(String requestMethod, URL url, Object tag, String userAgent, Map<String, String> headers, long readTimeout, long maxCacheAge);

    int getPriority(URL url);

    int getRetryCount(URL url);

}
