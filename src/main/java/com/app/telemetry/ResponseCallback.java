package com.app.telemetry;

import java.io.InputStream;

/**
 * This interface represents the receipt of the response from the HTTP collector.
 */
public interface ResponseCallback {

	/**
	 * Receives the status, the Content-Type header and the body; the header or body may be null.
	 */
	public void onResponse(int code, String contentTypeHeader, InputStream data);
}
