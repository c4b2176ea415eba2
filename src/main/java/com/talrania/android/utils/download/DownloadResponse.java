/*
 * Read-only view of a completed request: status, success and cache flags, body stream, headers,
 * byte counts, timing, URL and the caller's tag, plus a priority setter.
 */
package com.talrania.android.utils.download;

import okhttp3.Headers;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public interface DownloadResponse {

    String getMimeType();

    InputStream getStream();

    int getStatusCode();

    String getErrorMessage();

    List<String> getHeaderValues();

    boolean isCached();

    boolean isSuccessful();

    Headers getBody();

    Object getTag();

    long getDownloadedBytes();

    long getTotalBytes();

    long getStartTime();

    long getEndTime();

    long getContentLength();

    void setPriority(int priority);

    URL getUrl();

    String getFileName();

    String getEncoding();
}
