package com.evnetia.android.cmis.client.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.ui.dialog.DialogManager;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.fragments.AdministrationFragment;
import com.evnetia.android.cmis.client.fragments.FragmentHost;

import java.text.MessageFormat;
import java.util.Calendar;

public class AboutDialog extends BaseDialog {

    /**
     * Fragment id of the host, or -1 when none was given; reattach looks the host up again only
     * when this is zero or more.
     */
    private final int sessionId;
    private transient FragmentHost connection;
    protected transient MainActivity activity;
    private final boolean debugEnabled;

    /**
     * A null connection leaves the host and activity unset and the id at -1, which also keeps the
     * version text from becoming clickable in buildDialog.
     */
    public AboutDialog(FragmentHost connection, boolean debugEnabled) {
        if (connection != null) {
            this.connection = connection;
            this.sessionId = connection.getFragmentId();
            this.activity = this.connection.getMainActivity();
        } else {
            this.sessionId = -1;
        }
        this.debugEnabled = debugEnabled;
    }

    @SuppressLint("InflateParams")
    @Override
    protected Dialog buildDialog(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View view = layoutInflater.inflate(LayoutResources.dialog_about, null, false);
        final TextView versionView = (TextView) view.findViewById(ViewIdResources.tv_versionStr);
        final TextView copyrightView = (TextView) view.findViewById(ViewIdResources.tv_copyright);
        if (versionView != null) {
            // Both version values are arguments to the localized pattern; the code is joined to an
            // empty string so MessageFormat inserts it as plain text rather than a formatted
            // number.
            final String versionStr = MessageFormat.format(context.getString(StringResources.StrVersionBuild), this.getApp().getVersionName(), this.getApp().getVersionCode() + "");
            versionView.setText(versionStr);
            // The hidden administration shortcut needs both the debug flag and a host, since the
            // listener opens the fragment through the host's main activity.
            if (this.debugEnabled && this.connection != null) {
                versionView.setClickable(true);
                versionView.setFocusable(true);
                versionView.setOnClickListener(new VersionClickListener());
            } else {
                versionView.setClickable(false);
                versionView.setFocusable(false);
            }
        }
        if (copyrightView != null) {
            final Calendar cal = Calendar.getInstance();
            // The year is passed as a String so it is not grouped as "2,024".
            final String copyrightStr = MessageFormat.format(context.getString(StringResources.StrCopyright), cal.get(Calendar.YEAR) + "");
            copyrightView.setText(copyrightStr);
        }
        final ImageButton logoButton = (ImageButton) view.findViewById(ViewIdResources.ib_logo);
        if (logoButton != null) {
            final String logoUrl = this.getApp().getString(StringResources.StrAboutLogoUrl);
            // A missing or empty URL string leaves the logo inert, so the click listener is only
            // attached when there is something to parse.
            if (!StringUtils.isNullOrEmpty(logoUrl)) {
                logoButton.setClickable(true);
                logoButton.setFocusable(true);
                logoButton.setOnClickListener(new LogoClickListener());
            } else {
                logoButton.setClickable(false);
                logoButton.setFocusable(false);
            }
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(view);
        dialog.setTitle(this.getApp().getAppName());
        // With a null listener, OK only dismisses the dialog.
        dialog.setPositiveButton(StringResources.StrOK, null);
        return dialog.create();
    }

    @Override
    public void reattach(final DialogManager handler) {
        super.reattach(handler);
        // Without a stored id there is no host to find, so the transient fields stay null.
        if (this.sessionId >= 0) {
            final FragmentActivity support = (FragmentActivity) handler.getActivity();
            final FragmentManager fm = support.getSupportFragmentManager();
            // The fragment is found by the id captured in the constructor, and its main activity
            // replaces the old activity reference.
            this.connection = (FragmentHost) fm.findFragmentById(this.sessionId);
            this.activity = this.connection.getMainActivity();
        }
    }

    /**
     * Opens the logo URL with a view intent from the manager's activity; the URL is read again at
     * click time rather than kept from buildDialog.
     */
    private class LogoClickListener implements View.OnClickListener {

        public LogoClickListener() {

        }

        @Override
        public void onClick(View v) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final String logoUrl = getApp().getString(StringResources.StrAboutLogoUrl);
                intent.setData(Uri.parse(logoUrl));
                getManager().getActivity().startActivity(intent);
            } catch (Exception e) {
                v.setClickable(false);
                v.setFocusable(false);
            }
        }

    }

    /**
     * Opens the administration fragment once the version text has been clicked
     * often enough, each click following the previous one within the configured time.
     */
    private class VersionClickListener implements View.OnClickListener {

        /**
         * Number of clicks needed, read from the app properties with -1 as the default; a value of
         * zero or less turns the counter off in onClick.
         */
        private final int maxClicks;
        /**
         * Largest allowed gap in milliseconds between two counted clicks, also defaulting to -1.
         */
        private final int windowMillis;
        /**
         * nanoTime of the previous counted click, set to -1 by resetClicks.
         */
        private long lastClickTime;
        private int clickCount;

        public VersionClickListener() {
            this.maxClicks = CmisClientApp.getInstance().getProperties().getInt("service.app.clickTimes", -1);
            this.windowMillis = CmisClientApp.getInstance().getProperties().getInt("service.app.clickDuration", -1);
            this.resetClicks();
        }

        private void resetClicks() {
            this.lastClickTime = -1;
            this.clickCount = 0;
        }

        @Override
        public void onClick(View v) {
            try {
                if ((this.maxClicks > 0) && (this.windowMillis > 0)) {
                    // The nanosecond gap is divided by 1,000,000 to give milliseconds. With
                    // maxClicks 5 and windowMillis 500, five clicks each under 500 ms after the
                    // last one open the fragment, while a 600 ms pause resets the count to 0
                    // before this click makes it 1.
                    if (((System.nanoTime() - this.lastClickTime) / 1000000) > this.windowMillis) {
                        this.resetClicks();
                    }
                    this.lastClickTime = System.nanoTime();
                    this.clickCount += 1;
                    // Reaching the count opens the administration fragment with a bundle built
                    // from the app's session object, then closes the dialog; the count itself is
                    // not reset here.
                    if (this.clickCount >= this.maxClicks) {
                        AboutDialog.this.activity.openFragment(AdministrationFragment.class, AdministrationFragment.toBundle(AboutDialog.this.getApp().getSession()), true, false);
                        AboutDialog.this.close();
                    }
                }
            } catch (Exception e) {
                v.setClickable(false);
                v.setFocusable(false);
            }
        }

    }

}
