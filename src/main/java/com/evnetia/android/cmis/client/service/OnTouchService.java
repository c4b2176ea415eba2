/*
 * Adds an invisible window over other apps when the service is created and removes it when the
 * service is destroyed. The window watches outside touches, so a touch landing anywhere outside it
 * reaches its listener as ACTION_OUTSIDE. Each such touch sends a local broadcast carrying true
 * under MESSAGE_EXTRA. Binding returns no binder, so the service is meant to be started rather
 * than bound.
 */
package com.evnetia.android.cmis.client.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Places an invisible overlay window and sends a local broadcast message when a
 * touch outside of it is detected.
 */
public class OnTouchService extends Service {
	/**
	 * Action of this service
	 */
	public static final String REQUEST_PROCESSED_ACTION = OnTouchService.class.getName() + ".REQUEST_PROCESSED";
	/**
	 * Extra param for this service
	 */
	public static final String MESSAGE_EXTRA = OnTouchService.class.getName() + ".MESSAGE";

	/**
	 * Send a broadcast message.
	 */
	public void notifyRequestProcessed(boolean isHomeButton) {
		// Receivers registered with LocalBroadcastManager for REQUEST_PROCESSED_ACTION read the
		// boolean under MESSAGE_EXTRA; the broadcast stays inside this app's process.
		Intent localIntent = new Intent(REQUEST_PROCESSED_ACTION);
		localIntent.putExtra(MESSAGE_EXTRA, isHomeButton);
		// broadcaster is assigned in onCreate, so this must only run after onCreate.
		broadcaster.sendBroadcast(localIntent);
	}

	private LocalBroadcastManager broadcaster;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	LinearLayout overlay;

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);

		this.overlay = new LinearLayout(this);
		this.overlay.setBackgroundResource(android.R.color.transparent);
		this.overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Width and height are 0, so the window takes no space. FLAG_NOT_TOUCH_MODAL passes
		// touches outside it to the windows beneath, and FLAG_WATCH_OUTSIDE_TOUCH still reports
		// them to it. FLAG_NOT_FOCUSABLE keeps key input away. TYPE_PHONE draws above app windows.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.addView(this.overlay, params);

		this.overlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null) {
					// Only outside touches broadcast. Returning false leaves every event
					// unconsumed.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
						notifyRequestProcessed(true);
				}
				return false;
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing overlay after removal means a second pass skips removeView for a view that is
		// no longer attached.
		if (this.overlay != null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(this.overlay);
			this.overlay = null;
		}
	}
}
