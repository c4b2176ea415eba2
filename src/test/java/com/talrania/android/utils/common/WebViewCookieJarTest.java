/*
 * Saves two cookies through WebViewCookieJar for one HTTPS URL and reads them back for that URL in
 * the order they were saved. A different host gets none, and asking with a null URL must throw
 * IllegalArgumentException.
 */
package com.talrania.android.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** okhttp's cookies go into the WebView cookie store and come back for the same site. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewCookieJarTest {

    @Test
    public void cookiesSavedFromAResponseAreLoadedForTheNextRequest() {
        HttpUrl url = HttpUrl.get("https://docs.example.org/cmis/atom");
        WebViewCookieJar jar = new WebViewCookieJar();
        // Cookie.parse without a Domain attribute gives host-only cookies bound to the URL's host,
        // which is why the request to another host below gets an empty list.
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "session=abc123"), Cookie.parse(url, "login=jdoe")));

        List<Cookie> loaded = jar.loadForRequest(url);

        assertEquals(2, loaded.size());
        assertEquals("session", loaded.get(0).name());
        assertEquals("abc123", loaded.get(0).value());
        assertEquals("login", loaded.get(1).name());
        assertEquals("jdoe", loaded.get(1).value());
        assertTrue(jar.loadForRequest(HttpUrl.get("https://other.example.com/")).isEmpty());
    }

    /**
     * The annotation lets the test pass only if IllegalArgumentException leaves the method.
     */
    @Test(expected = IllegalArgumentException.class)
    public void loadingForNoUrlIsRefused() {
        new WebViewCookieJar().loadForRequest(null);
    }
}
