/*
 * Lets the user pick among cloud services and applies the chosen one to the app's settings and
 * connection. Static helpers build login URLs from property templates, compare a service with the
 * selected one, and switch services. A switch shows a dialog when a session is active and is
 * refused while activities run. Otherwise the service is copied into the settings under their
 * lock, and the new login URL is pushed into the connection. The fragment shows the service list
 * through a ServiceAdapter created in createListAdapter, reloads it when handler messages 1 or 2
 * arrive, and clears the adapter's busy flag when a request ends or is refused.
 */
package com.evnetia.android.cmis.client.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.action.AddCloudAction;
import com.evnetia.android.cmis.client.action.ThreadSafeEntryList;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.adapter.AdapterItem;
import com.evnetia.android.cmis.client.cache.Session;
import com.evnetia.android.cmis.client.sync.CloudServices;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;
import com.evnetia.android.cmis.client.sync.CloudServices.ServiceAdapter;
import com.evnetia.android.cmis.client.sync.CloudServices.ServiceItem;
import com.evnetia.android.cmis.client.sync.ContentStatusList;
import com.evnetia.android.cmis.client.dialogs.AddCloudServiceDialog;
import com.evnetia.android.cmis.client.dialogs.RemoveCloudServiceDialog;
import com.evnetia.android.cmis.client.dialogs.SwitchBackendDialog;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;

public class CloudServiceFragment extends BaseListFragment {
    private static final Log2 LOG = Log2.getLogger(CloudServiceFragment.class);
    /**
     * Set by createListAdapter and cleared by resetAdapter, so it is null before the list exists
     * and after a reset; handleMessage checks for null before using it.
     */
    private ServiceAdapter adapter = null;

    /**
     * Uses the public cloud URL when the selected service equals the default service, and the
     * configured cloud service URL otherwise, then expands it with buildLoginUrl. Returns null
     * when the app has no settings object.
     */
    public static String getLoginUrl(CmisClientApp app) {
        AppSettings session = app.getSession();
        if (session != null) {
            return buildLoginUrl(app, isDefaultServiceActive() ? session.getPublicCloudServiceUrl() : session.getCloudServiceUrl());
        } else {
            return null;
        }
    }

    /**
     * Applies whatever service CloudServices reports as selected, skipping the already-open check
     * and the pending-switch flag that switchServiceChecked adds.
     */
    public static void openService(final CmisClientApp app, long parentTraceId) {
        CloudService service = CloudServices.findSelectedService();
        applyService(app, service, parentTraceId);
    }

    /**
     * Does nothing when the app has no settings; cloudService must be non-null because its fields
     * are read at once. Every write happens between lock and unlock, and unlock sits in finally so
     * a failure in the activity or connection update cannot leave the settings locked.
     */
    private static void applyService(final CmisClientApp app, CloudService cloudService, long parentTraceId) {
        AppSettings session = app.getSession();
        if (session != null) {
            session.lock();
            try {
                session.setCloudServiceName(cloudService.getName());
                session.setCloudServiceUrl(cloudService.getServer());
                // The prefix takes the URL stored on the line above, so it always equals the new
                // service's server.
                session.setPrefix(session.getCloudServiceUrl());
                session.setProxyAllowedByCloudService(cloudService.isProxy());
                session.setTrustServer(cloudService.isUnsecure());
                // The stored login URL is what updateConnection receives below, so it has to be
                // set first.
                session.setLoginUrl(buildLoginUrlScheme(app, cloudService.getServer()));

                // The activity is notified only when the component found really is a MainActivity;
                // otherwise this step is skipped.
                ScreenBase fragment = app.findComponent(MainActivity.class);
                if (fragment instanceof MainActivity) {
                    final MainActivity activity = (MainActivity) fragment;
                    activity.sendEntry(cloudService, parentTraceId);
                }
                Session config = app.getConfig();
                if (config != null) {
                    try {
                        // Only the login URL is passed. A MalformedURLException is swallowed, so
                        // the sync id below is still set.
                        config.updateConnection(null, null, null, session.getLoginUrl());
                    } catch (MalformedURLException ignore) {
                        /* do nothing */
                    }
                    ContentStatusList status = app.getConfig().getContentStatusList();
                    if (status != null) {
                        status.setSyncId(cloudService);
                    }
                }
            } finally {
                session.unlock();
            }
        }
    }

