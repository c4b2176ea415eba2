package com.talrania.android.utils.http;

import static org.junit.Assert.fail;

import com.talrania.android.utils.download.HttpException;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host fix (ShadowConscryptPlatform): a client over the app's own socket factory is built and goes to the
 * network, instead of failing on a null OkHttp client.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryHttpClientHostTest {
    @Test
    public void clientOverTheAppsSocketFactoryReachesTheNetwork() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        try {
            new TelemetryHttpClient(null, false).getWithTimeout(new URL("https://127.0.0.1:" + port + "/"), 0L);
            fail("nothing listens there");
        } catch (HttpException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ConnectException) {
                    return;
                }
            }
            throw e;
        }
    }
}
