/*
 * Shows the screenshots handed over by FeedbackActivity as image rows divided by separators, with
 * a checkbox deciding whether they are sent, and returns that choice as its result. onCreate finds
 * the checkbox and container; onResume reads the list and checked flag from the intent extras,
 * builds the rows and cancels the screen when no screenshot can be shown. Back returns RESULT_OK
 * with the checkbox state, which FeedbackActivity reads in onActivityResult.
 */
package com.talrania.android.utils.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrania.android.utils.ResourceIds.IdRes;
import com.talrania.android.utils.ResourceIds.LayoutRes;
import com.talrania.android.utils.ResourceIds.StringRes;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.Alert.ErrorKind;
import com.talrania.android.utils.ui.menu.ActionHandler;
import com.app.telemetry.Attachment;

import java.io.Serializable;
import java.util.ArrayList;

public class FeedbackScreenshotActivity extends BaseActivity implements ActivityActions {



    /**
     * Taken from the intent extra in onResume.
     */
    private ArrayList<Attachment> screenshotAttachments;
    /**
     * Tracks every added image and separator view; a non-empty list means the rows are already
     * built.
     */
    private ArrayList<View> screenshotViews = new ArrayList<View>();
    private LinearLayout screenshotContainer;
    private CheckBox sendCheckBox;



    /**
     * Builds the rows only once: with views already present it returns true without adding more.
     * It returns false when the list is null or empty, the container is missing, or no inflated
     * row has an ImageView. For 3 screenshots the container gets image, separator, image,
     * separator, image.
     */
    private boolean addScreenshotViews() {
        boolean success = true;
        if ((screenshotViews == null) || (screenshotViews.size() <= 0)) {
            if ((screenshotAttachments == null) || screenshotAttachments.isEmpty() || (screenshotContainer == null)) {
                success = false;
            } else {
                int screentshotCount = screenshotAttachments.size();

                success = false;

                for (int i = 0; i < screentshotCount; i++) {
                    Attachment screenshot = screenshotAttachments.get(i);

                    // inflate screenshot layout
                    View screenshotView = getLayoutInflater().inflate(LayoutRes.item_feedback_screenshot, screenshotContainer, false);

                    // set screenshot
                    View tempView = screenshotView.findViewById(IdRes.iv_screenshot);
                    if (tempView instanceof ImageView) {

                        // decode byte array for screen shot and show it
                        byte[] data = screenshot.getContent();
                        BitmapFactory.Options options=new BitmapFactory.Options();
                        options.inPurgeable = true;
                        // Decodes the full byte array; an OutOfMemoryError here reaches the catch
                        // in onResume.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        ((ImageView)tempView).setImageBitmap(bitmap);

                        // add to container
                        screenshotContainer.addView(screenshotView);

                        // keep track of view for clean up
                        screenshotViews.add(screenshotView);

                        // add separator
                        if (i+1 < screentshotCount) {
                            addSeparator();
                        }
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Adds the separator view found inside the inflated layout; the instanceof check also rejects
     * null when that id is absent.
     */
    private void addSeparator() {
        if (screenshotContainer != null) {
            // inflate separator view
            View separatorView = getLayoutInflater().inflate(LayoutRes.item_separator, screenshotContainer, false);

            View tempView = separatorView.findViewById(IdRes.v_separator);
            if (tempView instanceof View) {
                screenshotContainer.addView(tempView);
                // keep track of view for clean up
                screenshotViews.add(tempView);
            }
        }
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Always RESULT_OK; without a checkbox no extra is put and FeedbackActivity treats the flag as
     * true.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        if (sendCheckBox != null) {
            data.putExtra("com.evnetia.android.cmis.FeedbackActivity.ScreenshotSend", sendCheckBox.isChecked());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * No handler messages are acted on here.
     */
    @Override
    protected void onHandleMessage(Message msg) {
    }

    @Override
    protected void setOptionsMenuHandler(ActionHandler optionsMenuHandler) {
    }

    @Override
    protected int getLayoutResId() {
        return LayoutRes.feedback_screenshot;
    }

    @Override
    protected BaseApplication getApp() {
        return BaseApplication.getInstance();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PageLayoutHelper.applyPageWrapperPadding(this, (LinearLayout) findViewById(IdRes.ll_page), (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendCheckBox = (CheckBox)findViewById(IdRes.cb_screenshot_send);
        sendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Writes the choice back into the intent, so a later onResume restores the user's
                // choice rather than the original value.
                getIntent().putExtra("com.evnetia.android.cmis.FeedbackActivity.ScreenshotSend", checked);
            }
        });
        screenshotContainer = (LinearLayout)findViewById(IdRes.ll_screenshots);
    }

    /**
     * Releases views and tracked rows before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        sendCheckBox = null;
        screenshotContainer = null;
        if (screenshotViews != null) {
            screenshotViews.clear();
        }
        screenshotViews = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        try {
            super.onResume();
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Serializable data = extras.getSerializable("com.evnetia.android.cmis.FeedbackActivity.Screenshot");
                    if (data instanceof ArrayList<?>) {
                        screenshotAttachments = (ArrayList<Attachment>)data;
                    }
                    // When nothing can be shown the screen cancels, leaving FeedbackActivity's
                    // flag unchanged.
                    if (!addScreenshotViews()) {
                        cancel();
                    } else {
                        // A missing extra reads as false, leaving the box unchecked.
                        boolean sendScreenshot = extras.getBoolean("com.evnetia.android.cmis.FeedbackActivity.ScreenshotSend");
                        sendCheckBox.setChecked(sendScreenshot);
                    }
                }
            }

            // Runs whether or not extras were present.
            setupActionBar();

        } catch (OutOfMemoryError e) {
            getApp().addPendingMessage(new Alert(ErrorKind.Internal, e));
        }
    }

    private void setupActionBar() {
        setHomeAsUpEnabled(true);
        setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
        setTitleResource(StringRes.StrScreenshot);
        invalidateOptionsMenu();
    }

}