    private void setAdapter(ServiceAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns true whenever the service differs from the selected one, even if the switch then
     * waits on a dialog or is refused because activities run. Returns false, with a toast when
     * notify is set, for the service that is already open. An active session leads to a
     * SwitchBackendDialog instead of an immediate switch. With no session at all, both flags stay
     * false and the switch happens directly.
     */
    public static boolean trySwitchService(final CmisClientApp app, final Activity host, final CloudService service, boolean notify, long parentTraceId) {
        boolean serviceOpened = !isServiceOpenAndWarn(app, service, notify);
        if (serviceOpened) {
            boolean isDifferent = false;
            boolean hasPendingRequests = false;
            Session sess = app.getConfig();
            if (sess != null) {
                isDifferent = sess.isSessionActive();
                hasPendingRequests = sess.hasRunningActivities(parentTraceId);
            }
            if (hasPendingRequests == false) {
                if (isDifferent) {
                    app.showDialog(new SwitchBackendDialog(service));
                } else {
                    switchService(app, service, notify, parentTraceId);
                }
            } else {
                // Running activities block the switch: the user only gets an OK button and nothing
                // is changed.
                new AlertDialog.Builder(host)
                        .setTitle(ResourceIds.StringResources.StrAppName)
                        .setMessage(ResourceIds.StringResources.StrUnableToSwitchCloudServiceDueToRunningActivities)
                        .setPositiveButton(ResourceIds.StringResources.StrOK, null)
                        .show();
            }
        }
        return serviceOpened;
    }

    public static boolean isServiceOpen(CmisClientApp app, CloudService service) {
        return isServiceOpenAndWarn(app, service, false);
    }

    /**
     * Guava's Objects.equal compares null-safely through equals, so the toast appears only when
     * the given service matches the selected one and notify is set.
     */
    public static boolean isServiceOpenAndWarn(CmisClientApp app, final CloudService service, final boolean notify) {
        final CloudService sync = CloudServices.findSelectedService();
        final boolean result = com.google.common.base.Objects.equal(sync, service);
        if (result && notify) {
            app.showToast(MessageFormat.format(app.getString(ResourceIds.StringResources.StrCloudAlreadyOpened),
                    service.getName()), Toast.LENGTH_SHORT, Toast.LENGTH_SHORT);
        }
        return result;
    }

    public static boolean switchService(final CmisClientApp app, final CloudService service, boolean notify, long parentTraceId) {
        return switchServiceChecked(app, service, notify, false, parentTraceId);
    }

    public static boolean switchServiceChecked(final CmisClientApp app, final CloudService service, boolean notify, boolean force, long parentTraceId) {
        // unless forced, a service that is already open is not applied again
        boolean checkPassed = !force && isServiceOpenAndWarn(app, service, notify);
        checkPassed = !checkPassed;
        if (checkPassed) {
            Session session = app.getConfig();
            // With an account logged in, the session is marked as switching before the new service
            // is applied.
            if (session.getActiveAccount() != null) {
            	session.setSwitchPending(true);
            }
            CloudServiceFragment.applyService(app, service, parentTraceId);
        }
        return checkPassed;
    }

    /**
     * Compares only with the public cloud service URL, not with the currently configured service
     * URL.
     */
    public static boolean isCurrentUrl(CmisClientApp app, String url) {
        return StringUtils.equalsNullSafe(url, app.getSession().getPublicCloudServiceUrl());
    }

    public static boolean isDefaultServiceActive() {
        return com.google.common.base.Objects.equal(CloudServices.findSelectedService(), CloudServices.defaultService());
    }

    /**
     * Resets the action bar to standard navigation with no spinner and the services title.
     */
    private void updateActionBar() {
        setHomeEnabled(true);
        setDrawerIndicator(false);
        setActionBarNavigation(ActionBar.NAVIGATION_MODE_STANDARD, (SpinnerAdapter) null,
                (ActionBar.OnNavigationListener) null);
        setTitleRes(ResourceIds.StringResources.StrEvnetiaCloudServices);

        // The second fragment is refreshed only if the activity's lock is free. When
        // tryAcquireLock fails the refresh is skipped, not retried, and the lock is released in
        // finally once taken.
        final ActionFragment fragment = (ActionFragment) getMainActivity().getSecondFragment();
        if (fragment != null && getMainActivity().tryAcquireLock()) {
            try {
                fragment.updateFor(null, null, false);
            } finally {
                getMainActivity().releaseLock();
            }
        }
    }

    /**
     * Returns null for a service whose server is the public cloud URL, and passes any other
     * service, including null, through unchanged.
     */
    public static CloudService filterOpenedService(final CmisClientApp app, final CloudService service) {
        boolean skip = service != null && isCurrentUrl(app, service.getServer());
        return skip ? null : service;
    }

    /**
     * True for the current public cloud URL or any server AdministrationFragment counts as a public cloud host.
     */
    private static boolean isPublicCloudUrl(CmisClientApp app, String server) {
        return isCurrentUrl(app, server) || AdministrationFragment.isPublicCloudHost(server);
    }

    /**
     * Example: with no template property, the login URL starts as the server itself. A server
     * string without a slash that is not a public cloud URL then gets the default virtual
     * directory property appended, while a server containing a slash is used as is. With a
     * template, the server is inserted into it and the result URL-decoded.
     */
    private static String buildLoginUrl(CmisClientApp app, String server) {
        String loginUrl = app.getProperties().getProperty("service.cmis.login_url_scheme_protocol_host", (String) null);
        loginUrl = StringUtils.isNullOrEmpty(loginUrl) ? server : StringUtils.urlDecode(UrlTemplate.formatUrl(loginUrl, new Object[]{server}));
        // servers without a path get the default virtual directory appended
        if (!isPublicCloudUrl(app, server) && !StringUtils.containsAnyIgnoreCase(server, new String[]{"/"})) {
            loginUrl += app.getProperties().getProperty("service.cmis.login_url_scheme_default_virt", (String) null);
        }
        return loginUrl;
    }

    /**
     * Wraps the result of buildLoginUrl in a second template, chosen by whether the server is a
     * public cloud URL; an empty or missing template leaves the login URL unchanged.
     */
    private static String buildLoginUrlScheme(CmisClientApp app, String server) {
        String loginUrl = buildLoginUrl(app, server);
        String scheme = isPublicCloudUrl(app, server) ?
                app.getProperties().getProperty("service.cmis.login_public_cloud_url_scheme", (String) null) :
                app.getProperties().getProperty("service.cmis.login_url_scheme", (String) null);
        loginUrl = StringUtils.isNullOrEmpty(scheme) ? loginUrl : StringUtils.urlDecode(UrlTemplate.formatUrl(scheme, new Object[]{loginUrl}));
        return loginUrl;
    }

    @Override
    protected ListAdapter createListAdapter() {
        // The adapter starts with an empty list, and the field is set before returning so
        // getServiceAdapter hands back this same instance.
        ArrayList<ServiceItem> data = new ArrayList<ServiceItem>(10);
        setAdapter(new ServiceAdapter(this, data));
        return getServiceAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, false);

        final String emptyCloudService = getString(ResourceIds.StringResources.StrEmptyCloudService);
        final String emptyCloudServiceDirectLink = getString(ResourceIds.StringResources.StrEmptyCloudServiceDirectLink);
        final String emptyPrivateCloud = getString(ResourceIds.StringResources.StrEvnetiaPrivateCloud);

        // The empty-list text embeds an HTML link built from two string resources, and
        // LinkMovementMethod makes it clickable.
        final TextView empty = (TextView) view.findViewById(android.R.id.empty);
        if (empty != null) {
            try {
                empty.setMovementMethod(LinkMovementMethod.getInstance());
                empty.setText(StringUtils.fromHtml(MessageFormat.format(
                        emptyCloudService,
                        MessageFormat.format("<a href=\"{0}\">{1}</a>", emptyCloudServiceDirectLink, emptyPrivateCloud))));
            } catch (Exception e) {
                // If MessageFormat rejects a resource pattern, the link target is shown as plain
                // text after a line break and made clickable by web-URL autolinking instead.
                empty.setAutoLinkMask(Linkify.WEB_URLS);
                empty.setText(StringUtils.fromHtml(MessageFormat.format(emptyCloudService, emptyPrivateCloud) + "<br/>" +
                        emptyCloudServiceDirectLink));
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Actions are registered only when no action registry with the add action exists yet.
        if (getPreferences() == null || !getPreferences().hasActionOfClass(AddCloudAction.class)) {
            getClientApp().getConfig().registerActions(new ThreadSafeEntryList());
        }
    }

    @Override
    protected void onListReady(ListView list) {
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        list.setItemsCanFocus(true);
        list.setLongClickable(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks are ignored while the navigation menu is open.
        if (!getMainActivity().isNavigationMenuOpen()) {
            ServiceAdapter adapter = getServiceAdapter();
            ServiceItem item = adapter.getItem(position);
            if (item != null) {
                // A tap goes to onServiceRemoveRequested, which tries to switch to the tapped
                // service.
                onServiceRemoveRequested(item.getService());
            }
        }
    }

    @Override
    public void onItemClicked(AdapterItem changedItem) {
        // do nothing
    }

    @Override
    public void onMailed(Session session, CloudService entry, long parentTraceId) {
        // Posts message 1 with the entry, so the reload runs in handleMessage on the handler's
        // thread instead of inside this callback.
        getHandler3().sendMessage(Message.obtain(getHandler3(), 1, entry));
    }

    /**
     * Wraps openServiceWithRemoveCheck in a telemetry trace. The second log entry and
     * Telemetry.end run in finally, so the trace is closed even if the call throws.
     */
    public void onServiceSelected(CloudService entry) {
        final com.app.telemetry.EventLogger logger = getSettings().getNavigation();
        final long traceId = com.app.telemetry.Telemetry.logText(0L, getSettings().getCurrentUser());
        try {
            logger.log(traceId, 1006L, (byte) 0, (byte) 5, new Object[0]);
            openServiceWithRemoveCheck(entry, traceId);
        } finally {
            logger.log(traceId, 1006L, (byte) 0, (byte) 6);
            com.app.telemetry.Telemetry.end(traceId);
        }
    }

    /**
     * Removal is refused only when the service is the open one and its session reports running
     * activities; in that case a dialog appears and the busy flag is cleared. Otherwise
     * RemoveCloudServiceDialog is shown. A null session counts as having no running activities.
     */
    public void openServiceWithRemoveCheck(final CloudService service, long parentTraceId) {
        boolean skipLogout = isServiceOpen(getClientApp(), service);
        if (skipLogout) {
            Session session = getServiceHandle();
            skipLogout = session != null && session.hasRunningActivities(parentTraceId);
        }
        if (skipLogout) {
            String title = MessageFormat.format(getString(ResourceIds.StringResources.StrUnableToRemoveCloudService), service.getName());
            AlertDialog.Builder builder = new AlertDialog.Builder(x_());
            AlertDialog dialog = builder.setTitle(title)
                    .setMessage(ResourceIds.StringResources.StrUnableToRemoveCloudServiceDueToRunningActivities)
                    .setPositiveButton(ResourceIds.StringResources.StrOK, null)
                    .create();
            dialog.show();
            getServiceAdapter().setBusy(false);
        } else {
            getClientApp().showDialog(new RemoveCloudServiceDialog(this, service));
        }
    }

    @Override
    public boolean isOffline() {
        return true;
    }

    @Override
    protected void resetAdapter() {
        if (getServiceAdapter() != null) {
            setAdapter(null);
        }
        super.resetAdapter();
    }

    @Override
    public void loadContent() {
        reloadServices();
        updateActionBar();
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.LayoutResources.fragment_cloud_service;
    }

    @Override
    public void onRefresh() {
        /* do nothing */
    }

    public ServiceAdapter getServiceAdapter() {
        return adapter;
    }

    public void reloadServices() {
        // Hands the handler and current adapter to the list loader. The drawer's adapters are
        // refreshed as well when the activity and its drawer helper exist.
        CloudServices.scheduleListLoad(getServiceHandle(), getHandler3(), getServiceAdapter(), 0L);
        if (getMainActivity() != null && getMainActivity().getDrawerHelper() != null) {
            getMainActivity().getDrawerHelper().refreshAdapters();
        }
    }

    @Override
    public void onItemLongClicked(AdapterItem changedItem) {
        // do nothing
    }

    @Override
    public void onSent(Session session, CloudService entry, long parentTraceId) {
        // Posts message 2, which handleMessage treats the same as message 1.
        getHandler3().sendMessage(Message.obtain(getHandler3(), 2, entry));
    }

    /**
     * Whether an account is active is read before the switch. isCancelable, which asks the main
     * activity to remove this fragment, is called only when trySwitchService reports a different
     * service and no account was active. The busy flag is cleared either way, before the closing
     * log entry.
     */
    public void onServiceRemoveRequested(final CloudService entry) {
        boolean isFinishing = getClientApp().getConfig().getActiveAccount() != null;
        final com.app.telemetry.EventLogger logger = getSettings().getNavigation();
        final long traceId = com.app.telemetry.Telemetry.logText(0L, getSettings().getCurrentUser());
        try {
            logger.log(traceId, 1004L, (byte) 50, (byte) 1, new Object[0]);
            boolean openedService = trySwitchService(getClientApp(), getMainActivity(), entry, true, traceId);
            if (openedService && isFinishing == false) {
                isCancelable();
            }
            getServiceAdapter().setBusy(false);
        } finally {
            logger.log(traceId, 1004L, (byte) 50, (byte) 2);
            com.app.telemetry.Telemetry.end(traceId);
        }
    }

    /**
     * A null service, or one on the public cloud URL, is not offered for adding; only the busy
     * flag is cleared.
     */
    public void onServiceOpenRequested(final CloudService entry) {
        final CloudService filteredEntry = CloudServiceFragment.filterOpenedService(getClientApp(), entry);
        if (filteredEntry != null) {
            getClientApp().showDialog(new AddCloudServiceDialog(this, filteredEntry));
        } else {
            getServiceAdapter().setBusy(false);
        }
    }

    @Override
    public boolean isCancelable() {
        return getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
    }

    @Override
    public ArrayList<String> getHistory() {
        ArrayList<String> history = new ArrayList<String>();
        history.add(getString(ResourceIds.StringResources.StrEvnetiaCloudServices));
        return history;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages 1 and 2 reload the list. 2005 clears the busy flag and refreshes the action bar
        // if the fragment is still attached. 2017 scrolls to the Integer position in message.obj.
        // Any other code reaches the superclass.
        boolean handled = true;
        switch (message.what) {
            case 1:
                reloadServices();
                break;
            case 2: {
                reloadServices();
                break;
            }
            case 2005: {
                if (getServiceAdapter() != null) {
                    getServiceAdapter().setBusy(false);
                }
                if (isAdded()) {
                    updateActionBar();
                }
                break;
            }
            case 2017: {
                if (isAdded() && message.obj instanceof Integer) {
                    ViewUtils.scrollToPosition(getActivity(), getListView(), ((Integer) message.obj).intValue());
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled ? handled : super.handleMessage(message);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // The ready flag is cleared before super.onPause runs.
        setReady(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
