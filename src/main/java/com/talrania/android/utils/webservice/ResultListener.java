/*
 * Callback that receives each finished request as a RequestEvent.
 */
package com.talrania.android.utils.webservice;

public interface ResultListener {
	public void onResult(RequestEvent e);
}
