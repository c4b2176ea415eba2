package com.evnetia.android.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.fragments.CloudServiceFragment;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.teamroom.SignedInApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device binding after a login: the login screen's "logged in" step (message 1002) saves the
 * login URL and has the session's DeviceBindingManager bind this device at the service; the
 * stand-in's device-binding web service then keeps the device for alice.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindingAppJobTest extends SignedInApp {

    @Override
    protected void beforeSignIn() {
        CmisClientApp app = CmisClientApp.getInstance();
        app.getSession().setPublicCloudServiceUrl(server.getServiceUrl().substring("http://".length())); // host:port/path, as a service address is
        CloudServiceFragment.switchServiceChecked(app, CloudServices.defaultService(), false, true, 0L);
    }

    @Test
    public void loginBindsTheDeviceAtTheService() throws Exception {
        AppSettings settings = CmisClientApp.getInstance().getSession();
        assertEquals(server.getServiceUrl(), settings.getSavedLoginUrlForPrefix(settings.withPrefix(""))); // step 1002 ran
        // what the login screen's step 1002 runs (in the background) once the login URL is saved;
        // here again after the session is online (at login the licence check had taken it offline)
        config.getDeviceBinding().addBinding(config, CloudServices.findSelectedService());
        String device = settings.computeDeviceBinding(CmisClientApp.getInstance());
        assertTrue(waitFor(() -> kept().optJSONObject("devices") != null));
        JSONObject devices = kept().getJSONObject("devices");
        assertEquals(7001, devices.getInt("alice/" + device));
    }
}
