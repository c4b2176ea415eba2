package com.talrania.android.utils.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.cmis.client.CmisClientApp;
import com.talrania.android.utils.ResourceIds.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Feedback: the app opens its feedback screen (the manifest's FeedbackActivity) with the topic;
 * a message is required before the feedback is sent and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAppJobTest {

    @Test
    public void feedbackNeedsAMessageAndThenCloses() {
        CmisClientApp app = CmisClientApp.getInstance();
        app.showFeedback(FeedbackActivity.createArguments("Browse", null, null));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        feedback.confirmSelection();
        ShadowLooper.idleMainLooper();
        TextView error = feedback.findViewById(IdRes.tv_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(IdRes.et_message)).setText("The list does not refresh");
        feedback.confirmSelection();
        ShadowLooper.idleMainLooper();
        assertTrue(feedback.isFinishing());
    }
}
