/*
 * Backs java.net cookie handling with the WebView cookie store: get reads the WebView cookies for
 * a URI and returns them as one Cookie request header, and put copies every Set-Cookie and
 * Set-Cookie2 response value into the WebView store. Neither method consults the superclass's own
 * store.
 */
package com.talrania.android.utils.common;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewCookieManager extends CookieManager {
	
	private final android.webkit.CookieManager webViewManager = android.webkit.CookieManager.getInstance();
	
	public WebViewCookieManager() {
		this(null, null);
	}
	
	public WebViewCookieManager(CookieStore store, CookiePolicy cookiePoilicy) {
		// A null store makes the superclass create its default in-memory store.
		super(null, cookiePoilicy);
	}
	
	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
		if(uri == null)
			throw new IllegalArgumentException("Argument is null");
		
    	String url = uri.toString();
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        
        String cookie = webViewManager.getCookie(url);
        // With no cookies the map stays empty, so no Cookie header is sent; otherwise the whole
        // semicolon-joined string becomes a single header value.
        if(cookie != null)
        	map.put("Cookie", Arrays.asList(cookie));
        
        return map;
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) {
		if(uri == null || responseHeaders == null)
			return;
		
    	String url = uri.toString();
    	
		for(String headerKey : responseHeaders.keySet()) {
			if(headerKey == null) continue;
			
			// Header names are compared ignoring case because HTTP stacks differ in
			// capitalization.
			if(headerKey.equalsIgnoreCase("Set-Cookie2")
				|| headerKey.equalsIgnoreCase("Set-Cookie")) {
				List<String> headerValues = responseHeaders.get(headerKey);
				for(String headerValue : headerValues) {					
					// Each value is passed unchanged, so the WebView parses its attributes itself.
					webViewManager.setCookie(url, headerValue);
				}				
			}
		}
	}
}
