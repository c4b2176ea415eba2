package com.evnetia.android.cmis.client.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evnetia.teamroom.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Signing in, the app asks for pending team room invitations and tells of them in the status bar;
 * the notice goes once the invitation is answered. (The session's TeamRoom listens to the session
 * and hands its request results to the app's NotificationController.)
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationNotificationAppJobTest extends SignedInApp {

    private String room;

    @Override
    protected void beforeSignIn() throws Exception {
        room = roomOfBobInvitingAlice("Shared");
    }

    @Test
    public void invitationPendingAtSignInIsNotifiedUntilAnswered() throws Exception {
        ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));

        assertTrue(waitFor(() -> notifications.getNotification(13) != null));
        Notification notification = notifications.getNotification(13);
        assertEquals("Invitation: Shared", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertNotNull(notification.contentIntent);

        config.getTeamRoom().answerInvitation(config, config.getTeamRoom().findInvitation(room), true, null, 0L, null);
        assertTrue(waitFor(() -> notifications.getNotification(13) == null));
    }
}
