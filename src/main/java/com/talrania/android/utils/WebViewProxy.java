/*
 * Points a WebView's HTTP and HTTPS traffic at a proxy host and port, or clears the proxy, by
 * reaching into platform internals through reflection. The two public setProxy methods choose a
 * path by SDK level. Up to HONEYCOMB_MR2 they do nothing and report success. Up to JELLY_BEAN_MR2
 * they call the hidden updateProxy method on the Java bridge object, which getJavaBridge reaches
 * through getWebViewCore. Above that they set the JVM proxy system properties and hand a built
 * PROXY_CHANGE intent to each registered receiver whose class name contains ProxyChangeListener.
 * Most failures are logged and reported as false rather than thrown.
 */
package com.talrania.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Parcelable;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

public final class WebViewProxy extends ReflectionUtils {

    /**
     * Builds a hidden ProxyProperties object through its (host, port, exclusion list) constructor,
     * passing null for the exclusion list.
     */
    private static Object createProxyProperties (final String host, final int port) {
        // Starts as Boolean false, so on any failure the caller gets a non-Parcelable,
        // non-ProxyProperties value instead of null.
        Object result = false;
        try {
            final Class<?> classProxyProperties = Class.forName ("android.net.ProxyProperties");
            result = classProxyProperties.getConstructor (String.class, Integer.TYPE, String.class).newInstance (host, port, null);
        }
        catch (final Exception e) {
            WebViewProxy.log.warn ("failed to get proxy properties: ", e);
        }
        return (result);
    }

    // get the 'updateProxy' method from the JavaBridge
    private static Method getInstance () {
        Method result = null;
        try {
            final Class<?> classJavaBridge = Class.forName ("android.webkit.JWebCoreJavaBridge");
            // The method is looked up by name and by its ProxyProperties parameter type, so both
            // hidden classes must exist; on failure null is returned and the caller's invoke
            // throws inside its own catch.
            result = classJavaBridge.getDeclaredMethod ("updateProxy", Class.forName ("android.net.ProxyProperties"));
        }
        catch (final Exception t) {
            WebViewProxy.log.warn ("failed to get method updateProxy: ", t);
        }

        return (result);
    }

