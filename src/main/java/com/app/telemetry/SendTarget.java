/*
 * Pairs a destination URI with the sender that delivers to it.
 */
package com.app.telemetry;

import android.net.Uri;

class SendTarget {

	public final Uri uri;
	public final Sender sender;
	
	public SendTarget(Uri uri, Sender sender) {
		this.uri = uri;
		this.sender = sender;
	}
	
}
