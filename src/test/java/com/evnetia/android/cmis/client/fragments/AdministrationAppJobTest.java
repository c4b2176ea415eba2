package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;

import com.evnetia.server.DocumentServer;

import java.net.URL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The administration screen, opened from the About dialog of the login screen's drawer by tapping
 * its version text: the server URLs and idle timeout typed there are saved, the screen closes, and
 * they are offered again the next time it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AdministrationAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DocumentServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** About in the login screen's drawer, then the version text tapped quickly five times. */
    static void openFromAboutDialog(MainActivity activity) {
        AppJobScreens.drawerEntry(activity, 5); // "About"
        TextView version = ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIdResources.tv_versionStr);
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savedServerUrlsAndTimeoutAreOfferedAgain() throws Exception {
        server = new DocumentServer(tmp.newFolder("docs"), "docs", "alice", "alicepw");
        server.start(0);
        String loginUrl = server.getServiceUrl();
        String versionUrl = loginUrl.replace("/cmis/atom", "/wsjson/FSCOWSSTDSERVICES_1_1001_WebService/CheckMobileAppVersion");
        MainActivity activity = AppJobScreens.start();
        CmisClientApp app = CmisClientApp.getInstance();
        openFromAboutDialog(activity);
        assertTrue(activity.getTopFragment() instanceof AdministrationFragment);

        type(activity, ResourceIds.ViewIdResources.et_loginurl, loginUrl);
        type(activity, ResourceIds.ViewIdResources.et_checkversionurl, versionUrl);
        type(activity, ResourceIds.ViewIdResources.et_idletimeout, "600");
        activity.findViewById(ResourceIds.ViewIdResources.btn_savepermanent).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertTrue(activity.getTopFragment() instanceof SamlLoginFragment); // the saved screen closed
        Bundle again = AdministrationFragment.toBundle(app.getSession());
        assertEquals(versionUrl, again.getString("AdministrationFragmentCheckVersionURL"));
        assertEquals("600", again.getString("AdministrationFragmentIdleTimeout"));
        assertEquals(new URL(loginUrl).getHost(), app.getSession().getPublicCloudServiceUrl());
    }

    @Test
    public void malformedUrlIsRefusedAndNothingSaved() throws Exception {
        server = new DocumentServer(tmp.newFolder("docs"), "docs", "alice", "alicepw");
        server.start(0);
        MainActivity activity = AppJobScreens.start();
        CmisClientApp app = CmisClientApp.getInstance();
        openFromAboutDialog(activity);

        type(activity, ResourceIds.ViewIdResources.et_loginurl, "no address");
        type(activity, ResourceIds.ViewIdResources.et_checkversionurl, server.getServiceUrl());
        type(activity, ResourceIds.ViewIdResources.et_idletimeout, "600");
        activity.findViewById(ResourceIds.ViewIdResources.btn_savepermanent).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Does not contain valid url", ((EditText) activity.findViewById(ResourceIds.ViewIdResources.et_loginurl)).getError().toString());
        assertNull(AdministrationFragment.toBundle(app.getSession()).getString("AdministrationFragmentCheckVersionURL"));
        assertTrue(activity.getTopFragment() instanceof AdministrationFragment);
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
