package com.evnetia.android.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.teamroom.SignedInApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device binding after a login: the login screen's "logged in" step (message 1002) saves the
 * login URL and has the session's DeviceBindingManager bind this device at the service; the
 * stand-in's device-binding web service then keeps the device for alice and the app its id. Each
 * time the app comes online it reads the binding back; where the service asks to remove the
 * device's data, the app removes the cloud service and reports the device deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingAppJobTest extends SignedInApp {

    @Override
    protected void beforeSignIn() {
        CmisClientApp app = CmisClientApp.getInstance();
        app.getSession().setPublicCloudServiceUrl(server.getServiceUrl());
        CloudServiceFragment.switchServiceChecked(app, CloudServices.defaultService(), false, true, 0L);
    }

    @Test
    public void loginBindsTheDeviceWhichIsReadBackAndReportedDeletedWhenTheServiceAsks() throws Exception {
        AppSettings settings = CmisClientApp.getInstance().getSession();
        assertTrue(waitFor(() -> server.getServiceUrl().equals(settings.getSavedLoginUrlForPrefix(settings.withPrefix(""))))); // step 1002 ran
        // what the login screen's step 1002 runs (in the background) once the login URL is saved;
        // here again after the session is online (at login the licence check had taken it offline)
        config.getDeviceBinding().addBinding(config, CloudServices.findSelectedService());
        String device = settings.computeDeviceBinding(CmisClientApp.getInstance());
        assertTrue(waitFor(() -> kept().optJSONObject("devices") != null));
        assertEquals(7001, kept().getJSONObject("devices").getInt("alice/" + device));
        assertTrue(waitFor(() -> device.equals(settings.getDeviceBindingForPrefix(settings.withPrefix(""))))); // the app keeps its id

        // the service's administration asks to remove the device's data; the app reads its binding
        // back when it comes online again and reports the device deleted
        post("/ws/devicebinding/admin/update", "{\"device\":\"" + device + "\",\"state\":\"DS_TODELETE\"}");
        config.setOnline(false);
        networkIsUp();
        assertTrue(waitFor(() -> kept().getJSONObject("devices").getInt("alice/" + device) == 7004));
    }

    private void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getServiceUrl().replace("/cmis/atom", path)).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alicepw".getBytes(StandardCharsets.UTF_8)));
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
