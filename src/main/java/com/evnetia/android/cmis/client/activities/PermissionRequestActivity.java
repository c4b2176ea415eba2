/*
 * Asks for the permissions named in its intent and reports to the intent's ResultReceiver, under
 * the intent's request code, the permission names and their grant results, then finishes. With
 * nothing to ask, or below API 23, it reports the current state at once. When the first permission
 * is the overlay one, it opens the system settings screen and reads the state on return. Otherwise
 * it calls requestPermissions and passes the system's answer on unchanged.
 */
package com.evnetia.android.cmis.client.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;

import com.evnetia.android.cmis.client.CmisClientApp;

/**
 * Opened from a permission notification: asks for the permissions in its intent and hands the
 * result back through the intent's ResultReceiver, then closes. The overlay permission is granted
 * in the system settings screen, so that one is asked for there.
 */
public class PermissionRequestActivity extends Activity {

	private ResultReceiver resultReceiver;
	private String[] permissions;
	private int requestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		resultReceiver = intent.getParcelableExtra("resultReceiver");
		permissions = intent.getStringArrayExtra("permissions");
		requestCode = intent.getIntExtra("requestCode", 0);

		// Below API 23 permissions are granted at install, so there is nothing to ask and the
		// current state is reported.
		if (permissions == null || permissions.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			sendResult();
		} else if (isOverlayRequest()) {
			startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), requestCode);
		} else {
			requestPermissions(permissions, requestCode);
		}
	}

	/**
	 * Only permissions[0] decides between the settings screen and the system permission dialog.
	 */
	private boolean isOverlayRequest() {
		return Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permissions[0]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings screen returns no grant results, so every listed permission's state is read
		// again here.
		sendResult();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		deliver(permissions, grantResults);
	}

	/**
	 * Reports the current grant state of every requested permission.
	 */
	private void sendResult() {
		String[] asked = permissions != null ? permissions : new String[0];
		int[] grantResults = new int[asked.length];
		for (int i = 0; i < asked.length; i++) {
			// For example, [SYSTEM_ALERT_WINDOW, CAMERA] gives the first result from
			// canDrawOverlays and the second from checkSelfPermission.
			boolean granted = Manifest.permission.SYSTEM_ALERT_WINDOW.equals(asked[i])
					? CmisClientApp.canDrawOverlays(this)
					: Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(asked[i]) == PackageManager.PERMISSION_GRANTED;
			grantResults[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		deliver(asked, grantResults);
	}

	private void deliver(String[] permissions, int[] grantResults) {
		if (resultReceiver != null) {
			Bundle resultData = new Bundle();
			resultData.putStringArray("permissions", permissions);
			resultData.putIntArray("grantResults", grantResults);
			resultReceiver.send(requestCode, resultData);
		}
		// Runs even without a receiver, so the activity closes in every case.
		finish();
	}
}
