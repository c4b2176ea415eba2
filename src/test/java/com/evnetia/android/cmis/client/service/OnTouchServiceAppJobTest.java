/*
 * Checks that OnTouchService, started through Robolectric's service lifecycle, reports a touch
 * outside its overlay view as a local broadcast. That broadcast carries REQUEST_PROCESSED_ACTION
 * and a true MESSAGE_EXTRA. A receiver registered for that action collects every intent it gets
 * into a list. Once the main looper has run, exactly one intent must have arrived.
 */
package com.evnetia.android.cmis.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: a touch outside the app's invisible overlay is reported to the app as a local broadcast,
 * the way CmisClientApp listens for it (REQUEST_PROCESSED_ACTION with MESSAGE_EXTRA).
 */
@RunWith(RobolectricTestRunner.class)
public class OnTouchServiceAppJobTest {

    @Test
    public void touchOutsideOverlayIsBroadcastToTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        // Only records each intent. The list is final so that this anonymous class can capture it.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Registered before the service exists, so no broadcast sent during create() or the
        // touches can be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(OnTouchService.REQUEST_PROCESSED_ACTION));

        // The test reads the overlay field right after create(), so onCreate must have built it.
        OnTouchService service = Robolectric.buildService(OnTouchService.class).create().get();
        long now = SystemClock.uptimeMillis();
        // A down event and then an outside event are dispatched at the same point. The assertion
        // below expects a single broadcast for the pair.
        service.overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        service.overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 1f, 1f, 0));
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // the receiver until the looper is idled.
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        // The default false makes a missing extra fail the test.
        assertTrue(received.get(0).getBooleanExtra(OnTouchService.MESSAGE_EXTRA, false));
    }
}