    /**
     * Adds the proxy description to a PROXY_CHANGE intent under the extra name the platform level
     * expects: "proxy" with ProxyProperties before LOLLIPOP, and the PROXY_INFO extra with
     * ProxyInfo from LOLLIPOP on.
     */
    private static void putProxyExtra (Intent intent, String host, int port) {
        try {
            // A negative port is how setProxyHostOnly asks for a clear, so the intent is sent with
            // no proxy extra at all.
            if (intent == null || port < 0) {
                return;
            }

            final Object extra;
            final String extraName;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                extra = createProxyProperties(host, port);
                extraName = "proxy";
            }
            else {
                extra = createProxyInfo(host, port);
                extraName = "android.intent.extra.PROXY_INFO";
            }

            // The creators return Boolean false on failure, which fails this check, so a broken
            // lookup leaves the intent without an extra instead of storing a wrong type.
            if (extra instanceof Parcelable) {
                intent.putExtra(extraName, (Parcelable) extra);
            }
        }
        catch (Exception e) {
            //ignored
        }
    }

    /**
     * Clears the proxy on the bridge-based path by calling updateProxy with a null
     * ProxyProperties.
     */
    private static boolean resetProxy (final WebView webView) {
        boolean result = true;
        try {
            // The argument is wrapped in an explicit array so that invoke receives one null
            // argument; a bare null would be read as an empty argument list and fail to match the
            // one-parameter method.
            getInstance ().invoke (getJavaBridge (webView), new Object[] { null });
        }
        catch (final Exception e) {
            WebViewProxy.log.warn ("failed to set HTTP proxy: ", e);
            result = false;
        }
        return (result);
    }

    /**
     * Clears any proxy: on API 14 to 18 through the bridge, above that by sending a host-only
     * change with an empty host and port -1; className names the class whose public mLoadedApk
     * field holds the receivers.
     */
    public static boolean setProxy (final WebView webView, final String className) {
        boolean result = false;
        if (webView != null) {
            // Up to API 13 nothing is changed and true is returned, so callers cannot tell this
            // apart from a real success.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                return true;
            }
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result = resetProxy (webView);
            }
            else {
                result = setProxyHostOnly(webView, className);
            }
        }
        return (result);
    }

    // UPDATE PROXY
    private static boolean setProxyUpdate (final WebView webView, final String host, final int port) {
        boolean result = true;
        try {
            final Method updateProxy = getInstance ();
            final Object webViewCore = getJavaBridge (webView);
            // createProxyProperties returns Boolean false on failure, and invoke then rejects that
            // argument type, which the catch turns into a false result.
            updateProxy.invoke (webViewCore, createProxyProperties (host, port));
        }
        catch (final Exception e) {
            WebViewProxy.log.warn ("failed to set HTTP proxy: ", e);
            result = false;
        }
        return (result);
    }

    /**
     * Applies host and port with the same version split as the clearing overload; a null webView
     * returns false before any branch is checked.
     */
    public static boolean setProxy (final WebView webView, final String host, final int port, final String className) {
        boolean result = false;
        if (webView != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                return true;
            }
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result = setProxyUpdate (webView, host, port);
            }
            else {
                result = setProxyViaReceivers (webView, host, port, className);
            }
        }
        return (result);
    }

    // GET OBJECTS
    private static Object getWebViewCore (final WebView webView) {
        Object result = null;
        try {
            // Only two layouts are handled: up to API 15 the core hangs directly off WebView, and
            // up to API 18 it hangs off the WebViewClassic wrapper; on newer levels the result
            // stays null.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                final Class<?> classWebView = Class.forName ("android.webkit.WebView");
                final Field fieldWebViewCore = classWebView.getDeclaredField ("mWebViewCore");

                result = ReflectionUtils.getFieldValue (fieldWebViewCore, webView);
            }
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final Class<?> classWebViewClassic = Class.forName ("android.webkit.WebViewClassic");
                final Class<?> classWebView = Class.forName ("android.webkit.WebView");
                // fromWebView is static, which is why it is invoked with a null receiver.
                final Method methodFromWebView = classWebViewClassic.getDeclaredMethod ("fromWebView", classWebView);
                final Object webViewClassic = methodFromWebView.invoke (null, webView);

                final Field fieldWebViewCore = classWebViewClassic.getDeclaredField ("mWebViewCore");
                result = ReflectionUtils.getFieldValue (fieldWebViewCore, webViewClassic);
            }
        }
        catch (final Exception e) {
            WebViewProxy.log.warn ("failed to get webview core field: ", e);
        }
        return (result);
    }

    /**
     * Prefers the hidden (host, port, exclusion list) ProxyInfo constructor, and falls back to the
     * public buildDirectProxy factory when reflection fails.
     */
    private static Object createProxyInfo (final String host, final int port) {
        Object result = false;
        try {
            final Class<?> classProxyProperties = Class.forName ("android.net.ProxyInfo");
            result = classProxyProperties.getConstructor (String.class, Integer.TYPE, String.class).newInstance (host, port, null);
        }
        catch (final Exception e) {
            WebViewProxy.log.warn("failed to get proxy info: ", e);
            // fall back to the public API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result = ProxyInfo.buildDirectProxy(host, port);
            }
        }
        return (result);
    }

    /**
     * Sends a change with an empty host and port -1; this gives empty proxy system properties and
     * an intent with no proxy extra.
     */
    private static boolean setProxyHostOnly (final WebView webView, final String className) {
        return (setProxyViaReceivers (webView, "", -1, className));
    }

    /**
     * Sets the proxy process-wide on API 19 and above. The system properties cover URL connections
     * made in this JVM, and calling onReceive directly on each matching receiver makes it re-read
     * the proxy without a system broadcast.
     */
    @SuppressLint ("NewApi")
    private static boolean setProxyViaReceivers (final WebView webView, final String host, final int port, final String className) {
        Exception ex = null;

        final Context context = webView.getContext().getApplicationContext();
        // A port of 8080 becomes "8080"; -1 becomes "" so the port properties are blanked together
        // with the host.
        final String portStr = port >= 0 ? String.valueOf(port) : "";

        // These are set before the reflective part, so they remain in effect even when no receiver
        // is reached and false is returned.
        System.setProperty ("http.proxyHost", host);
        System.setProperty ("http.proxyPort", portStr);
        System.setProperty ("https.proxyHost", host);
        System.setProperty ("https.proxyPort", portStr);
        try {

            // getField only finds public fields, declared or inherited, so className must name a
            // class where mLoadedApk is visible that way, and the application context must be an
            // instance of it.
            final Field mLoadedApk = Class.forName (className).getField ("mLoadedApk");
            mLoadedApk.setAccessible (true);
            final Object loadedApk = mLoadedApk.get (context);

            final Field mReceivers = Class.forName ("android.app.LoadedApk").getDeclaredField ("mReceivers");
            mReceivers.setAccessible (true);
            final Object receivers = mReceivers.get (loadedApk);

            final Class<?> arrayMapCls = Class.forName ("android.util.ArrayMap");
            // mReceivers is read as an ArrayMap whose values are themselves ArrayMaps; the
            // receiver objects are the keys of those inner maps.
            final Collection<?> values = (Collection<?>) arrayMapCls.getDeclaredMethod ("values").invoke (receivers);
            for (final Object entry : values) {
                final Set<?> keys = (Set<?>) arrayMapCls.getDeclaredMethod ("keySet").invoke (entry);
                for (final Object key : keys) {
                    final Class<?> receiverClass = key.getClass ();

                    // The match is a substring test on the runtime class name, so every receiver
                    // class whose name contains the text is called, including nested or derived
                    // classes.
                    if (receiverClass.getName().contains("ProxyChangeListener")) {
                        final Method onReceiveMethod = receiverClass.getDeclaredMethod("onReceive", Context.class, Intent.class);

                        // A fresh intent is built for each matching receiver, so one receiver
                        // cannot see changes another makes to its extras.
                        final Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        putProxyExtra(intent, host, port);
                        onReceiveMethod.invoke(key, context, intent);
                    }
                }
            }
        }
        catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException
                | NoSuchMethodException | InvocationTargetException e) {
            // Only these reflection exceptions are turned into a false result; others, such as a
            // ClassCastException from the map casts, still propagate to the caller.
            ex = e;
        }

        if (ex != null) {
            log.warn("Setting proxy with >= 4.4 API failed.", ex);
            return false;
        }

        return true;
    }

    /**
     * Walks WebViewCore to its mBrowserFrame and reads BrowserFrame's sJavaBridge from it; a null
     * core or any missing member is logged and gives null.
     */
    private static Object getJavaBridge (final WebView webView) {
        Object result = null;
        try {
            final Object webViewCore = getWebViewCore (webView);
            final Class<?> classWebViewCore = Class.forName ("android.webkit.WebViewCore");
            final Field fieldWebViewCore = classWebViewCore.getDeclaredField ("mBrowserFrame");
            final Object mBrowserFrame = ReflectionUtils.getFieldValue (fieldWebViewCore, webViewCore);

            final Class<?> classBrowserFrame = Class.forName ("android.webkit.BrowserFrame");
            final Field fieldJavaBridge = classBrowserFrame.getDeclaredField ("sJavaBridge");

            result = ReflectionUtils.getFieldValue (fieldJavaBridge, mBrowserFrame);
        }
        catch (final Exception e) {
            WebViewProxy.log.warn ("failed to get Java Bridge: ", e);
        }
        return (result);
    }
}
