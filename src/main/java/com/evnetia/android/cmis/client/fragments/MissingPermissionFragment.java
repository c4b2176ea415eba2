/*
 * Blocks the app while read access to external storage is missing, and on API levels 23 to 25
 * only; other levels count as granted. onCreateView fills the explanation text, wires a button
 * that opens this app's system settings page and asks for the permission. setupViews locks the
 * drawer closed while the permission is missing. Once it is granted, setupViews unlocks the drawer
 * and posts 2100, which makes the main activity refresh its fragment.
 */
package com.evnetia.android.cmis.client.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.ResourceIds.LayoutResources;
import com.evnetia.android.cmis.client.ResourceIds.StringResources;
import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;
import com.evnetia.android.cmis.client.activities.MainActivity;

import java.text.MessageFormat;

public class MissingPermissionFragment extends BaseFragment {

    /**
     * Declared for this class's warnings.
     */
    private final static Log2 LOG = Log2.getLogger(MissingPermissionFragment.class);

    /**
     * Cleared in onDestroyView so the destroyed view is not held.
     */
    private Button settingsButton;

    private boolean hasStoragePermission() {
        // Only Marshmallow, Nougat and Nougat MR1 are checked; every other level returns true
        // without asking the system.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M || Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            return ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @Override
    public void setupViews() {
        if (hasStoragePermission()) {
            // The drawer is unlocked once permission exists, locked closed while it is missing.
            setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // Code 2100 is handled in handleMessage, which asks the main activity to refresh its
            // fragment.
            getHandler3().sendEmptyMessage(2100);
        } else {
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutResources.fragment_missing_permission, container, false);
        TextView description = (TextView) root.findViewById(ViewIdResources.tv_description);
        // MessageFormat fills the {0} placeholder in the string resource with the app's name.
        description.setText(MessageFormat.format(getString(StringResources.StrAndroidBugMReadExternalStorageDescription), getClientApp().getAppName()));
        settingsButton = (Button) root.findViewById(ViewIdResources.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the system details page for this package in its own task, kept out of
                // history and recents. Any failure to start it is swallowed, so the tap then does
                // nothing.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getClientApp().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                try {
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        if (!hasStoragePermission()) {
            // Request code 100 is matched in onRequestPermissionsResult; other codes are passed to
            // the superclass.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        }
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // The grant is read from the first result only; an empty array counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    // Permission Denied
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        // Codes other than 2100 are passed to the superclass handler.
        switch (msg.what) {
            case 2100:
                MainActivity fragmentHandler = getMainActivity();
                if (fragmentHandler != null) {
                    // The main activity's fragment is refreshed with the flags false and true.
                    fragmentHandler.refreshFragment(false, true);
                } else if (getMainActivity() != null) {
                    getMainActivity().removeFragment((android.support.v4.app.Fragment) this);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? handled : super.handleMessage(msg);
    }

    @Override
    public void onDestroyView() {
        // Drops the button reference so the destroyed view can be collected.
        settingsButton = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Marks the fragment not ready before the superclass pause runs.
        setReady(false);
        super.onPause();
    }
}
