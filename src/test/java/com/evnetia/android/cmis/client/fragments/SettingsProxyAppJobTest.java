/*
 * Tests the proxy settings screen and its effect on network traffic. Setup starts a document
 * server, points the app at it, launches the main activity through a controller and opens the
 * proxy fragment from a drawer entry. Values are typed through a helper that does what the
 * preference's edit dialog does on OK. The traffic test runs a small loopback HTTP server that
 * records and forwards every request. It then checks that sign-in passes through it while the
 * proxy is enabled and that nothing reaches it once disabled. Teardown stops both servers and
 * clears the JVM-wide proxy properties, so later tests start without a proxy.
 */
package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.server.DocumentServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: the proxy screen (the login drawer's "Proxy" entry) stores the proxy the session then uses,
 * the password only encrypted; a port that is no number counts as none; the app's CMIS requests go
 * through the proxy set there, and no longer once it is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProxyAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DocumentServer server;
    private HttpServer proxyServer;
    /**
     * A copy-on-write list, because the proxy server's thread adds paths while the test thread
     * reads and clears them.
     */
    private final List<String> proxied = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private ProxySettingsFragment proxy;

    @Before
    public void openProxyScreen() throws Exception {
        server = new DocumentServer(tmp.newFolder("docs"), "docs", "user", "secret");
        server.start(0);
        AppJobScreens.useService(server);
        startApp();
        openProxy();
    }

    private void startApp() {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window. Draining the looper then runs the work they queued.
        screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = screen.get();
        ShadowLooper.idleMainLooper();
    }

    /** The app ends (its screen is destroyed) and is started again. */
    private void restartApp() {
        // Destroying the old screen before building a new one makes the next start a fresh launch,
        // while stored settings carry over.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        startApp();
    }

    @After
    public void stop() throws Exception {
        AppJobScreens.endSession(server);
        // Only the traffic test creates a proxy server, so others leave this null.
        if (proxyServer != null) {
            proxyServer.stop(0);
        }
        // the login screen hands the proxy to the WebView through these JVM-wide properties
        for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(key);
        }
    }

    private void openProxy() {
        AppJobScreens.drawerEntry(activity, 3);
        proxy = (ProxySettingsFragment) activity.getTopFragment();
    }

    private void type(String key, String value) {
        EditTextPreference preference = (EditTextPreference) proxy.findPreference(key);
        // what the preference's edit dialog does on OK
        if (preference.getOnPreferenceChangeListener() == null
                || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setText(value);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void proxyEnteredOnTheScreenIsTheSessionsProxy() {
        ((CheckBoxPreference) proxy.findPreference("preference_cb_proxy_enabled")).setChecked(true);
        type("preference_str_proxy_url", "proxy.example");
        type("preference_str_proxy_port", "3128");
        type("preference_str_proxy_password_decrypted", "pw");

        AppSettings session = CmisClientApp.getInstance().getSession();
        // The port text "3128" is parsed to the int 3128, and the config joins host and port as
        // "host:port".
        assertEquals(3128, session.getProxyPort());
        assertEquals("proxy.example:3128", CmisClientApp.getInstance().getConfig().getProxy());
        assertEquals("pw", session.getProxyPassword(CmisClientApp.getInstance()));
        // The value under the stored password key differs from "pw", so the password is not kept
        // as typed.
        assertTrue(!"pw".equals(session.getString("preference_str_proxy_password", null, true)));
        assertEquals("3128", proxy.findPreference("preference_str_proxy_port").getSummary().toString());
        // The summary masks the password: two bullet characters for the two-character "pw".
        assertEquals("\u2022\u2022", proxy.findPreference("preference_str_proxy_password_decrypted").getSummary().toString());
    }

    @Test
    public void portThatIsNoNumberIsNoPort() {
        type("preference_str_proxy_port", "31a8");
        // "31a8" cannot be parsed as a number, and the port reads back as -1.
        assertEquals(-1, CmisClientApp.getInstance().getSession().getProxyPort());
    }

    /** Forwards each request it gets to the server named in its absolute URL and notes its path. */
    private void forward(HttpExchange exchange) throws java.io.IOException {
        proxied.add(exchange.getRequestURI().getPath());
        // NO_PROXY sends the forwarded request straight to the server instead of back through the
        // proxy that the JVM-wide properties may name.
        HttpURLConnection out = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
        // An authenticator with no overrides answers no credentials, so authentication challenges
        // go back to the app rather than to any default authenticator.
        out.setAuthenticator(new Authenticator() {
        });
        // Redirects are passed back as they are, so the app follows them itself.
        out.setInstanceFollowRedirects(false);
        out.setRequestMethod(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                out.addRequestProperty(header.getKey(), value);
            }
        }
        // Output is opened only for a non-empty body, since writing a body on a GET connection
        // turns it into a POST.
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
            out.setDoOutput(true);
            try (OutputStream os = out.getOutputStream()) {
                os.write(body);
            }
        }
        int status = out.getResponseCode();
        // For status 400 and above getInputStream throws, so the error stream is read instead; it
        // can be null when there is no body.
        InputStream in = status >= 400 ? out.getErrorStream() : out.getInputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(content);
            in.close();
        }
        for (Map.Entry<String, List<String>> header : out.getHeaderFields().entrySet()) {
            String name = header.getKey();
            // The null key holds the status line. Length, chunking and connection headers are
            // dropped because sendResponseHeaders sets this server's own framing.
            if (name != null && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Content-Length")
                    && !name.equalsIgnoreCase("Connection")) {
                exchange.getResponseHeaders().put(name, header.getValue());
            }
        }
        // -1 tells HttpServer that there is no body; otherwise the exact buffered length is
        // declared before writing.
        exchange.sendResponseHeaders(status, content.size() == 0 ? -1 : content.size());
        exchange.getResponseBody().write(content.toByteArray());
        exchange.close();
    }

    @Test
    public void cmisRequestsGoThroughTheProxyUntilItIsCleared() throws Exception {
        // Port 0 on the loopback address picks a free port, which is read back two lines later as
        // the proxy port.
        proxyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxyServer.createContext("/", this::forward);
        proxyServer.start();
        ((CheckBoxPreference) proxy.findPreference("preference_cb_proxy_enabled")).setChecked(true);
        type("preference_str_proxy_url", "127.0.0.1");
        type("preference_str_proxy_port", String.valueOf(proxyServer.getAddress().getPort()));
        // the app, started again (the proxy screen stays over the login: neither back nor the drawer's Login
        // entry removes it), signs in
        restartApp();
        Session session = CmisClientApp.getInstance().getConfig();
        LoginAppJobTest.signIn(activity, "user", "secret");
        // Done once the session is logged in and the SAML login fragment no longer sits on top.
        AppJobScreens.waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));
        // Any recorded path under /cmis/atom counts, and the whole list is the failure message so
        // a miss shows what did pass through.
        assertTrue(proxied.toString(), proxied.stream().anyMatch(path -> path.startsWith("/cmis/atom")));

        // the proxy is cleared on its screen, and the app, started again, signs in
        restartApp();
        openProxy();
        ((CheckBoxPreference) proxy.findPreference("preference_cb_proxy_enabled")).setChecked(false);
        restartApp();
        // Cleared after the restart, so only requests made by the second sign-in are counted.
        proxied.clear();
        LoginAppJobTest.signIn(activity, "user", "secret");
        AppJobScreens.waitFor(() -> session.isLoggedIn() && !(activity.getTopFragment() instanceof SamlLoginFragment));
        // An empty list shows that no request of the second sign-in reached the proxy.
        assertTrue(proxied.toString(), proxied.isEmpty());
    }
}
