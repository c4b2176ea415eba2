package com.evnetia.android.cmis.client.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.action.StandInSession;
import com.evnetia.android.cmis.client.activities.DialogActivity;
import com.evnetia.android.cmis.client.sync.CloudServices.CloudService;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job: a service switch asked for while no screen of the app is in front opens the dialog screen
 * with "Switch to Quarry?"; once the question is answered (No, Back, Yes) the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchDialogScreenAppJobTest extends StandInSession {
    private final CmisClientApp app = CmisClientApp.getInstance();
    private final CloudService quarry = new CloudService(-1L, "Quarry", "localhost", false, false, 0L);

    @Test
    public void theDialogScreenClosesOnceItsQuestionIsAnswered() throws Exception {
        screen.pause().stop(); // the user left the app
        assertTrue(answered(d -> AppJobScreens.tap(d.getButton(DialogInterface.BUTTON_NEGATIVE))).isFinishing());
        assertTrue(answered(AlertDialog::onBackPressed).isFinishing());
        assertEquals(app.getSession().getPublicCloudServiceName(), app.getSession().getCloudServiceName()); // kept
        assertTrue(answered(d -> AppJobScreens.tap(d.getButton(DialogInterface.BUTTON_POSITIVE))).isFinishing());
        assertEquals("Quarry", app.getSession().getCloudServiceName()); // switched
    }

    /** The switch asked for, the dialog screen it starts opened, and its question answered. */
    private DialogActivity answered(Consumer<AlertDialog> answer) throws Exception {
        CloudServiceFragment.trySwitchService(app, null, quarry, true, 0L);
        DialogActivity dialogs = Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().visible().get();
        answer.accept(AppJobScreens.dialog(d -> "Switch to Quarry?".equals(String.valueOf(shadowOf(d).getTitle()))));
        ShadowLooper.idleMainLooper();
        return dialogs;
    }
}
