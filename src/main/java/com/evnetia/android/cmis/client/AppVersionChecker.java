/*
 * Builds a version-check URL once, at construction, from the installed version code and the app
 * properties. It then fetches and validates a JSON version record over HTTP. When the installed
 * build is older than the advertised one, it posts an update dialog on the main thread.
 * checkForUpdate calls fetchVersionInfo, reads the same current, mandatory and shop-link fields,
 * and returns whether the installed build may still be used.
 */
package com.evnetia.android.cmis.client;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.common.TypedProperties;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.http.TelemetryHttpClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionChecker {

    /**
     * Bytes read from telemetry for the key passed to the constructor; logBytes uses them to open
     * the logging event for each fetch.
     */
    protected final byte[] licenseKey;
    /**
     * Installed package version code, compared against the server's current and mandatory
     * versions.
     */
    private int versionCode;
    private URL versionUrl;

    /**
     * Reads the installed version code and builds the version check URL
     * from the license check settings.
     */
    public AppVersionChecker(long licenseKey) throws MalformedURLException {
        this.licenseKey = Telemetry.getInstance().readBytes(licenseKey);

        final String packageName = getApp().getPackageName();
        try {
            versionCode = getApp().getPackageManager()
                    .getPackageInfo(packageName, 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, construction fails with an invalid-argument error
            // instead of leaving versionCode at 0.
            throw new IllegalArgumentException();
        }

        final TypedProperties o = getApp().getProperties();
        final String productKey = o.getProperty("licensecheck.app");
        // A check-version URL from the session takes precedence over the licensecheck.url
        // property.
        final String sharedService = getApp().getSession().getCheckVersionUrl();
        final String urlTemplate = (sharedService != null) ? sharedService
                : o.getString("licensecheck.url");
        final String os = o.getString("licensecheck.platform");
        // The product key and the URL template are both required; the platform may be absent.
        if (StringUtils.isNullOrEmpty(productKey)
                || StringUtils.isNullOrEmpty(urlTemplate)) {
            throw new IllegalArgumentException();
        }

        final String platform = StringUtils.isNullOrEmpty(os) ? "Android" : os;
        // MessageFormat puts the product key in {0} and the platform in {1}. For example, a
        // template ending ".../{0}/{1}" with product key "abc" and no platform property gives
        // ".../abc/Android".
        versionUrl = new URL(MessageFormat.format(urlTemplate, productKey,
                platform));
    }

    public JSONObject fetchVersionInfo() throws HttpException,
            JSONException {
        // Stays null when the response has no "mobileappversion" object, which checkForUpdate
        // treats as nothing to check.
        JSONObject versionInfo = null;

        final TelemetryHttpClient httpClient = new TelemetryHttpClient(true);

        final EventLogger log = getCmisCategory().getLogin();
        // The returned event id links the request, result and end logs, and is also passed to the
        // HTTP call.
        final long event = Telemetry.getInstance().logBytes(0L, licenseKey);
        try {
            log.logWithArgs(event, 1011L, (byte) 50, (byte) 5, null, null, versionUrl);

            final DownloadResponse response = httpClient.getWithTimeout(versionUrl, event);
            if (!response.isCached()) {
                throw new HttpException(response.getStatusCode(), versionUrl);
            }

            final JSONObject v = new JSONObject(response.getEncoding());
            if (v != null) {
                versionInfo = v.optJSONObject("mobileappversion");
                if (versionInfo != null) {
                    final int current = versionInfo.optInt("apimavcurrentversion", 0);
                    final int mandatory = versionInfo.optInt("apimavmandatoryversion", 0);
                    log.logWithArgs(event, 1011L, (byte) 50, (byte) 0, current, mandatory);
                    // Missing or zero versions are rejected as invalid data, and so is a mandatory
                    // version above the current one; for example, current 7 with mandatory 9
                    // throws.
                    if ((current == 0) || (mandatory == 0)) {
                        throw new IllegalArgumentException();
                    }
                    if (mandatory > current) {
                        throw new IllegalArgumentException();
                    }
                }
            }
        } finally {
            // Runs on success and on every exception, so the client is shut down and the event is
            // ended even when validation throws.
            httpClient.shutdown();
            log.logWithArgs(event, 1011L, (byte) 50, (byte) 6);
            Telemetry.getInstance().end(event);
        }

        return versionInfo;
    }

    /**
     * Shows the update dialog if a newer version exists. Returns false if the
     * installed version is below the mandatory version.
     */
    public boolean checkForUpdate(final Context context) throws HttpException,
            JSONException {
        // Defaults to usable, so a null version record, or an installed build at or above current,
        // never blocks use.
        boolean allowUse = true;
        JSONObject versionInfo = fetchVersionInfo();
        if (versionInfo == null) {
            return allowUse;
        }
        final int current = versionInfo.optInt("apimavcurrentversion", 0);
        final int mandatory = versionInfo.optInt("apimavmandatoryversion", 0);
        final String shopLink = versionInfo.optString("apimavshoplink", null);
        // For example, installed 5, current 7, mandatory 6 shows the dialog and returns false;
        // installed 6 shows the dialog and returns true.
        if (versionCode < current) {
            // The dialog work is posted to the main thread, so this method returns without waiting
            // for the dialog or the user's choice.
            FileUtils.runOnMainThread(new Runnable() {
                public void run() {
                    final Dialog dialog = new Dialog(context);
                    if (getApp().isDebuggable()) {
                        dialog.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_SECURE,
                                WindowManager.LayoutParams.FLAG_SECURE);
                    }
                    dialog.setContentView(R.layout.fsc_dialog_version);
                    dialog.setTitle(R.string.StrNewAppVersion);
                    // The dialog is not cancelable, so the back key cannot dismiss it; only the
                    // buttons close it.
                    dialog.setCancelable(false);

                    final Button cancel = (Button) dialog
                            .findViewById(R.id.btn_cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    final Button update = (Button) dialog
                            .findViewById(R.id.btn_update);
                    update.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // Without a shop link, the update button only dismisses the dialog.
                            if (shopLink != null) {
                                final Uri marketUri = Uri.parse(shopLink);
                                final Intent marketIntent = new Intent(
                                        Intent.ACTION_VIEW, marketUri);
                                // NEW_TASK lets the activity start even when the given context is
                                // not an Activity.
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(marketIntent);
                            }
                            dialog.dismiss();
                        }
                    });

                    // Below the mandatory version, the cancel button is made unclickable, so
                    // update is the only way out; otherwise the update text replaces the layout's
                    // default.
                    if (versionCode < mandatory) {
                        ViewUtils.setVisibleOrInvisible(cancel, true);
                        if (cancel != null)
                            cancel.setClickable(false);
                    } else {
                        final TextView tvUpdate = (TextView) dialog
                                .findViewById(R.id.tv_update);
                        if (tvUpdate != null)
                            tvUpdate.setText(R.string.StrAppUpdate);
                    }
                    dialog.show();
                }
            });
            // Computed without regard to what the user later taps in the dialog.
            allowUse = versionCode >= mandatory;
        }
        return allowUse;
    }

    /**
     * Assumes the application singleton is a CmisClientApp; any other type fails the cast.
     */
    protected CmisClientApp getApp() {
        return (CmisClientApp) BaseApplication.getInstance();
    }

    protected ServiceRegistry getCmisCategory() {
        return getApp().getStatsManager();
    }
}
