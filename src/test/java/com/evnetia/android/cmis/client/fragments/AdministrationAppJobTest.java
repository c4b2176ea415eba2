package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.R;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;

import com.evnetia.server.DocumentServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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

    /**
     * The connection test asks an outside TLS check service by a fixed address; here the host's proxy settings send
     * it to the stand-in's proxy. Each press tries the next of three HTTP clients: the app's own one reports the
     * answer too.
     */
    @Test
    public void connectionTestReportsTheServersAnswer() throws Exception {
        server = new DocumentServer(tmp.newFolder("docs"), "docs", "alice", "alicepw");
        server.start(0);
        String proxyPort = String.valueOf(server.startProxy(0));
        MainActivity activity = AppJobScreens.start();
        activity.openFragment(AdministrationFragment.class, AdministrationFragment.toBundle(CmisClientApp.getInstance().getSession()), true, false);
        ShadowLooper.idleMainLooper();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", proxyPort);
        try {
            String title = "";
            for (int i = 0; i < 3 && !title.startsWith("Faba5AndroidHttpClient"); i++) {
                AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                activity.findViewById(ResourceIds.ViewIdResources.btn_howsmyssl).performClick();
                AppJobScreens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
                title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
            }
            assertEquals("Faba5AndroidHttpClient - Secure [200]", title);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("\"rating\":\"Probably Okay\""));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /**
     * The version check, pointed at the stand-in's HTTPS address on this screen, runs when the login screen
     * comes back: a newer published version brings the update dialog, which can be put off ("Later").
     */
    @Test
    public void newerVersionBringsTheUpdateDialog() throws Exception {
        Dialog dialog = versionDialog("2", "1");
        assertTrue(dialog.findViewById(R.id.btn_cancel).isClickable());
        assertEquals(dialog.getContext().getString(R.string.StrAppUpdate),
                ((android.widget.TextView) dialog.findViewById(R.id.tv_update)).getText().toString());
    }

    /** Below the mandatory version the update dialog offers no way on: only "Update now". */
    @Test
    public void versionBelowTheMandatoryOneIsRefused() throws Exception {
        Dialog dialog = versionDialog("3", "2");
        assertFalse(dialog.findViewById(R.id.btn_cancel).isClickable());
    }

    /** A newer version published without a shop link: "Update now" closes the dialog, the app goes on. */
    @Test
    public void updateWithoutShopLinkClosesTheDialog() throws Exception {
        Dialog dialog = versionDialog("2", "1");
        dialog.findViewById(R.id.btn_update).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    /** Publishes the versions on the stand-in, enters its HTTPS version check address and returns the dialog. */
    private Dialog versionDialog(String current, String mandatory) throws Exception {
        File docs = tmp.newFolder("docs");
        server = new DocumentServer(docs, "docs", "alice", "alicepw");
        server.start(0);
        Files.write(new File(docs, ".standin/versions.properties").toPath(), ("com.evnetia.android.cmis.client.Android.current=" + current
                + "\ncom.evnetia.android.cmis.client.Android.mandatory=" + mandatory + "\n").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = AppJobScreens.start();
        CmisClientApp app = CmisClientApp.getInstance();
        activity.openFragment(AdministrationFragment.class, AdministrationFragment.toBundle(app.getSession()), true, false);
        ShadowLooper.idleMainLooper();
        type(activity, ResourceIds.ViewIdResources.et_loginurl, server.getServiceUrl());
        type(activity, ResourceIds.ViewIdResources.et_checkversionurl, server.getSecureServiceUrl().replace("/cmis/atom",
                "/fsc/wsjson/FSCOWSSTDSERVICES_1_1001_WebService/CheckMobileAppVersion?app={0}&platform={1}"));
        type(activity, ResourceIds.ViewIdResources.et_idletimeout, "600");
        activity.findViewById(ResourceIds.ViewIdResources.btn_savepermanent).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed(); // the app closes; the user starts it again: its login screen checks the version
        AppJobScreens.start();
        AppJobScreens.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
