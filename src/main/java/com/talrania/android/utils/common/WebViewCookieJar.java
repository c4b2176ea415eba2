/*
 * Lets an OkHttp client read and write the Android WebView cookie store, so cookies set through
 * either are visible to both.
 */
package com.talrania.android.utils.common;

import android.webkit.CookieManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.List;

public class WebViewCookieJar implements CookieJar {

	private final CookieManager cookieManager = CookieManager.getInstance();
	
	@Override
	public List<Cookie> loadForRequest(HttpUrl url) {
		if(url == null)
			throw new IllegalArgumentException("Argument is null");
		
		List<Cookie> cookies = new ArrayList<Cookie>();
		
		// getCookie returns all cookies for the URL as one semicolon-joined string, or null when
		// there are none.
		String cookieStr = cookieManager.getCookie(url.toString());
		if(!StringUtils.isNullOrEmpty(cookieStr)) {
			// The cookie string holds several cookies separated by ";", so each piece is passed to
			// Cookie.parse on its own.
			String[] cookieArr = cookieStr.split(";");
			for(String c : cookieArr) {
				// Cookie.parse returns null for a piece it cannot read; such pieces are skipped
				// rather than failing the request.
				Cookie cookie = Cookie.parse(url, c);
				if(cookie != null)
					cookies.add(cookie);
			}
		}
		
		return cookies;
	}

	@Override
	public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		// Null input is ignored here, unlike loadForRequest, which throws.
		if(url == null || cookies == null)
			return;
		
		String urlStr = url.toString();
		for(Cookie cookie : cookies) {
			// Cookie.toString gives a Set-Cookie style string, the form setCookie accepts.
			cookieManager.setCookie(urlStr, cookie.toString());
		}
	}
}
