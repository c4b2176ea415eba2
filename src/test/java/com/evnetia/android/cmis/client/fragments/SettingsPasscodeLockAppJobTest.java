/*
 * Exercises the idle passcode lock. Setup starts the main screen, then stores a timeout of 2,
 * enables the lock with code "4711" and starts the app's timer, in that order. One helper moves
 * the main looper's clock one second per poll until the unlock dialog's code field exists. Another
 * types a code and clicks the dialog's own OK view. Tests cover unlocking with the right code,
 * five wrong codes removing the cloud services, and time passing while the screen is stopped.
 */
package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.sync.CloudServices;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Rules of the passcode lock: after the idle time, in the app or away from it, the app asks for the
 * passcode; a wrong code
 * counts down the attempts left, and the fifth wrong one removes the stored cloud services.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPasscodeLockAppJobTest {
    private CmisClientApp app;
    private MainActivity activity;

    @Before
    public void lockWithPasscode() throws Exception {
        activity = AppJobScreens.start();
        app = CmisClientApp.getInstance();
        AppSettings session = app.getSession();
        // The away test moves the clock 3 seconds while stopped, which must exceed this timeout
        // for the lock to show on return.
        session.setIdleTimeout(2);
        session.setIdleLockEnabled(true);
        session.setIdleLockCode("4711");
        // as the passcode dialog does once the code is confirmed
        app.startTimer();
    }

    private Dialog unlockDialogAfterIdleTime() throws Exception {
        // the timer thread reads the looper's clock whenever it gets to run: the clock moves on while waiting
        AppJobScreens.waitFor(() -> {
            // Each poll runs due main-thread work and advances the clock one second, giving the
            // timer thread later times to read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIdResources.et_dialog_unlock_idle_lock_code) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(ResourceIds.ViewIdResources.et_dialog_unlock_idle_lock_code)).setText(code);
        // The OK control is found by view id in the unlock layout, not as an AlertDialog button,
        // and a click on it submits the typed code.
        dialog.findViewById(ResourceIds.ViewIdResources.btn_dialog_unlock_idle_lock_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void idleTimeAsksForThePasscodeWhichUnlocks() throws Exception {
        Dialog dialog = unlockDialogAfterIdleTime();
        assertTrue(dialog.isShowing());
        enter(dialog, "4711");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void wrongCodesCountDownAndTheFifthRemovesTheCloudServices() throws Exception {
        // Saving one more service on top of the one already configured gives the count of 2
        // checked next.
        CloudServices.saveService(app.getConfig(), true, "Team", "localhost", false, false, 0L);
        assertEquals(2, CloudServices.listServices().size());
        Dialog dialog = unlockDialogAfterIdleTime();

        enter(dialog, "1234");
        assertTrue(dialog.isShowing());
        // One wrong code of five leaves 4. The loop's four further wrong codes make five in all,
        // after which the services list is polled until it is empty.
        assertEquals("4 attempts left.",
                ((TextView) dialog.findViewById(ResourceIds.ViewIdResources.tv_dialog_unlock_idle_lock_error_attempts)).getText().toString());
        for (int i = 0; i < 4; i++) {
            enter(dialog, "1234");
        }
        AppJobScreens.waitFor(() -> CloudServices.listServices().isEmpty());
    }

    @Test
    public void idleTimeAwayFromTheAppAsksForThePasscodeOnReturn() throws Exception {
        // A separate controller gives the test direct control of this screen's lifecycle.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        screen.pause().stop();
        // Three seconds pass while the screen is stopped, beyond the timeout set in setup.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Dialogs recorded so far are cleared, so the latest dialog can only be one shown after
        // the resume.
        ShadowDialog.reset();
        screen.start().resume();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing()
                && dialog.findViewById(ResourceIds.ViewIdResources.et_dialog_unlock_idle_lock_code) != null);
    }
}
