package com.evnetia.android.cmis.client.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.action.DownloadAction;
import com.evnetia.android.cmis.client.action.StandInSession;
import com.talrania.android.utils.cmis.document.DocumentItem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Job: a tap on a downloaded file's notification (its broadcast) opens the file in one chooser. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapAppJobTest extends StandInSession {

    @Test
    public void tapOnTheNotificationOpensOneChooser() throws Throwable {
        DocumentItem plan = (DocumentItem) child(list(reports), "plan.txt");
        DownloadAction download = (DownloadAction) config.getActionRegistry().findActionByClass(DownloadAction.class);
        File file = download.fetchFile(storage, plan, null, null).getLocalFile(storage);
        CmisClientApp app = CmisClientApp.getInstance();
        ShadowApplication shadow = Shadows.shadowOf(app);
        while (shadow.getNextStartedActivity() != null) {
            // nothing started before the tap counts
        }

        // the tap: the notification's content intent, as the completed transfer sets it
        PendingIntent.getBroadcast(app, 0, NotificationReceiver.createNotificationIntent(null, plan, file),
                PendingIntent.FLAG_UPDATE_CURRENT).send();
        assertTrue(waitFor(() -> shadow.peekNextStartedActivity() != null));
        for (int i = 0; i < 20; i++) { // a second opening would follow within this second
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        int choosers = 0;
        for (Intent started; (started = shadow.getNextStartedActivity()) != null;) {
            choosers += Intent.ACTION_CHOOSER.equals(started.getAction()) ? 1 : 0;
        }
        assertEquals(1, choosers);
    }
}
