package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetia.android.binding.DeviceBindingAppJobTest;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.ActionItem;
import com.evnetia.android.cmis.client.adapter.CmisListAdapter;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.server.DocumentServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: on the login screen's drawer "Cloud services" lists the services; "Add cloud service" stores a
 * new one that then shows in the list, a tap on it selects it for the login, and its menu icon removes it;
 * the files opened on a service picked there are cached in its own folder, which its removal empties.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCloudServicesAppJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void addSelectAndRemoveACloudService() throws Exception {
        MainActivity activity = AppJobScreens.start();
        AppJobScreens.drawerEntry(activity, 4);
        CloudServiceFragment fragment = (CloudServiceFragment) activity.getTopFragment();

        AppJobScreens.action(activity, activity.getString(ResourceIds.StringResources.StrAddCloud));
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_name)).setText("Team");
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_server)).setText("localhost");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the default service heads the list once one of the user's own is stored
        AppJobScreens.waitFor(() -> fragment.getServiceAdapter().getCount() == 2);
        assertEquals("Team", fragment.getServiceAdapter().getItem(1).getService().getName());

        AppJobScreens.tap(row(fragment, "Team"));
        assertEquals("localhost", CmisClientApp.getInstance().getSession().getCloudServiceUrl());

        AppJobScreens.drawerEntry(activity, 4); // picking a service closed the screen: opened again
        CloudServiceFragment again = (CloudServiceFragment) activity.getTopFragment();
        AppJobScreens.tap(row(again, "Team").findViewById(ResourceIds.ViewIdResources.iv_menu_icon));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJobScreens.waitFor(() -> CloudServices.listServices().isEmpty());
        AppJobScreens.waitFor(() -> again.getServiceAdapter().isEmpty());
        assertTrue(CloudServiceFragment.isDefaultServiceActive());
    }

    @Test
    public void serviceWithoutNameOrWithAMalformedAddressIsRefused() throws Exception {
        MainActivity activity = AppJobScreens.start();
        AppJobScreens.drawerEntry(activity, 4);
        AppJobScreens.action(activity, activity.getString(ResourceIds.StringResources.StrAddCloud));
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // the "unsecure" box shows only once its phrase is typed in the name
        View unsecure = add.findViewById(ResourceIds.ViewIdResources.cb_enable_unsecure);
        assertEquals(View.GONE, unsecure.getVisibility());
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_name)).setText("I know I'm unsecure!");
        assertEquals(View.VISIBLE, unsecure.getVisibility());
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_name)).setText("");
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_server)).setText("no host!");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView error = (TextView) add.findViewById(ResourceIds.ViewIdResources.tv_error);
        AppJobScreens.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(ResourceIds.StringResources.StrErrNameHasNoValue) + "\r\n"
                + activity.getString(ResourceIds.StringResources.StrErrMalformedUrl), error.getText().toString());
        assertTrue(add.isShowing());
        assertTrue(CloudServices.listServices().isEmpty());

        // the default service's own address is answered with the app's own message
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_name)).setText("Mine");
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_server)).setText(CmisClientApp.getInstance().getSession().getPublicCloudServiceUrl());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String own = java.text.MessageFormat.format(activity.getString(ResourceIds.StringResources.StrErrPublicCloudCanNotBeAddedAsCloudService),
                CmisClientApp.getInstance().getSession().getPublicCloudServiceName());
        AppJobScreens.waitFor(() -> own.equals(error.getText().toString()));
        assertTrue(add.isShowing());
        assertTrue(CloudServices.listServices().isEmpty());
    }

    /**
     * A service added with an address that has a path, and one with a bare host (which gets the
     * service path), are listed; picking one points the login at it and its user signs in.
     */
    @Test
    public void aServiceAddedWithAPathOrAHostIsListedOpenedAndSignedInTo() throws Exception {
        File root = tmp.newFolder("docs");
        new File(root, "Reports").mkdir();
        DocumentServer server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        try {
            String host = new URL(server.getServiceUrl()).getAuthority();
            MainActivity activity = AppJobScreens.start();
            AppJobScreens.drawerEntry(activity, 4);
            CloudServiceFragment fragment = (CloudServiceFragment) activity.getTopFragment();
            add(activity, "Docs", host + "/cmis/atom");
            AppJobScreens.waitFor(() -> fragment.getServiceAdapter().getCount() == 2);
            add(activity, "Host", "127.0.0.1");
            AppJobScreens.waitFor(() -> fragment.getServiceAdapter().getCount() == 3);

            AppJobScreens.tap(row(fragment, "Host"));
            assertEquals("http://127.0.0.1/cmis/atom", CmisClientApp.getInstance().getSession().getLoginUrl());

            // the user starts the app again, picks the service with a path, and signs in on a fresh start
            MainActivity again = AppJobScreens.start();
            AppJobScreens.drawerEntry(again, 4);
            AppJobScreens.tap(row((CloudServiceFragment) again.getTopFragment(), "Docs"));
            MainActivity login = AppJobScreens.start();
            CmisClientApp.getInstance().setAccount(new SecureRoomAppJobTest.Licensed()); // behind the licence check
            LoginAppJobTest.signIn(login, "user", "secret");
            AppJobScreens.waitFor(() -> CmisClientApp.getInstance().getConfig().isLoggedIn() && !(login.getTopFragment() instanceof SamlLoginFragment));
            assertEquals(server.getServiceUrl(), CmisClientApp.getInstance().getSession().getSavedLoginUrl());
            assertEquals("Docs", CmisClientApp.getInstance().getSession().getCloudServiceName());

            // the drawer opens with the open service picked in Cloud's spinner, and Cloud lists its folders
            DrawerLayout drawer = (DrawerLayout) login.findViewById(ResourceIds.ViewIdResources.activity_main);
            drawer.setDrawerOpen(Gravity.LEFT, true);
            ShadowLooper.idleMainLooper();
            Spinner services = cloudSpinner(login);
            assertEquals("Docs", ((ActionItem) services.getSelectedItem()).getLabel());
            assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
            AppJobScreens.drawerEntry(login, 10); // "Cloud"
            AppJobScreens.waitFor(() -> login.getTopFragment() instanceof FileFragment
                    && lists((FileFragment) login.getTopFragment(), "Reports"));
            // picking the other service asks to switch
            drawer.setDrawerOpen(Gravity.LEFT, true);
            ShadowLooper.idleMainLooper();
            cloudSpinner(login).setSelection(1); // "Folio Cloud"
            AppJobScreens.dialog(java.text.MessageFormat.format(login.getString(ResourceIds.StringResources.StrPendingActivitiesSwitchBackend),
                    CmisClientApp.getInstance().getSession().getPublicCloudServiceName()));
        } finally {
            // the service list outlives the app in this JVM: the next test starts without these
            for (CloudServices.CloudService service : CloudServices.listServices()) {
                CloudServices.deleteService(CmisClientApp.getInstance().getConfig(), true, service.getName(), service.getServer(), 0L);
            }
            AppJobScreens.endSession(server);
        }
    }

    /**
     * A service added and picked here caches the files opened on it in its own folder, not in the
     * default service's; when it marks the device for deletion (DS_TODELETE) the app removes it,
     * while the Cloud list shows, with its cached files, and the default service's files stay.
     */
    @Test
    public void anAddedServiceCachesInItsOwnFolderWhichItsDeviceDeletionEmpties() throws Exception {
        File root = tmp.newFolder("docs");
        new File(root, "Reports").mkdir();
        Files.write(new File(root, "Reports/plan.txt").toPath(), "team plan".getBytes(StandardCharsets.UTF_8));
        DocumentServer server = new DocumentServer(root, "docs", "user", "secret");
        server.start(0);
        try {
            CmisClientApp app = CmisClientApp.getInstance();
            String address = server.getServiceUrl().substring("http://".length());
            File defaults = Session.cacheDirectoryFor(CloudServices.defaultService().getServer()).getCacheDir();
            File teams = Session.cacheDirectoryFor(address).getCacheDir();
            Files.write(new File(defaults, "kept.txt").toPath(), new byte[] {1}); // a file the default service cached
            MainActivity activity = AppJobScreens.start();
            AppJobScreens.drawerEntry(activity, 4);
            CloudServiceFragment services = (CloudServiceFragment) activity.getTopFragment();
            add(activity, "Team", address);
            AppJobScreens.waitFor(() -> services.getServiceAdapter().getCount() == 2);
            AppJobScreens.tap(row(services, "Team"));
            app.setAccount(new SecureRoomAppJobTest.Licensed()); // behind the licence check
            LoginAppJobTest.signIn(activity, "user", "secret");
            AppJobScreens.waitFor(() -> AppJobScreens.signedIn(activity));

            // Cloud, the rows of Reports and plan.txt (its preview), and Open in...: the file is cached in the service's folder
            AppJobScreens.drawerEntry(activity, 10);
            AppJobScreens.waitFor(() -> activity.getTopFragment() instanceof FileFragment);
            FileFragment files = (FileFragment) activity.getTopFragment();
            tapEntry(files, "Reports");
            AppJobScreens.waitFor(() -> "Reports".equals(files.getNavigationStack().getCurrentEntry().getName())); // Reports current
            tapEntry(files, "plan.txt");
            String open = activity.getString(ResourceIds.StringResources.StrOpenIn);
            AppJobScreens.waitFor(() -> activity.getTopFragment() instanceof PreviewFragment
                    && ((ActionFragment) activity.getSecondFragment()).getAllItems().stream().anyMatch(i -> open.equals(i.getLabel())));
            AppJobScreens.action(activity, open);
            AppJobScreens.waitFor(() -> holds(teams, "team plan"));
            assertFalse(holds(defaults, "team plan"));
            activity.onBackPressed();
            AppJobScreens.waitFor(() -> activity.getTopFragment() == files); // the Cloud list again

            // the service marks the device for deletion; the app reads that when it comes online again
            AppSettings settings = app.getSession();
            String device = settings.computeDeviceBinding(app);
            String prefix = settings.withPrefix("");
            AppJobScreens.waitFor(() -> device.equals(settings.getDeviceBindingForPrefix(prefix)));
            DeviceBindingAppJobTest.post(server, "user:secret", "/ws/devicebinding/admin/update", "{\"device\":\"" + device + "\",\"state\":\"DS_TODELETE\"}");
            app.getConfig().setOnline(false);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AppJobScreens.waitFor(() -> CloudServices.listServices().isEmpty() && activity.getTopFragment() instanceof SamlLoginFragment
                    && !holds(teams, "team plan"));
            assertTrue(new File(defaults, "kept.txt").exists());
        } finally {
            for (CloudServices.CloudService service : CloudServices.listServices()) {
                CloudServices.deleteService(CmisClientApp.getInstance().getConfig(), true, service.getName(), service.getServer(), 0L);
            }
            AppJobScreens.endSession(server);
        }
    }

    /** Whether a file in the folder, or below it, has this content. */
    private static boolean holds(File folder, String content) throws Exception {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(Files::isRegularFile).anyMatch(f -> {
                try {
                    return content.equals(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    return false; // deleted meanwhile
                }
            });
        }
    }

    /**
     * Taps the entry's row where the file list shows it, once listed in the current folder as loaded
     * (not dirty) and no tap is still being handled: scrolled to, laid out and visible.
     */
    private static void tapEntry(FileFragment files, String name) throws Exception {
        ListView list = files.getListView();
        AppJobScreens.waitFor(() -> BrowseAppJobTest.names(files).contains(name) && !files.getAdapter().isBusy()
                && !files.getNavigationStack().getCurrentEntry().isDirty());
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof CmisListAdapter.EntryItem && name.equals(((CmisListAdapter.EntryItem) list.getItemAtPosition(i)).getEntry().getName())) {
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                assertTrue(name, row.isShown() && row.getHeight() > 0);
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }

    private static void add(MainActivity activity, String name, String address) {
        AppJobScreens.action(activity, activity.getString(ResourceIds.StringResources.StrAddCloud));
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_name)).setText(name);
        ((EditText) add.findViewById(ResourceIds.ViewIdResources.et_server)).setText(address);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The Cloud row's service spinner, as the drawer's list shows it. */
    private static Spinner cloudSpinner(MainActivity activity) {
        ListView menu = (ListView) activity.findViewById(ResourceIds.ViewIdResources.lv_navigation_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View spinner = menu.getChildAt(i).findViewById(ResourceIds.ViewIdResources.spinner);
            if (spinner != null && spinner.isShown()) {
                return (Spinner) spinner;
            }
        }
        throw new AssertionError("no Cloud spinner shown");
    }

    private static boolean lists(FileFragment files, String name) {
        ListAdapter rows = files.getListView().getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CmisListAdapter.EntryItem && name.equals(((CmisListAdapter.EntryItem) rows.getItem(i)).getEntry().getName())) {
                return true;
            }
        }
        return false;
    }

    /** The row the screen's list shows for the service. */
    private static View row(CloudServiceFragment fragment, String name) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < fragment.getServiceAdapter().getCount(); i++) {
            if (name.equals(fragment.getServiceAdapter().getItem(i).getService().getName())) {
                return fragment.getListView().getChildAt(i - fragment.getListView().getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no service " + name);
    }
}
