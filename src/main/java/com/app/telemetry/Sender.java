package com.app.telemetry;

import android.net.Uri;

// This interface modelizes the actual sending aspects of the Agent. It allows to send data to a location given in a description of the target URI.
public interface Sender {

	/**
	 * check whether the sender can currently send data
	 * @return true if it can send data, otherwise false
	 */
	public boolean isReady();
	
	/**
	 * send some data block to a given destination, return the result as a ResponseCallback implementation
	 * @param uri the target to send to
	 * @param mimeType the mimeType of the data
	 * @param data the data to send
	 * @param responseHandler the handler that should receive the response
	 * @return true if sending succeeded, otherwise false.
	 */
	public boolean send(Uri uri, String mimeType, byte[] data, ResponseCallback responseHandler);
	
}
