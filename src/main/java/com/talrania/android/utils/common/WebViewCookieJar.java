package com.talrania.android.utils.common;

import android.webkit.CookieManager;

import com.talrania.android.utils.common.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Cookie jar that reads and writes through the WebView's process-wide cookie store.
 */
public class WebViewCookieJar implements b.m {

	private final CookieManager cookieManager = CookieManager.getInstance();
	
	@Override
	public List<b.l> a(b.s url) {
		if(url == null)
			throw new IllegalArgumentException("Argument is null");
		
		List<b.l> cookies = new ArrayList<b.l>();
		
		String cookieStr = cookieManager.getCookie(url.toString());
		if(!StringUtils.isNullOrEmpty(cookieStr)) {
			// The cookie string holds several cookies separated by ";", so each piece is passed to
			// b.l.a on its own.
			String[] cookieArr = cookieStr.split(";");
			for(String c : cookieArr) {
				b.l cookie = b.l.a(url, c);
				cookies.add(cookie);
			}
		}
		
		return cookies;
	}

	@Override
	public void a(b.s url, List<b.l> cookies) {
		// Null input is ignored here, while the reading method throws.
		if(url == null || cookies == null)
			return;
		
		String urlStr = url.toString();
		for(b.l cookie : cookies) {
			cookieManager.setCookie(urlStr, cookie.toString());
		}
	}
}
