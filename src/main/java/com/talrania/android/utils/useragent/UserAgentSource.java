package com.talrania.android.utils.useragent;

/**
 * User-Agent header source.
 *
 */
public interface UserAgentSource {
	/**
	 * @return the User-Agent string
	 */
	String getUserAgent();
}
