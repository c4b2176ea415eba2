/*
 * Collects a support message, optional name and email, and on confirm logs it with the topic,
 * contact details, build info, system information and chosen screenshots to Telemetry under one
 * random id, then finishes. Launch values are packed by createArguments and read back from the
 * intent extras in onResume under the same keys. Tapping the screenshot row opens
 * FeedbackScreenshotActivity, whose result sets includeScreenshot. confirmSelection and
 * onActivityResult post codes 2, 5 and 1 through getHandler2(), and onHandleMessage acts on them.
 * updateView redraws the screen from the sending, prefilled and screenshot fields, and view fields
 * live from onCreate until onDestroy nulls them.
 */
package com.talrania.android.utils.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrania.android.utils.ResourceIds.IdRes;
import com.talrania.android.utils.ResourceIds.LayoutRes;
import com.talrania.android.utils.ResourceIds.StringRes;
import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.bridge.ReportAttachments;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.Alert.ErrorKind;
import com.app.telemetry.Telemetry;
import com.app.telemetry.Attachment;
import com.talrania.android.utils.webservice.KeyService;
import com.talrania.android.utils.webservice.messages.MessageDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class FeedbackActivity extends BaseActivity implements ActivityActions {


    /**
     * Request code passed by ScreenshotClickListener and matched in onActivityResult to recognise
     * the screenshot screen's result.
     */
    private static final int REQUEST_CODE_SCREENSHOT = 1;



    /**
     * Filled from the intent extra in onResume; when null or empty the screenshot row is hidden
     * and nothing is attached.
     */
    private ArrayList<Attachment> screenshots;
    private Attachment systemInformation;
    private String topic;

    private String prefilledEmail;
    private String prefilledName;
    /**
     * Starts true and is replaced by the screenshot screen's result; screenshots are attached only
     * when this is true and the list is non-empty.
     */
    private boolean includeScreenshot = true;


    private final boolean ready = true;
    /**
     * True only between startSending and stopSending inside confirmSelection; updateView uses it
     * to show the gray overlay and lock the message field.
     */
    private boolean sending = false;

    /**
     * Source of the prefilled email, name and second name part read in onCreate.
     */
    private KeyService getSettings() {
        return getApp().getErrorReporter();
    }

    /**
     * Supplies the current user passed to Telemetry.logEvent when sending.
     */
    private ServiceRegistry getAccount(){
        return getApp().getStatsManager();
    }

    /**
     * Each value is stored only when present, so an empty topic, empty list or null attachment
     * leaves its key out and onResume keeps the field null. For example, ("", empty list, null)
     * yields an empty Bundle. Keys must match those read in onResume.
     */
    public static Bundle createArguments(String topic, ArrayList<Attachment> screenshots, Attachment systemInformation) {
        Bundle bundle = new Bundle();

        if (!StringUtils.isNullOrEmpty(topic)) {
            bundle.putString("com.evnetia.android.cmis.FeedbackActivity.Topic", topic);
        }

        if (screenshots != null && !screenshots.isEmpty()) {
            bundle.putSerializable("com.evnetia.android.cmis.FeedbackActivity.Screenshot", screenshots);
        }

        if (systemInformation != null) {
            bundle.putSerializable("com.evnetia.android.cmis.FeedbackActivity.SystemInformation", systemInformation);
        }

        return bundle;
    }

    /**
     * Name and email stay editable only when no prefilled value existed, so values taken from
     * settings cannot be edited; the message field locks while sending. The status text shows
     * whether screenshots will be included.
     */
    private void updateView() {
        setHomeAsUpEnabled(false);
        setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD, null, null);
        setTitleResource(StringRes.StrSupport);

        ViewUtils.setVisibleOrGone(overlayLayout, sending);

        // Rebuilds the options menu so the action items match the current state.
        invalidateOptionsMenu();

        ViewUtils.setEnabledIfChanged(nameEdit, StringUtils.isNullOrEmpty(prefilledName));
        ViewUtils.setEnabledIfChanged(emailEdit, StringUtils.isNullOrEmpty(prefilledEmail));
        ViewUtils.setEnabledIfChanged(messageEdit, !sending);

        ViewUtils.setVisibleOrGone(screenshotLayout, hasScreenshots());
        String screenshotDescription = includeScreenshot ? getString(StringRes.StrIncluded) : getString(StringRes.StrNotIncluded);
        ViewUtils.setTextSafe(screenshotStatusText, screenshotDescription);
    }

    private boolean hasScreenshots() {
        return (getScreenshots() != null) && (getScreenshots().size() > 0);
    }

    private ArrayList<Attachment> getScreenshots() {
        return screenshots;
    }

    private void startSending() {
        sending = true;
        updateView();
    }

    private void stopSending() {
        sending = false;
        updateView();
    }

    /**
     * Code 1 redraws, 2 shows or hides the error text, 4 prefills the message, 5 closes the
     * screen.
     */
    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                updateView();
                break;
            }
            // A null obj hides the error line; otherwise its string is shown.
            case 2: {
                if (msg.obj != null) {
                    errorText.setText(msg.obj.toString());
                    ViewUtils.setVisibleOrGone(errorText, true);
                } else {
                    ViewUtils.setVisibleOrGone(errorText, false);
                }
                break;
            }
            // Fills the message only while the field is empty, so text the user has typed is never
            // overwritten.
            case 4: {
                if (msg.obj != null) {
                    MessageDetails messageDetails = (MessageDetails)msg.obj;

                    boolean messageEmpty = (messageEdit.getText().length() == 0);
                    if (messageEmpty && (messageDetails.getMessage() != null)) {
                        messageEdit.setText(messageDetails.getMessage());
                    }
                }
                break;
            }
            case 5: {
                finish();
                break;
            }
        }
    }

    @Override
    public int getUploadLabel() {
        return StringRes.StrSend;
    }

    @Override
    public int getCancelLabel() {
        return StringRes.StrCancel;
    }

    @Override
    public boolean hasConfirmAction() {
        return true;
    }

    /**
     * Three outcomes: no active connected network or offlineMode gives a toast and sends nothing;
     * an empty message posts code 2 with the hint as error; otherwise the report is logged and the
     * screen closes.
     */
    @Override
    public void confirmSelection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if ((networkInfo == null) || (!networkInfo.isConnected()) ||  offlineMode) {
            getApp().showToast(null, StringRes.StrErrNoInternetConnection, Toast.LENGTH_SHORT);

        } else if ((messageEdit == null) || (messageEdit.getText() == null) || StringUtils.isNullOrEmpty(messageEdit.getText().toString())) {

            // inform about mandatory fields
            getHandler2().sendMessage(Message.obtain(getHandler2(), 2, getApp().getString(StringRes.StrSupportDescriptionHint)));

        } else {
            String message = messageEdit.getText().toString();

            startSending();

            // A random double as text, for example "0.4821...", ties the event and every triple
            // and attachment below to the same report.
            String logGuid = String.valueOf(new Random().nextDouble());
            Telemetry.logEvent(0, getAccount().getCurrentUser(), logGuid, message);

            if (!StringUtils.isNullOrEmpty(topic)) {
                Telemetry.logTripleFull(0, logGuid, "Topic", topic);
            }

            String email = ViewUtils.getTextOrNull(emailEdit);
            if (!StringUtils.isNullOrEmpty(email)) {
                Telemetry.logTripleFull(0, logGuid, "E-Mail Address", email);
            }

            String  name = ViewUtils.getTextOrNull(nameEdit);
            if (!StringUtils.isNullOrEmpty(name)) {
                Telemetry.logTripleFull(0, logGuid,"Name", name);
            }

            // Build information is logged under the same id as the message.
            ReportAttachments.addBuildInfo(logGuid);

            // Records "true" or "false"; with no system information extra this is "false" and
            // nothing is attached.
            Telemetry.logTripleFull(0, logGuid, "Send System Information",  Boolean.toString(systemInformation != null));
            if (systemInformation != null) {
                Telemetry.attach(logGuid, systemInformation);
            }

            // Both conditions are needed: if the user unchecked the box, "false" is logged and no
            // screenshot is attached even when the list holds some.
            Telemetry.logTripleFull(0, logGuid,"Send Screenshot", Boolean.toString(includeScreenshot && hasScreenshots()));
            if (includeScreenshot && hasScreenshots()) {
                for (Attachment screenshot : getScreenshots())
                    Telemetry.attach(logGuid, screenshot);
            }

            // sending is cleared before code 5 is posted, so the overlay shows only during the
            // logging calls above.
            stopSending();

            // Code 5 makes onHandleMessage call finish; no result is set on this path.
            getHandler2().sendEmptyMessage(5);
        }

    }

    @Override
    public void cancelSelection() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean isUploadVisible() {
        return true;
    }

    @Override
    public boolean isCancelVisible() {
        return true;
    }

    @Override
    public boolean isHomeVisible() {
        return true;
    }

    /**
     * Static nested class that reaches the activity only through its field, which onDestroy clears
     * via clearActivity.
     */
    public static class ScreenshotClickListener implements View.OnClickListener {

        private FeedbackActivity activity;

        public ScreenshotClickListener(FeedbackActivity activity) {
            this.activity = activity;
        }

        public void clearActivity() {
            activity = null;
        }

        /**
         * Passes the current include flag and, when present, the screenshot list to the screenshot
         * screen and waits for its result.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, FeedbackScreenshotActivity.class);
            intent.putExtra("com.evnetia.android.cmis.FeedbackActivity.ScreenshotSend", activity.includeScreenshot);
            if (activity.hasScreenshots()) {
                intent.putExtra("com.evnetia.android.cmis.FeedbackActivity.Screenshot", activity.getScreenshots());
            }
            activity.startActivityForResult(intent, REQUEST_CODE_SCREENSHOT);
        }
    }




    @Override
    protected int getLayoutResId() {
        return LayoutRes.feedback_send;
    }

    @Override
    protected BaseApplication getApp() {
        return BaseApplication.getInstance();
    }

    /**
     * Only RESULT_OK changes includeScreenshot; a missing extra counts as true, and a cancel
     * leaves the flag unchanged. Code 1 then redraws the status text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SCREENSHOT:
                if (resultCode == RESULT_OK) {
                    this.includeScreenshot = data.getBooleanExtra("com.evnetia.android.cmis.FeedbackActivity.ScreenshotSend", true);
                    getHandler2().sendEmptyMessage(1);
                }
                break;
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Page padding depends on orientation, so it is reapplied on every configuration change.
        PageLayoutHelper.applyPageWrapperPadding(this, (LinearLayout) findViewById(IdRes.ll_page), (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT));
    }



    private LinearLayout overlayLayout;
    private TextView errorText;
    private EditText nameEdit;
    private EditText emailEdit;
    private LinearLayout screenshotLayout;
    private TextView screenshotStatusText;
    private EditText messageEdit;
    private ScreenshotClickListener screenshotListener;

    /**
     * Views are looked up once here and used until onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overlayLayout = (LinearLayout)findViewById(IdRes.ll_gray_overlay);
        errorText = (TextView)findViewById(IdRes.tv_error);
        nameEdit = (EditText)findViewById(IdRes.et_name);
        emailEdit = (EditText)findViewById(IdRes.et_email);
        screenshotLayout = (LinearLayout)findViewById(IdRes.ll_screenshot);
        screenshotStatusText = (TextView)findViewById(IdRes.tv_screenshot_send);
        messageEdit = (EditText)findViewById(IdRes.et_message);

        // A non-empty stored email is shown and, through updateView, makes the email field
        // read-only.
        prefilledEmail = getSettings().getPrivateKey(0);
        if (!StringUtils.isNullOrEmpty(prefilledEmail)) {
            ViewUtils.setTextSafe(emailEdit, prefilledEmail);
        }

        prefilledName = getSettings().getTrustStore(0);
        // The name joins the two stored parts with a space: "A" and "B" give "A B"; only "B" gives
        // "B"; only "A" gives "A".
        String certsCN = getSettings().getCertStore(0);

        if (!StringUtils.isNullOrEmpty(certsCN)) {
            if (!StringUtils.isNullOrEmpty(prefilledName)) {
                prefilledName = prefilledName + " ";
            }

            prefilledName = StringUtils.isNullOrEmpty(prefilledName) ? certsCN : prefilledName + certsCN;
        }

        ViewUtils.setTextSafe(nameEdit, prefilledName);


        // register on click listeners
        if (screenshotLayout != null) {
            screenshotListener = new ScreenshotClickListener(this);
            screenshotLayout.setOnClickListener(screenshotListener);
        }

        // hide optional controls
        ViewUtils.setVisibleOrGone(errorText, false);
    }


    /**
     * Drops view references and detaches the listener from this activity before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        overlayLayout = null;
        errorText = null;
        nameEdit = null;
        emailEdit = null;
        screenshotLayout = null;
        screenshotStatusText = null;
        if (screenshotListener != null) {
            screenshotListener.clearActivity();
        }
        screenshotListener = null;
        messageEdit = null;

        super.onDestroy();
    }

    /**
     * Extras are read on every resume; screenshots and system information change only when the
     * extra has the expected type, while topic is overwritten and becomes null when absent. An
     * OutOfMemoryError is queued as an internal alert instead of being thrown.
     */
    @Override
    protected void onResume() {

        try {
            super.onResume();
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Serializable screenshotData = extras.getSerializable("com.evnetia.android.cmis.FeedbackActivity.Screenshot");
                    if (screenshotData instanceof ArrayList<?>) {
                        screenshots = (ArrayList<Attachment>) screenshotData;
                    }

                    Serializable systemInformationData = extras.getSerializable("com.evnetia.android.cmis.FeedbackActivity.SystemInformation");
                    if (systemInformationData instanceof Attachment) {
                        systemInformation = (Attachment) systemInformationData;
                    }

                    topic = extras.getString("com.evnetia.android.cmis.FeedbackActivity.Topic");
                }
            }


            updateView();


            // Focus goes to the first empty field in the order name, email, message.
            if (StringUtils.isNullOrEmpty(ViewUtils.getTextOrNull(nameEdit))) {
                ViewUtils.simulateTap(nameEdit);
            } else if (StringUtils.isNullOrEmpty(ViewUtils.getTextOrNull(emailEdit))) {
                ViewUtils.simulateTap(emailEdit);
            } else {
                ViewUtils.simulateTap(messageEdit);
            }

        } catch (OutOfMemoryError e) {
            getApp().addPendingMessage(new Alert(ErrorKind.Internal, e));
        }

    }

}
